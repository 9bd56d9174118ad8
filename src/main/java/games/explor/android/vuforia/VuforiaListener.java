package games.explor.android.vuforia;

/**
 * Gets the number of targets tracked in each camera frame, on the camera's thread
 */
public interface VuforiaListener {
    void onVuforiaUpdate(int trackingStatus);
}
