/*
 * Stand-in for the Vuforia AR engine (com.vuforia, not served): the engine's start, its hints and the callback
 * that gets every camera frame. A plain stand-in with no computer vision: CameraDevice.setTargetsInView says
 * which targets are in front of the camera, and each such frame reaches the registered callback.
 */
package com.vuforia;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Vuforia {

    /** Gets the state of every camera frame, on the thread that delivers the frame. */
    public interface UpdateCallback {
        void onUpdate(State state);
    }

    private static Context context;
    private static boolean initialized;
    private static UpdateCallback callback;
    private static final Map<Integer, Integer> hints = new HashMap<>();

    private Vuforia() {
    }

    /** The activity whose assets hold the app's datasets (DataSet.STORAGE_APPRESOURCE). */
    public static synchronized void setInitParameters(Activity activity) {
        context = activity.getApplicationContext();
    }

    /** Starts the engine; fails until setInitParameters has been called. */
    public static synchronized boolean init() {
        // Answers at once with a boolean, whereas Vuforia's init returns a progress up to 100, or
        // a negative value on failure.
        initialized = context != null;
        return initialized;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** Whether the GL surface must have an alpha channel: only for see-through eyewear, which this camera is not. */
    public static boolean requiresAlpha() {
        return false;
    }

    public static synchronized boolean setHint(int hint, int value) {
        hints.put(hint, value);
        return true;
    }

    /** The callback that gets the camera frames from now on; null stops them. */
    public static synchronized void registerCallback(UpdateCallback updateCallback) {
        callback = updateCallback;
    }

    static synchronized Context getContext() {
        return context;
    }

    static synchronized int getHint(int hint, int defaultValue) {
        Integer value = hints.get(hint);
        return value != null ? value : defaultValue;
    }

    static synchronized UpdateCallback getCallback() {
        return callback;
    }
}
