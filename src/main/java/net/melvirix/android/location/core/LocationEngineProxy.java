/*
 * Adapts a LocationEngineImpl to the callback-based LocationEngine by keeping, for each callback,
 * the listener the implementation created for it, so a later removal finds the very listener that
 * was registered.
 */
package net.melvirix.android.location.core;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link LocationEngine} over an implementation: each callback gets one listener of the implementation, so that
 * requesting again replaces the request and removing the callback removes its listener.
 */
public class LocationEngineProxy<T> implements LocationEngine {

    private final LocationEngineImpl<T> locationEngineImpl;
    /**
     * Keyed by the callback's equals and hashCode; an entry lives from the first request until
     * removeLocationUpdates.
     */
    private final Map<LocationEngineCallback<LocationEngineResult>, T> listeners = new HashMap<>();

    public LocationEngineProxy(@NonNull LocationEngineImpl<T> locationEngineImpl) {
        this.locationEngineImpl = locationEngineImpl;
    }

    @Override
    public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
        locationEngineImpl.getLastLocation(callback);
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request,
                                       @NonNull LocationEngineCallback<LocationEngineResult> callback,
                                       @Nullable Looper looper) throws SecurityException {
        // A repeated request for the same callback reuses its listener, so the implementation gets
        // that listener again rather than a second one.
        T listener = listeners.get(callback);
        if (listener == null) {
            listener = locationEngineImpl.createListener(callback);
            listeners.put(callback, listener);
        }
        // Without a looper, results are delivered on the main thread.
        locationEngineImpl.requestLocationUpdates(request, listener, looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        // Removing a callback that was never requested does nothing.
        T listener = listeners.remove(callback);
        if (listener != null) {
            locationEngineImpl.removeLocationUpdates(listener);
        }
    }
}
