/*
 * Stand-in for the Vuforia camera device (com.vuforia, not served). It has no picture: a run or test says which
 * targets are in front of it with setTargetsInView, and every call is one camera frame, handed to the engine's
 * callback (Vuforia.registerCallback) with the targets that the object tracker recognises in it.
 */
package com.vuforia;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CameraDevice {

    public enum FOCUS_MODE {
        FOCUS_MODE_NORMAL,
        FOCUS_MODE_TRIGGERAUTO,
        FOCUS_MODE_CONTINUOUSAUTO
    }

    /** The camera's vertical field of view, in degrees */
    private static final float FIELD_OF_VIEW = 60f;

    private static final CameraDevice instance = new CameraDevice();

    private boolean started;
    private boolean flashTorch;
    private FOCUS_MODE focusMode = FOCUS_MODE.FOCUS_MODE_NORMAL;
    private List<String> targetsInView = Collections.emptyList();

    public static CameraDevice getInstance() {
        return instance;
    }

    /** Starts the camera; it needs the engine to be initialized. */
    public synchronized boolean start() {
        started = Vuforia.isInitialized();
        return started;
    }

    /** Stops the camera (and its torch); false if it was not started. */
    public synchronized boolean stop() {
        boolean wasStarted = started;
        started = false;
        flashTorch = false;
        return wasStarted;
    }

    public synchronized boolean setFocusMode(FOCUS_MODE mode) {
        if (started) {
            focusMode = mode;
        }
        return started;
    }

    public synchronized boolean setFlashTorchMode(boolean on) {
        if (started) {
            flashTorch = on;
        }
        return started;
    }

    public float getFieldOfView() {
        return FIELD_OF_VIEW;
    }

    /**
     * Puts these targets in front of the camera, in place of those before, facing it in the middle of the picture,
     * and delivers the frame. A stopped camera delivers nothing.
     */
    public void setTargetsInView(String... names) {
        State state;
        Vuforia.UpdateCallback callback;
        synchronized (this) {
            targetsInView = Arrays.asList(names);
            if (!started) {
                return;
            }
            Tracker tracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
            state = tracker != null ? ((ObjectTracker) tracker).track(targetsInView) : new State(Collections.emptyList());
            callback = Vuforia.getCallback();
        }
        if (callback != null) {
            callback.onUpdate(state);
        }
    }
}
