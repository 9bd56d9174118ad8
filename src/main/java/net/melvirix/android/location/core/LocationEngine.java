/*
 * Callback-based contract for getting the last location and for starting and stopping location
 * updates.
 */
package net.melvirix.android.location.core;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A source of device locations, delivered to callbacks.
 */
public interface LocationEngine {

    void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException;

    /**
     * A null looper is allowed; LocationEngineProxy then delivers on the main looper.
     */
    void requestLocationUpdates(@NonNull LocationEngineRequest request,
                                @NonNull LocationEngineCallback<LocationEngineResult> callback,
                                @Nullable Looper looper) throws SecurityException;

    /**
     * Stops updates for a callback given earlier to requestLocationUpdates.
     */
    void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback);
}
