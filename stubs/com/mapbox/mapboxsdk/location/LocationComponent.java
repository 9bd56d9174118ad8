/*
 * Stand-in for the Mapbox Maps SDK's LocationComponent: the user's place on the map. It keeps the last location
 * forced on it and the last compass heading, listens to its compass engine while enabled in the COMPASS render
 * mode or the TRACKING_COMPASS camera mode, and in the TRACKING modes moves the map's camera to the location
 * (turned to the heading in TRACKING_COMPASS). Nothing is drawn or animated.
 */
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private final List<OnCameraTrackingChangedListener> onCameraTrackingChangedListeners = new CopyOnWriteArrayList<>();
    private final CompassListener compassListener = new CompassListener() {
        @Override
        public void onCompassChanged(float userHeading) {
            lastHeading = userHeading;
            followLocation();
        }

        @Override
        public void onCompassAccuracyChange(int compassStatus) {
        }
    };
    private boolean activated;
    private boolean enabled;
    private boolean listeningToCompass;
    private CompassEngine compassEngine;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;
    private float lastHeading;

    public LocationComponent(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(@NonNull LocationComponentActivationOptions options) {
        // Only records activation and ignores the options, whereas the SDK's activation sets the
        // component up from them.
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    /**
     * Empty, so style options have no effect here.
     */
    public void applyStyle(@NonNull LocationComponentOptions options) {
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        // Works before activation too, whereas the SDK's component throws
        // LocationComponentNotInitializedException when used unactivated.
        enabled = isEnabled;
        updateCompassListening();
        followLocation();
    }

    public void setCompassEngine(@Nullable CompassEngine compassEngine) {
        if (listeningToCompass) {
            this.compassEngine.removeCompassListener(compassListener);
            listeningToCompass = false;
        }
        this.compassEngine = compassEngine;
        updateCompassListening();
    }

    /**
     * Empty, so the frame rate limit is ignored.
     */
    public void setMaxAnimationFps(int maxAnimationFps) {
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        updateCompassListening();
        followLocation();
        for (OnCameraTrackingChangedListener listener : onCameraTrackingChangedListeners) {
            listener.onCameraTrackingChanged(cameraMode);
        }
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        updateCompassListening();
    }

    public void forceLocationUpdate(@Nullable Location location) {
        lastLocation = location;
        followLocation();
    }

    @Nullable
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void addOnCameraTrackingChangedListener(@NonNull OnCameraTrackingChangedListener listener) {
        onCameraTrackingChangedListeners.add(listener);
    }

    private void updateCompassListening() {
        boolean listen = enabled && compassEngine != null
                && (renderMode == RenderMode.COMPASS || cameraMode == CameraMode.TRACKING_COMPASS);
        if (listen && !listeningToCompass) {
            compassEngine.addCompassListener(compassListener);
        } else if (!listen && listeningToCompass) {
            compassEngine.removeCompassListener(compassListener);
        }
        listeningToCompass = listen;
    }

    private void followLocation() {
        if (!enabled || lastLocation == null || (cameraMode != CameraMode.TRACKING && cameraMode != CameraMode.TRACKING_COMPASS)) {
            return;
        }
        CameraPosition.Builder camera = new CameraPosition.Builder(mapboxMap.getCameraPosition()).target(new LatLng(lastLocation));
        if (cameraMode == CameraMode.TRACKING_COMPASS) {
            camera.bearing(lastHeading);
        }
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera.build()));
    }
}
