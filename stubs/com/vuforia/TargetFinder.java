/*
 * Stand-in for the Vuforia target finder: the object tracker recognises targets while recognition runs.
 * It finds no targets beyond those of the datasets (no cloud recognition), so it keeps none of its own.
 */
package com.vuforia;

public class TargetFinder {

    private boolean recognizing;

    public synchronized boolean startRecognition() {
        recognizing = true;
        return true;
    }

    public synchronized boolean stop() {
        recognizing = false;
        return true;
    }

    /** Forgets the targets it found itself: it finds none beyond the datasets'. */
    public boolean clearTrackables() {
        return true;
    }

    synchronized boolean isRecognizing() {
        return recognizing;
    }
}
