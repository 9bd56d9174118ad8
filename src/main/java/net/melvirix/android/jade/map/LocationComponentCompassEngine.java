/*
 * Lets a Mapbox location component use this compass engine by wrapping each Mapbox compass
 * listener in the engine's own listener type. The wrapper forwards heading and accuracy changes
 * unchanged. The map from each Mapbox listener to its wrapper lets removal find and detach the
 * same wrapper that was added.
 */
package net.melvirix.android.jade.map;

import android.hardware.SensorManager;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import net.melvirix.android.location.core.CompassListener;
import net.melvirix.android.location.core.GameComponentCompassEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * The heading of {@link GameComponentCompassEngine} for the Mapbox location component, which takes a Mapbox
 * compass engine.
 */
public class LocationComponentCompassEngine extends GameComponentCompassEngine implements com.mapbox.mapboxsdk.location.CompassEngine {

    /**
     * Keyed by the Mapbox listener's own equals and hashCode, with the wrapper registered on the
     * engine as the value.
     */
    private final Map<com.mapbox.mapboxsdk.location.CompassListener, CompassListener> listeners = new HashMap<>();

    public LocationComponentCompassEngine(@NonNull WindowManager windowManager, @NonNull SensorManager sensorManager) {
        super(windowManager, sensorManager);
    }

    @Override
    public void addCompassListener(@NonNull com.mapbox.mapboxsdk.location.CompassListener compassListener) {
        CompassListener listener = new CompassListener() {
            @Override
            public void onCompassChanged(float userHeading) {
                compassListener.onCompassChanged(userHeading);
            }

            @Override
            public void onCompassAccuracyChange(int compassStatus) {
                compassListener.onCompassAccuracyChange(compassStatus);
            }
        };
        // A Mapbox listener added twice maps only to its latest wrapper, so removal detaches that
        // wrapper alone.
        listeners.put(compassListener, listener);
        // The argument has the engine's own listener type, so this resolves to the inherited
        // overload rather than calling this method again.
        addCompassListener(listener);
    }

    @Override
    public void removeCompassListener(@NonNull com.mapbox.mapboxsdk.location.CompassListener compassListener) {
        // A listener that was never added yields null here and is ignored.
        CompassListener listener = listeners.remove(compassListener);
        if (listener != null) {
            removeCompassListener(listener);
        }
    }
}
