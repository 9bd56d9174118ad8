/*
 * Stand-in for the Mapbox Maps SDK's UiSettings. The stand-in draws no compass, logo or attribution and has no
 * pan, zoom, rotate or tilt gestures, so these settings are accepted and have nothing to change; taps reach the
 * map's click listeners whatever the gesture settings, as with the SDK.
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    public void setLogoMargins(int left, int top, int right, int bottom) {
    }

    public void setCompassGravity(int gravity) {
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
