/* Stand-in for a Vuforia tracking result: a trackable seen in a camera frame, and where it is. */
package com.vuforia;

public class TrackableResult {

    private final Trackable trackable;
    private final float[] pose;

    TrackableResult(Trackable trackable, float[] pose) {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    /** The trackable's model-view matrix (OpenGL, column-major): the camera looks down -z, y up. */
    public float[] getPose() {
        // Vuforia returns a Matrix34F pose, whereas this stub gives a float[].
        return pose;
    }
}
