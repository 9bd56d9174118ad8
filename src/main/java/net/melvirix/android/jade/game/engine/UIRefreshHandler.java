/*
 * Runs on the main looper. Each refresh invalidates the view and posts itself again 16 ms later,
 * until stop clears the view.
 */
package net.melvirix.android.jade.game.engine;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Redraws the game view on the UI thread about 60 times a second
 */
public class UIRefreshHandler extends Handler {

    private static final long FRAME_MS = 16;

    private View gameView;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (gameView != null) {
                gameView.invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public UIRefreshHandler() {
        super(Looper.getMainLooper());
    }

    public void start(View gameView) {
        // Removing any pending refresh first keeps a second start from running two chains at once.
        removeCallbacks(refresh);
        this.gameView = gameView;
        post(refresh);
    }

    public void stop() {
        removeCallbacks(refresh);
        gameView = null;
    }
}
