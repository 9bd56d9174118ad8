/*
 * onCreate leaves at once unless the current track is a FitnessTrack. Otherwise it stamps the
 * track's start time once, wires the stop button and starts the session. While the screen is
 * resumed, two Handler loops run on the main thread: one redraws the elapsed time every second,
 * the other asks FitnessService for figures every ten seconds. The figures arrive as local
 * broadcasts that mDataReceiver writes into the fragment. onPause cancels both loops and the
 * receiver.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.tracks.FitnessTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.FitnessService;
import net.melvirix.android.jade.ui.fragments.map.SessionInfoFragment;

/**
 * The fitness track: records the Google Fit session of the current {@link FitnessTrack} ({@link FitnessService})
 * and shows its figures as the service reads them ({@link SessionInfoFragment}). Its stop button ends the session
 * and opens the session's summary ({@link FitnessSessionActivity}).
 */
public class FitnessTrackActivity extends BaseActivity {
    /**
     * Both intervals are in milliseconds: 1 s for the clock, 10 s between data requests.
     */
    private static final int TIME_UPDATE_INTERVAL = 1000;
    private static final int DATA_REQUEST_INTERVAL = 10000;

    private FitnessTrack mCurrentTrack;
    private SessionInfoFragment mInfoFragment;
    private Handler mHandler;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, FitnessTrackActivity.class);
    }

    public static void launch(Activity activity) {
        activity.startActivity(getLaunchIntent(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_track);
        mHandler = new Handler();

        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        // A missing track is also caught here, since null is not an instance of FitnessTrack.
        // mCurrentTrack then stays null, and onResume checks for that before starting anything.
        if (!(track instanceof FitnessTrack)) {
            finish();
            return;
        }
        mCurrentTrack = (FitnessTrack) track;
        // The start time is set only while unset and is saved with updateTrack. Recreating or
        // reopening the screen therefore continues the clock from the first start instead of
        // resetting it.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        mInfoFragment = (SessionInfoFragment) getSupportFragmentManager().findFragmentById(R.id.session_info);
        mInfoFragment.setName(mCurrentTrack.name);
        // The session is stopped before its summary screen opens, and this screen finishes so that
        // going back does not return to a stopped track.
        findViewById(R.id.btn_stop).setOnClickListener(v -> {
            FitnessService.stopSession(this);
            FitnessSessionActivity.launch(this);
            finish();
        });

        FitnessService.startSession(this, mCurrentTrack.name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCurrentTrack == null) {
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mDataReceiver, FitnessService.getDataNotificationIntent());
        // post() runs each loop on the next message turn, and each run then reschedules itself.
        mHandler.post(mUpdateTime);
        mHandler.post(mRequestData);
    }

    @Override
    protected void onPause() {
        // Clearing every pending callback stops both self-reposting loops; if they were left
        // running, each onResume would add another pair.
        mHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDataReceiver);
        super.onPause();
    }

    private final BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any figure missing from the broadcast is shown as 0.
            mInfoFragment.setDistance(intent.getFloatExtra(FitnessService.EXTRA_FIT_DATA_DISTANCE, 0));
            mInfoFragment.setSpeed(intent.getFloatExtra(FitnessService.EXTRA_FIT_DATA_SPEED, 0));
            mInfoFragment.setCalories(intent.getFloatExtra(FitnessService.EXTRA_FIT_DATA_CALORIES, 0));
            mInfoFragment.setAvgSpeed(intent.getFloatExtra(FitnessService.EXTRA_FIT_DATA_AVGSPEED, 0));
        }
    };

    private final Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // Example: a startTime 90,000 ms in the past gives setTime(90000), and the value grows
            // by about 1000 on each tick.
            mInfoFragment.setTime(System.currentTimeMillis() - mCurrentTrack.startTime);
            mHandler.postDelayed(this, TIME_UPDATE_INTERVAL);
        }
    };

    private final Runnable mRequestData = new Runnable() {
        @Override
        public void run() {
            // Only requests fresh figures; this screen shows them only when they come back through
            // mDataReceiver.
            FitnessService.requestData(FitnessTrackActivity.this);
            mHandler.postDelayed(this, DATA_REQUEST_INTERVAL);
        }
    };
}
