/* Stand-in for the Vuforia tracker manager: it holds the one tracker type the app uses, the ObjectTracker. */
package com.vuforia;

public class TrackerManager {

    private static final TrackerManager instance = new TrackerManager();

    private ObjectTracker objectTracker;

    public static TrackerManager getInstance() {
        return instance;
    }

    /** Creates the tracker of this type once the engine is initialized; null for an unknown type. */
    public synchronized Tracker initTracker(int type) {
        if (type != ObjectTracker.getClassType() || !Vuforia.isInitialized()) {
            return null;
        }
        if (objectTracker == null) {
            objectTracker = new ObjectTracker();
        }
        return objectTracker;
    }

    public synchronized Tracker getTracker(int type) {
        return type == ObjectTracker.getClassType() ? objectTracker : null;
    }

    public synchronized boolean deinitTracker(int type) {
        if (getTracker(type) == null) {
            return false;
        }
        objectTracker = null;
        return true;
    }
}
