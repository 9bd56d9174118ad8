package games.explor.android.vuforia;

import com.vuforia.State;

/**
 * What a VuforiaSession asks of its owner: setting up and releasing the trackers and their data, and the
 * session's progress
 */
public interface VuforiaControl {
    boolean doInitTrackers();

    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    /**
     * The session is ready to start, or failed with this exception
     */
    void onInitARDone(VuforiaException e);

    void onVuforiaResumed();

    void onVuforiaStarted();

    /**
     * Every camera frame, on the camera's thread
     */
    void onVuforiaUpdate(State state);
}
