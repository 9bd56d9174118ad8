/*
 * Runs a GameLoop on its own daemon thread, sleeping between ticks. startHandler sets the loop and
 * wakes the thread, stopHandler clears it so the thread waits again, and an interrupt ends the
 * thread.
 */
package net.melvirix.android.jade.game.engine;

import android.os.SystemClock;
import android.util.Log;

/**
 * The game's logic thread: about 60 times a second it calls the running GameLoop with the milliseconds
 * elapsed since its last call. Without one it waits.
 */
public class LogicRefreshThread extends Thread {

    private static final String TAG = LogicRefreshThread.class.getSimpleName();
    private static final long FRAME_MS = 16;

    private GameLoop gameLoop;
    private long lastUpdate;

    public LogicRefreshThread() {
        super(TAG);
        setDaemon(true);
    }

    public synchronized void startHandler(GameLoop gameLoop) {
        this.gameLoop = gameLoop;
        // Resetting the clock here keeps the first delta from including the time spent with no
        // loop.
        lastUpdate = SystemClock.uptimeMillis();
        notifyAll();
    }

    public synchronized void stopHandler() {
        gameLoop = null;
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                GameLoop loop;
                long delta;
                synchronized (this) {
                    while (gameLoop == null) {
                        wait();
                    }
                    loop = gameLoop;
                    long now = SystemClock.uptimeMillis();
                    delta = now - lastUpdate;
                    lastUpdate = now;
                }
                // The update runs outside the lock, so startHandler and stopHandler never wait for
                // a tick. Each delta covers the previous update plus the 16 ms sleep.
                loop.update(delta);
                Thread.sleep(FRAME_MS);
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "Game loop interrupted");
        }
    }
}
