package games.explor.android.vuforia;

/**
 * Told, on the main thread, when a target is tapped, found by the camera or lost
 */
public interface TargetListener {
    void onTargetTap(VuforiaTarget target);

    void onTargetStartTrack(VuforiaTarget target);

    void onTargetStopTrack(VuforiaTarget target);
}
