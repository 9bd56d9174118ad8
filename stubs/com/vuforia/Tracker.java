/* Stand-in for a Vuforia tracker: it recognises targets in the camera frames while it is started. */
package com.vuforia;

public abstract class Tracker {

    boolean started;

    public synchronized boolean start() {
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        started = false;
        return true;
    }
}
