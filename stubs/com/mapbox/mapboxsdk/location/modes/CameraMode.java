/* Stand-in for the Mapbox Maps SDK's CameraMode: how the camera follows the location component. */
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    /** The camera does not follow. */
    public static final int NONE = 8;
    /** The camera follows the location. */
    public static final int TRACKING = 24;
    /** The camera follows the location and turns with the compass heading. */
    public static final int TRACKING_COMPASS = 32;

    private CameraMode() {
    }
}
