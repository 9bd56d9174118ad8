/*
 * Stand-in for the Vuforia object tracker: it holds the datasets created with it and recognises, in a camera frame,
 * the targets of its active datasets that are in front of the camera, up to HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS.
 */
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class ObjectTracker extends Tracker {

    private final List<DataSet> dataSets = new ArrayList<>();
    private final TargetFinder targetFinder = new TargetFinder();

    ObjectTracker() {
    }

    public static int getClassType() {
        return 1;
    }

    public synchronized DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /** Activates a loaded dataset of this tracker. */
    public synchronized boolean activateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet) || dataSet.trackables.isEmpty()) {
            return false;
        }
        dataSet.active = true;
        return true;
    }

    public synchronized boolean deactivateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet) || !dataSet.active) {
            return false;
        }
        dataSet.active = false;
        return true;
    }

    /** Destroys an inactive dataset of this tracker. */
    public synchronized boolean destroyDataSet(DataSet dataSet) {
        return !dataSet.active && dataSets.remove(dataSet);
    }

    public TargetFinder getTargetFinder() {
        return targetFinder;
    }

    /** The state of a frame that shows these targets: nothing is tracked while the tracker or its recognition is stopped. */
    synchronized State track(List<String> targetsInView) {
        List<TrackableResult> results = new ArrayList<>();
        int max = Vuforia.getHint(HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, 1);
        if (started && targetFinder.isRecognizing()) {
            for (DataSet dataSet : dataSets) {
                for (Trackable trackable : dataSet.trackables) {
                    if (dataSet.active && targetsInView.contains(trackable.getName()) && results.size() < max) {
                        results.add(new TrackableResult(trackable, facingTheCamera(trackable)));
                    }
                }
            }
        }
        return new State(results);
    }

    /** A target in the middle of the picture, facing the camera at twice its largest side. */
    private static float[] facingTheCamera(Trackable trackable) {
        float[] size = trackable.getSize().getData();
        float[] pose = new float[16];
        pose[0] = pose[5] = pose[10] = pose[15] = 1f;
        pose[14] = -2f * Math.max(size[0], Math.max(size[1], size[2]));
        return pose;
    }
}
