/*
 * Shows a full-screen splash image and then opens MainActivity, closing itself. One Handler holds
 * one delayed Runnable: onResume schedules it for 3000 ms, a touch reschedules it for 500 ms, and
 * onPause and onDestroy clear the pending run so it does not fire while paused. Back presses are
 * swallowed while lock task mode is on.
 */
package net.melvirix.android.jade.ui.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.util.AdminUtils;

public class SplashscreenActivity extends BaseActivity implements View.OnTouchListener {
    private static final String TAG = SplashscreenActivity.class.getSimpleName();

    /**
     * Delay in milliseconds when the image is not touched; SHORT_DELAY replaces it after a touch.
     */
    private static final int SPLASHSCREEN_DELAY = 3000;
    private static final int SHORT_DELAY = 500;

    /**
     * Full-screen splash image; touching it shortens the remaining delay.
     */
    private ImageView splashscreenView;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);

        mHandler = new Handler();

        splashscreenView = findViewById(R.id.fullscreen_content);
        splashscreenView.setOnTouchListener(this);

        ActionBar toolbar = getSupportActionBar();
        if(toolbar != null) toolbar.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing first keeps only one pending run if onResume repeats, and restarts the full
        // 3000 ms after returning to the screen.
        mHandler.removeCallbacks(mNextRunnable);
        mHandler.postDelayed(mNextRunnable, SPLASHSCREEN_DELAY);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch event restarts the countdown, so touching continuously holds the splash
        // until 500 ms after the last event.
        mHandler.removeCallbacks(mNextRunnable);
        mHandler.postDelayed(mNextRunnable, SHORT_DELAY);
        return true;
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Finishing after the launch keeps the splash out of the back stack.
     */
    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.launch(SplashscreenActivity.this, false);
            finish();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back keeps the user on this screen while lock task mode is on.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && AdminUtils.isLockTaskModeEnabled(this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && AdminUtils.isLockTaskModeEnabled(this)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
