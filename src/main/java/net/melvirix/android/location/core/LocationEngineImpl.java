package net.melvirix.android.location.core;

import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * A location source working with listeners of its own type T, which {@link LocationEngineProxy} maps to callbacks.
 */
public interface LocationEngineImpl<T> {

    @NonNull
    T createListener(@NonNull LocationEngineCallback<LocationEngineResult> callback);

    void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException;

    void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull T listener, @NonNull Looper looper)
            throws SecurityException;

    void removeLocationUpdates(@NonNull T listener);
}
