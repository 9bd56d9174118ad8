/*
 * Runs a timed photo hunt. The screen shows one unfound point's picture and clue at a time, and
 * the player can step between points. A find is confirmed by distance to the point, by a QR scan,
 * or by a plain tap, and scores the point's value plus a bonus when the available guidance arrow
 * was not used. Location updates and compass heading both feed updateGuidance, which aims the
 * arrow at the current point. One main-thread Handler drives the countdown and beep loop, the
 * arrow spin loop and the message reset, and endTrack, finish and onDestroy clear all three at
 * once. Score, start and pause times, validated flags and guidanceUsed live on the shared
 * PhotoHuntTrack and are saved through DataProvider.updateTrack after they change.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import net.melvirix.android.jade.BuildConfig;
import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.PhotoHuntPoint;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.AdminUtils;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.VibrationUtil;
import net.melvirix.android.location.core.CompassEngine;
import net.melvirix.android.location.core.CompassListener;
import net.melvirix.android.location.core.FusedBeaconLocationEngineImpl;
import net.melvirix.android.location.core.GameComponentCompassEngine;
import net.melvirix.android.location.core.LocationEngine;
import net.melvirix.android.location.core.LocationEngineCallback;
import net.melvirix.android.location.core.LocationEngineProxy;
import net.melvirix.android.location.core.LocationEngineRequest;
import net.melvirix.android.location.core.LocationEngineResult;

/**
 * One listener serves the six buttons wired in onCreate, and onClick tells them apart by view id.
 */
public class PhotoHuntTrackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PhotoHuntTrackActivity";

    private static final int TIMERS_CHECK_INTERVAL = 5000;
    /**
     * Milliseconds to wait after showScore before launching a scenario or ending the track, so the
     * score animation posted there gets to start first.
     */
    private static final int SCORE_DELAY = 300;
    /**
     * Metres, matching Location.distanceTo; within this range updateGuidance stops aiming the
     * arrow and mCompassSpinThread spins it instead.
     */
    private static final float TOO_CLOSE_DISTANCE = 10;
    /**
     * Request codes route results in onRequestPermissionsResult and onActivityResult, so each one
     * used here must differ from the others.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_LOCK = 4444;
    private static final int REQ_QRCODE = 5555;

    /**
     * Bounds in milliseconds for the gap between timer ticks: the gap starts at the maximum and
     * moves toward the minimum as elapsed time nears the limit.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    /**
     * Milliseconds a wrong-location message stays on screen before mResetMessage hides it.
     */
    private static final int MESSAGE_RESET_DELAY = 3000;

    /**
     * Set by the first endTrack call so that a second call cannot report or add the score again.
     */
    private boolean mValidated;
    /**
     * True between pauseTimer and startTimer; mUpdateTime skips its work while this is set but
     * keeps rescheduling itself.
     */
    private boolean mPaused;
    /**
     * Makes onResume ask for location permission at most once per instance; any later request
     * comes from the rationale snackbar.
     */
    private boolean mPermissionsRequested;

    /**
     * Shared by every runnable in this class, so a single removeCallbacksAndMessages(null) cancels
     * the countdown, the spin, the message reset and any delayed scenario or end-of-track task.
     */
    private Handler mHandler;
    private PhotoHuntTrack mCurrentTrack;
    private Experience mCurrentExperience;
    private SoundPlayer mSoundPlayer;

    private ViewGroup mContainer;

    private TextView mScore;
    private TextView mLocations;
    private ImageView mBackground;
    private ImageView mPicture;
    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabNext;
    private CardView mClueCard;
    private TextView mClue;
    private CardView mMessageCard;
    private TextView tvMessage;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private CardView mGuidanceConfirmation;
    private ImageView mGuidance;
    private FloatingActionButton mFabGuidance;
    private FloatingActionButton mFabFound;
    private ClickMeAnimator mFabFoundAnimator;
    private TextView mBigScore;
    private ScoreTextAnimator mScoreAnimator;

    /**
     * Index into mPoints, the list of points not yet validated, in play order; it is moved by the
     * previous and next buttons and by validatePoint.
     */
    private int mCurrentIndex;
    /**
     * Number of validated points in the track, shown as the first number of the counter.
     */
    private int mPointCounter;
    private ArrayList<PhotoHuntPoint> mPoints;
    private PhotoHuntPoint mCurrentPoint;

    /**
     * Latest asynchronous picture load, kept so loadPoint can cancel it before starting the next
     * one.
     */
    private Future mPictureRequest;

    /**
     * Written by updateGuidance and read by mCompassSpinThread to decide whether the arrow should
     * spin.
     */
    private boolean mTooClose = false;

    /**
     * Raw fix from the location engine; mCurrentLocation is this fix shifted by mLocationProxy,
     * and a null proxy means no shift.
     */
    private Location mBaseLocation = null;
    private Location mCurrentLocation = null;
    private Location mLocationProxy = null;

    private LocationEngine mLocationEngine;
    private LocationChangeCallback mLocationChangeCallback;

    /**
     * Zero means no tick has played yet, so the first timer pass ticks at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * Last accuracy reported by the compass; it starts at 0, which equals
     * SensorManager.SENSOR_STATUS_UNRELIABLE, so updateGuidance does nothing until a better
     * accuracy arrives.
     */
    private int mCompassAccuracy;
    private float mCurrentHeading;
    /**
     * Current spin angle in degrees, kept in the range 0 to 345 by steps of 15.
     */
    private float mSpinValue;
    private CompassEngine mCompassEngine;

    /**
     * Countdown loop: it refreshes the timer text, shortens the tick gap over time, plays ticks
     * and ends the track once time runs out.
     */
    private Runnable mUpdateTime = new Runnable() {
        public void run() {
            // Runs only for a started, unpaused track with a limit; otherwise the pass does
            // nothing and simply reschedules itself.
            if (!mPaused && mCurrentTrack != null
                    && mCurrentTrack.startTime > 0
                    && mCurrentTrack.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsedTime = now - mCurrentTrack.startTime;
                // timeLimit is in seconds and the times are in milliseconds; with a 300 s limit
                // and a start 120000 ms ago, remaining is 300000 - 120000 = 180000 ms.
                long remainingTime = mCurrentTrack.timeLimit * 1000 - elapsedTime;
                // Arguments are elapsed time, start 2000, change -1800 and duration
                // timeLimit*1000, so the gap goes from 2000 ms toward 200 ms; with a linear curve
                // it would be 1100 ms at the halfway point.
                mBeepInterval = (long) mBeepEasing.easeIn(
                        elapsedTime,
                        BEEP_INTERVAL_MAX,
                        BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX,
                        mCurrentTrack.timeLimit * 1000
                );

                // Above 10 seconds the time is shown with a false second flag, and in the last 10
                // seconds with true.
                if (remainingTime > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                } else if (remainingTime > 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, true, true);
                    }
                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    // The return skips the re-post below, so the loop stops; endTrack also clears
                    // every pending callback.
                    endTrack();
                    return;
                }

                // A tick plays once at least mBeepInterval ms have passed since the last one; with
                // a 1100 ms gap and the last tick at 5000, the next plays at or after 6100.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    if (mSoundPlayer != null) {
                        mSoundPlayer.play(R.raw.timer_tick, 1.0f);
                    }
                }
            }

            // Reschedule every 25 ms
            mHandler.postDelayed(this, 25);
        }
    };

    /**
     * Spin loop for the guidance arrow, used while there is no location yet or the player is too
     * close for a bearing to be useful.
     */
    private Runnable mCompassSpinThread = new Runnable() {
        public void run() {
            if ((mCurrentLocation == null || mTooClose) && mGuidance != null) {
                // Steps of 15 degrees every 27 ms make a full turn in 24 steps, about 650 ms.
                mSpinValue = (mSpinValue + 15) % 360;
                mGuidance.setRotation(mSpinValue);
            }

            // Reposts itself without condition, so it runs until the handler's callbacks are
            // cleared.
            mHandler.postDelayed(this, 27);
        }
    };

    /**
     * Hides the message card; posted with MESSAGE_RESET_DELAY after a wrong-location message, and
     * immediately when a point is loaded or validated.
     */
    private Runnable mResetMessage = new Runnable() {
        public void run() {
            mMessageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Static, and holds the activity only weakly, so the location engine keeping this callback
     * registered does not keep a destroyed activity in memory; a cleared reference drops the
     * update.
     */
    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<PhotoHuntTrackActivity> activityWeakReference;

        LocationChangeCallback(PhotoHuntTrackActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            PhotoHuntTrackActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            Location location = result.getLastLocation();
            if (location == null) {
                // Results that carry no fix are ignored, and guidance keeps using the previous
                // location.
                return;
            }

            activity.onLocationChanged(location);
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            // Failures are only logged; nothing retries, and the previous location stays in use.
            Log.e(TAG, "Error getting location update", e);
        }
    };

    private CompassListener mCompassListener = new CompassListener() {
        @Override
        public void onCompassChanged(float angle) {
            // Heading in degrees; updateGuidance subtracts it from the bearing to the target.
            mCurrentHeading = angle;
            updateGuidance();
        }

        @Override
        public void onCompassAccuracyChange(int sensor) {
            mCompassAccuracy = sensor;
        }
    };


    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PhotoHuntTrackActivity.class);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing instance in the task is brought forward and gets
     * onNewIntent instead of a second instance being created.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Builds the views, the sound player, and the location and compass engines, then loads the
     * current track, leaving the screen when there is none. It starts the spin loop and, for
     * tracks with a time limit, the countdown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_hunt_track);

        mHandler = new Handler();

        mSoundPlayer = new SoundPlayer(getApplicationContext());

        // The compass engine is created only when both system services exist; otherwise
        // mCompassEngine stays null, and each use of it checks for null.
        mLocationEngine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if (windowManager != null && sensorManager != null) {
            mCompassEngine = new GameComponentCompassEngine(windowManager, sensorManager);
        }

        mContainer = findViewById(R.id.container);
        mBackground = findViewById(R.id.background);
        mScore = findViewById(R.id.score);
        mLocations = findViewById(R.id.locations);
        mPicture = findViewById(R.id.picture);
        mFabPrevious = findViewById(R.id.fab_previous);
        mFabNext = findViewById(R.id.fab_next);
        mClueCard = findViewById(R.id.clue_card);
        mClue = findViewById(R.id.clue);

        mMessageCard = findViewById(R.id.message_card);
        tvMessage = findViewById(R.id.message);

        mTimerText = findViewById(R.id.timer_text);
        mTimerCircle = findViewById(R.id.timer_circle);

        mGuidanceConfirmation = findViewById(R.id.guidance_confirmation);
        mGuidance = findViewById(R.id.guidance);
        mFabGuidance = findViewById(R.id.fab_guidance);

        mFabFound = findViewById(R.id.fab_found);
        mBigScore = findViewById(R.id.big_score);

        // Draws attention to the found button until its first tap, where onClick releases it.
        mFabFoundAnimator = new ClickMeAnimator(mFabFound);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabGuidance.setOnClickListener(this);
        mFabFound.setOnClickListener(this);
        findViewById(R.id.fab_cancel).setOnClickListener(this);
        findViewById(R.id.fab_confirm).setOnClickListener(this);

        mFabFoundAnimator.start();

        mCurrentExperience = DataProvider.getCurrentExperience();
        refreshTrack();
        // With no current experience or no current photo hunt track there is nothing to play, so
        // the player is sent back to the experience list.
        if (mCurrentExperience == null || mCurrentTrack == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null) {
            // Theme colors and assets are loaded from the experience only when the shared Theme
            // has not been set up yet.
            if (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        // The start time is set only on first entry and saved at once, so reopening the activity
        // continues the same countdown instead of restarting it.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        updateScore();
        updatePointCounter();

        // The old image is cleared first so the previous track's background does not show while
        // the new one loads or when the track has none.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mCurrentTrack.background)) {
            ResourceLoader.loadPictureResource(
                    this,
                    DataProvider.getResource(mCurrentTrack.background),
                    mBackground
            );
        }

        // loadPoints builds mPoints, sets the counter and shows the first unfound point.
        loadPoints();
        loadSounds();

        if (mLocationEngine != null && mLocationChangeCallback != null) {
            try {
                // Asks for the last known fix so guidance can work before regular updates start in
                // onResume; SecurityException is thrown when permission is missing and is only
                // logged.
                mLocationEngine.getLastLocation(mLocationChangeCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "Error requesting last location", e);
            }
        }

        mHandler.postDelayed(mCompassSpinThread, 0);

        // Removed first so that exactly one countdown loop runs.
        mHandler.removeCallbacks(mUpdateTime);
        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            // The passed time comes from the saved start time, so a resumed track shows the time
            // already used.
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mHandler.postDelayed(mUpdateTime, 0);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    /**
     * Repeats the onCreate setup for whatever track DataProvider now marks as current, reusing the
     * views and engines created in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        mCurrentExperience = DataProvider.getCurrentExperience();
        refreshTrack();
        if (mCurrentExperience == null || mCurrentTrack == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        updateScore();
        updatePointCounter();

        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mCurrentTrack.background)) {
            ResourceLoader.loadPictureResource(
                    this,
                    DataProvider.getResource(mCurrentTrack.background),
                    mBackground
            );
        }

        loadPoints();
        loadSounds();

        if (mLocationEngine != null && mLocationChangeCallback != null) {
            try {
                mLocationEngine.getLastLocation(mLocationChangeCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "Error requesting last location", e);
            }
        }

        mHandler.postDelayed(mCompassSpinThread, 0);

        mHandler.removeCallbacks(mUpdateTime);
        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mHandler.postDelayed(mUpdateTime, 0);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    /**
     * Reloads config and the location offset, reattaches the compass, and starts location updates
     * when permission is held or asks for permission once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Config.getInstance().fetch();

        mLocationProxy = DataProvider.getLocationProxy();

        if (mCompassEngine != null) {
            mCompassEngine.addCompassListener(mCompassListener);
        }

        if (checkPermissions()) {
            // Stopping before starting keeps a single registration of the callback when resume
            // runs again.
            stopLocationUpdates();
            startLocationUpdates();
        } else if (!mPermissionsRequested) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    /**
     * Detaches the compass and stops location updates while the screen is not in front; the
     * countdown loop keeps running on the handler.
     */
    @Override
    protected void onPause() {
        if (mCompassEngine != null) {
            mCompassEngine.removeCompassListener(mCompassListener);
        }
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopLocationUpdates();

        super.onStop();
    }

    /**
     * Clears every handler task and releases the animator and sound player; compass and location
     * are detached again, which also covers paths that skip onPause.
     */
    @Override
    protected void onDestroy() {
        if (mCompassEngine != null) {
            mCompassEngine.removeCompassListener(mCompassListener);
        }
        mHandler.removeCallbacksAndMessages(null);
        if (mFabFoundAnimator != null) {
            mFabFoundAnimator.release();
        }
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Themes the cards, texts and buttons; the cancel and confirm buttons of the guidance prompt
     * get the error and confirm colors.
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply((CardView)findViewById(R.id.score_card));
        Theme.getInstance().applyForCardviewText(mScore);
        Theme.getInstance().applyForCardviewText(mLocations);
        Theme.getInstance().apply(mMessageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().apply(mClueCard);
        Theme.getInstance().applyForCardviewText(mClue);
        Theme.getInstance().apply(mFabPrevious);
        Theme.getInstance().apply(mFabNext);
        Theme.getInstance().apply(mFabFound);
        Theme.getInstance().apply(mFabGuidance);
        Theme.getInstance().apply(mGuidanceConfirmation);
        Theme.getInstance().applyForCardviewText((TextView)findViewById(R.id.guidance_confirmation_message));
        Theme.getInstance().applyColor(
                (FloatingActionButton)findViewById(R.id.fab_cancel),
                Theme.getInstance().colorError
        );
        Theme.getInstance().applyColor(
                (FloatingActionButton)findViewById(R.id.fab_confirm),
                Theme.getInstance().colorConfirm
        );

        if (mGuidance != null) {
            // getBackground can return null when the arrow has no background drawable, and the
            // resulting exception is caught and logged so theming goes on.
            try {
                mGuidance.getBackground().setColorFilter(Theme.getInstance().colorAccent, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred theming guidance", e);
            }
        }
        Theme.getInstance().applyTint(mGuidance);

        Theme.getInstance().applyAccent(mBigScore);
    }

    /**
     * Keeps the previous mCurrentTrack when the lookup fails or the current track is not a photo
     * hunt track, so callers check mCurrentTrack for null only on first load.
     */
    private void refreshTrack() {
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track != null && track instanceof PhotoHuntTrack) {
            mCurrentTrack = (PhotoHuntTrack)track;
        }
    }

    /**
     * Handles each permission in the result separately: a grant restarts location updates, a
     * denial that may still be asked again shows the rationale snackbar, and a permanent denial
     * shows a link to settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQ_PERMISSIONS_LOCATION) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                        showRequestPermissionsSnackbar();
                    } else {
                        Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                        showLinkToSettingsSnackbar();
                    }
                } else {
                    Log.i(TAG, "Permission granted, building GoogleApiClient");
                    stopLocationUpdates();
                    startLocationUpdates();
                }
            }
        }
    }

    /**
     * Only fine location is checked, even though both fine and coarse are requested.
     */
    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        mPermissionsRequested = true;
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQ_PERMISSIONS_LOCATION
        );
    }

    /**
     * Indefinite snackbar whose action opens this app's system details page, the one place a
     * permanently denied permission can be granted; NEW_TASK starts the settings screen in its own
     * task.
     */
    private void showLinkToSettingsSnackbar() {
        if (mContainer == null) {
            return;
        }

        Snackbar.make(
                mContainer,
                R.string.permission_location_denied_explanation,
                Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.action_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", BuildConfig.APPLICATION_ID, null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }).show();
    }

    /**
     * Indefinite snackbar whose OK action repeats the permission request, and whose result comes
     * back through onRequestPermissionsResult.
     */
    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) {
            return;
        }

        Snackbar.make(
                mContainer,
                R.string.permission_location_rationale,
                Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(
                        PhotoHuntTrackActivity.this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        REQ_PERMISSIONS_LOCATION
                );
            }
        }).show();
    }

    /**
     * Entry point for every fix from the callback. It applies the optional offset, shares the
     * result with SessionProvider and updates the arrow.
     */
    public void onLocationChanged(Location location) {
        // Battery level is reported on every call, before the null check.
        SessionProvider.reportBatteryLevel(this);

        if (location == null) {
            return;
        }

        mBaseLocation = location;
        // The proxy's latitude and longitude are added as offsets; a base of 48.85, 2.35 with a
        // proxy of 0.01, -0.02 gives 48.86, 2.33.
        if (mLocationProxy != null) {
            location = new Location(mBaseLocation);
            location.setProvider("proxy");
            location.setLatitude(mBaseLocation.getLatitude() + mLocationProxy.getLatitude());
            location.setLongitude(mBaseLocation.getLongitude() + mLocationProxy.getLongitude());
            mCurrentLocation = location;
        } else {
            // A copy, so mCurrentLocation never shares an object with mBaseLocation.
            mCurrentLocation = new Location(mBaseLocation);
        }

        SessionProvider.updateLocation(mCurrentLocation);

        updateGuidance();
    }

    /**
     * Registers for regular updates on the main looper, with intervals taken from Config and a
     * 5000 ms maximum wait, then asks for the last fix so guidance does not wait for the first
     * update.
     */
    private void startLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        LocationEngineRequest request = new LocationEngineRequest.Builder(Config.getInstance().getLocationRequestAccurateInterval())
                .setPriority(0)
                .setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest())
                .setMaxWaitTime(5000L)
                .build();

        try {
            // Any exception, such as a missing permission, is logged, and the activity goes on
            // without updates.
            mLocationEngine.requestLocationUpdates(request, mLocationChangeCallback, getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "Error requesting location updates", e);
        }

        try {
            mLocationEngine.getLastLocation(mLocationChangeCallback);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting last location", e);
        }
    }

    /**
     * Safe to call repeatedly or before updates start; it is called from onResume, onPause,
     * onStop, onDestroy and the permission result.
     */
    private void stopLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    /**
     * Loads each sound resource that this screen asks mSoundPlayer to play.
     */
    private void loadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.loadSound(R.raw.timer_tick);
            mSoundPlayer.loadSound(R.raw.buzzer);
            mSoundPlayer.loadSound(R.raw.score_ring);
            mSoundPlayer.loadSound(R.raw.result_good);
        }
    }

    /**
     * Builds the play list from the points not yet validated, shuffled or sorted by ascending
     * order, then resets to its first entry. A track without a points list leaves mPoints
     * unchanged.
     */
    private void loadPoints() {
        if (mCurrentTrack.points == null) {
            return;
        }

        ArrayList<PhotoHuntPoint> points = new ArrayList<>();
        for (PhotoHuntPoint point : mCurrentTrack.points) {
            if (!point.validated) {
                points.add(point);
            }
        }

        if (mCurrentTrack.shufflePoints) {
            Collections.shuffle(points);
        } else {
            Collections.sort(points, (p1, p2) -> p1.order - p2.order);
        }

        mPoints = points;
        updatePreviousNextButtons();
        // Validated count is total minus remaining; with 8 points of which 3 are unfound, the
        // counter starts at 5.
        mPointCounter = mCurrentTrack.points.size() - points.size();
        mCurrentIndex = 0;
        updateScore();
        updatePointCounter();
        loadPoint(mCurrentIndex);
    }

    /**
     * Shows the point at index: its clue, picture, guidance state and the icon of the found
     * button. An index past the end shows the first point instead, and a null or empty list does
     * nothing.
     */
    private void loadPoint(int index) {
        if (mPoints == null || mPoints.size() == 0) {
            return;
        }

        if (index > mPoints.size() - 1) {
            index = 0;
        }

        mCurrentPoint = mPoints.get(index);

        if (Strings.isNullOrEmpty(mCurrentPoint.clue)) {
            mClueCard.setVisibility(View.GONE);
        } else {
            mClueCard.setVisibility(View.VISIBLE);
            MarkdownUtils.applyMarkdown(mClue, mCurrentPoint.clue);
        }


        if (mPictureRequest != null) {
            // Cancels the earlier load so a slow picture for the previous point cannot land on
            // this one.
            mPictureRequest.cancel(true);
        }

        mPicture.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(mCurrentPoint.picture)) {
            // A null result means no usable file, and the picture stays empty.
            String resource = ResourceLoader.getBestAvailableResource(
                    this,
                    DataProvider.getResource(mCurrentPoint.picture)
            );

            if (resource != null) {
                mPictureRequest = ResourceLoader.loadPictureFile(
                        this,
                        resource,
                        mPicture
                );
            }
        }

        hideGuidanceConfirmation();
        if (mCurrentPoint.guidanceEnabled) {
            mFabGuidance.show();
            mGuidance.setVisibility(View.GONE);
        } else {
            mFabGuidance.hide();
            mGuidance.setVisibility(View.GONE);
        }

        // A point whose guidance was already used shows the arrow at once, through showGuidance,
        // which also saves the track.
        if (mCurrentPoint.guidanceUsed) {
            showGuidance();
        } else {
            hideGuidance();
        }

        // A QR validation shows the QR icon; location, unknown or missing validation all show the
        // done icon.
        if (mCurrentPoint.validation != null) {
            if ("location".equals(mCurrentPoint.validation.type)) {
                mFabFound.setImageResource(R.drawable.ic_done);
            } else if ("qrcode".equals(mCurrentPoint.validation.type)) {
                mFabFound.setImageResource(R.drawable.ic_qrcode);
            } else {
                mFabFound.setImageResource(R.drawable.ic_done);
            }
        } else {
            mFabFound.setImageResource(R.drawable.ic_done);
        }

        mHandler.removeCallbacks(mResetMessage);
        // Hides any message left from the previous point.
        mHandler.post(mResetMessage);
    }

    /**
     * Wraps around: from index 0 in a list of 3 it goes to index 2.
     */
    private void loadPreviousPoint() {
        if (mCurrentIndex > 0) {
            mCurrentIndex--;
        } else {
            mCurrentIndex = mPoints.size() - 1;
        }

        loadPoint(mCurrentIndex);
    }

    /**
     * Wraps around: from the last index it goes to 0; from -1, left by validatePoint after
     * removing index 0, it goes to 0.
     */
    private void loadNextPoint() {
        if (mCurrentIndex < mPoints.size() - 1) {
            mCurrentIndex++;
        } else {
            mCurrentIndex = 0;
        }

        loadPoint(mCurrentIndex);
    }

    /**
     * Nothing happens for a null or empty scenario; otherwise the scenario's result comes back to
     * onActivityResult under REQ_SCENARIO.
     */
    private void launchScenario(String scenario) {
        if (Strings.isNullOrEmpty(scenario)) {
            return;
        }

        Intent intent = ScenarioActivity.getLaunchIntent(this, scenario);
        startActivityForResult(intent, REQ_SCENARIO);
    }

    private void updateScore() {
        mScore.setText(
                getString(R.string.photo_hunt_score_template,
                        mCurrentTrack != null ? mCurrentTrack.score : 0
                )
        );
    }

    /**
     * Shows validated versus total points; a track without points shows a total of 0.
     */
    private void updatePointCounter() {
        int pointCount = 0;
        if (mCurrentTrack.points != null) {
            pointCount = mCurrentTrack.points.size();
        }
        mLocations.setText(
                getString(R.string.photo_hunt_counter_template,
                        mPointCounter, pointCount
                )
        );
    }

    /**
     * Validates the current point according to its rule: no rule or an unknown type validates at
     * once, location compares distance, and qrcode opens the scanner. Points already validated are
     * ignored.
     */
    private void checkPoint() {
        if (mCurrentPoint == null || mCurrentPoint.validated) {
            return;
        }

        if (mCurrentPoint.validation == null) {
            validatePoint(mCurrentPoint);
        } else if ("location".equals(mCurrentPoint.validation.type)) {
            // Without a fix the distance is Double.MAX_VALUE, so the check fails unless test mode
            // is on; with a 25 m limit, a player 18 m away passes.
            double distanceTo = mCurrentLocation != null ? mCurrentLocation.distanceTo(mCurrentPoint.location) : Double.MAX_VALUE;
            if (distanceTo <= mCurrentPoint.validation.distance || PrefUtils.isTestModeEnabled(this)) {
                validatePoint(mCurrentPoint);
            } else {
                // Wrong location: the message replaces any pending hide, stays for
                // MESSAGE_RESET_DELAY, and the phone vibrates and buzzes.
                mHandler.removeCallbacks(mResetMessage);
                tvMessage.setText(R.string.photo_hunt_wrong_location);
                mMessageCard.setVisibility(View.VISIBLE);
                mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
                VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_BAD);
                mSoundPlayer.play(R.raw.buzzer, 1.0f);
            }
        } else if ("qrcode".equals(mCurrentPoint.validation.type)) {
            // The scanner gets the single expected code; onActivityResult checks the returned code
            // against the point again before validating.
            ArrayList<String> legalCodes = new ArrayList<>();
            legalCodes.add(mCurrentPoint.validation.code);

            Intent qrCodeIntent = QRCodeActivity.getLaunchIntent(this, legalCodes);

            startActivityForResult(qrCodeIntent, REQ_QRCODE);
        } else {
            validatePoint(mCurrentPoint);
        }
    }

    /**
     * Navigation buttons show only when the track allows navigation and more than one unfound
     * point remains.
     */
    private void updatePreviousNextButtons() {
        if (!mCurrentTrack.allowNavigation) {
            mFabPrevious.hide();
            mFabNext.hide();
            return;
        }

        if (mPoints == null || mPoints.size() <= 1) {
            mFabPrevious.hide();
            mFabNext.hide();
        } else {
            mFabPrevious.show();
            mFabNext.show();
        }
    }

    /**
     * Scores the point, saves the track, drops the point from mPoints and moves on to the next
     * point, to a scenario or to the end of the track.
     */
    private void validatePoint(PhotoHuntPoint pointToValidate) {
        if (pointToValidate.validated) {
            return;
        }

        mHandler.removeCallbacks(mResetMessage);
        mHandler.post(mResetMessage);

        // The point in mPoints is the same object as in mCurrentTrack.points, so this flag is
        // saved by updateTrack below.
        pointToValidate.validated = true;
        int points = 0;
        int maxPoints = 0;
        points += pointToValidate.points;
        maxPoints += pointToValidate.points;
        // With points 10 and bonus 5: guidance enabled and unused scores 15 of 15, enabled and
        // used scores 10 of 15, and not enabled scores 10 of 10.
        if (pointToValidate.guidanceEnabled) {
            maxPoints += pointToValidate.bonus;
        }
        if (pointToValidate.guidanceEnabled && !pointToValidate.guidanceUsed) {
            // Bonus only when guidance was available but not used
            points += pointToValidate.bonus;
        }
        mCurrentTrack.score += points;
        mPointCounter++;
        updateScore();
        updatePointCounter();

        String scenario = null;
        if (pointToValidate.validation != null) {
            if (pointToValidate.validation.scenario != null) {
                scenario = pointToValidate.validation.scenario;
            }
        }

        DataProvider.updateTrack(mCurrentTrack);

        mPoints.remove(mCurrentIndex);
        // The decrement lets loadNextPoint land on the point that followed the removed one: from
        // [A,B,C] at index 1, removing B leaves [A,C] at index 0, and next moves to 1, which is C.
        mCurrentIndex--;

        showScore(points, maxPoints);

        // With a scenario, the next point is loaded first, and the timer pauses only when the
        // scenario opens; if no points remain, onActivityResult ends the track when the scenario
        // returns.
        if (scenario != null) {
            if (mPoints.size() > 0) {
                updatePreviousNextButtons();
                loadNextPoint();
            }

            final String scene = scenario;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseTimer();
                    launchScenario(scene);
                }
            }, SCORE_DELAY);
        } else {
            if (mPoints.size() > 0) {
                updatePreviousNextButtons();
                loadNextPoint();
            } else {
                // The last point without a scenario ends the track after SCORE_DELAY, so the score
                // appears before the activity finishes.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endTrack();
                    }
                }, SCORE_DELAY);
            }
        }
    }

    /**
     * Posted to the score view so it runs on the UI thread after pending layout; a zero score
     * plays the buzzer instead of the ring.
     */
    private void showScore(final int score, final int maxScore) {
        mBigScore.post(new Runnable() {
            @Override
            public void run() {
                int soundResId = score > 0 ? R.raw.score_ring : R.raw.buzzer;
                mSoundPlayer.play(soundResId, 1.0f);

                mScoreAnimator.start(
                        getString(R.string.module_score_complete_template, score, maxScore)
                );
            }
        });
    }

    /**
     * Shows the arrow directly when it is already unlocked or when the point has no bonus to lose;
     * otherwise asks for confirmation, and fab_confirm then unlocks it.
     */
    private void unlockGuidance() {
        if (mCurrentPoint == null) {
            return;
        }

        if (mCurrentPoint.guidanceUsed || mCurrentPoint.bonus == 0) {
            hideGuidanceConfirmation();
            showGuidance();
        } else {
            hideGuidance();
            showGuidanceConfirmation();
        }
    }

    /**
     * Marks guidance as used, which forfeits the bonus in validatePoint, and saves the track so
     * the choice survives a restart.
     */
    private void showGuidance() {
        mCurrentPoint.guidanceUsed = true;
        mGuidance.setVisibility(View.VISIBLE);
        mFabGuidance.hide();
        DataProvider.updateTrack(mCurrentTrack);
    }

    private void hideGuidance() {
        mFabGuidance.show();
        mGuidance.setVisibility(View.GONE);
    }

    private void showGuidanceConfirmation() {
        mGuidanceConfirmation.setVisibility(View.VISIBLE);
    }

    private void hideGuidanceConfirmation() {
        mGuidanceConfirmation.setVisibility(View.GONE);
    }

    /**
     * Aims the arrow at the current point, or marks the player as too close so the spin loop takes
     * over. It does nothing without a location, a target or reliable compass accuracy.
     */
    private void updateGuidance() {
        if (mCurrentLocation == null || mCurrentPoint == null || mCurrentPoint.location == null) {
            return;
        }

        if (mCompassAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            return;
        }

        Location location = mCurrentPoint.location;

        double distanceToTarget = mCurrentLocation.distanceTo(location);
        mTooClose = distanceToTarget <= TOO_CLOSE_DISTANCE;

        if (mTooClose) {
            return;
        }

        float bearing = mCurrentLocation.bearingTo(location);

        // The rotation is relative to where the device faces: a bearing of 90 degrees with a
        // heading of 30 turns the arrow to 60.
        mGuidance.setRotation(bearing - mCurrentHeading);
    }

    /**
     * Resumes the countdown by shifting the start time forward by the time spent paused; with
     * start 1000, a pause at 5000 and a resume at 8000, start becomes 4000, so elapsed time is
     * 4000 ms both at the pause and now.
     */
    private void startTimer() {
        long now = System.currentTimeMillis();

        if (mCurrentTrack != null) {
            if (mCurrentTrack.startTime <= 0) {
                mCurrentTrack.startTime = System.currentTimeMillis();
                DataProvider.updateTrack(mCurrentTrack);
            }

            if (mCurrentTrack.pauseTime > 0) {
                mCurrentTrack.startTime += now - mCurrentTrack.pauseTime;
                mCurrentTrack.pauseTime = 0;
                DataProvider.updateTrack(mCurrentTrack);
            }
        }

        mPaused = false;
    }

    /**
     * The pause time is saved so startTimer can later shift the start time; mUpdateTime skips its
     * ticks until then.
     */
    private void pauseTimer() {
        if (mCurrentTrack != null) {
            mCurrentTrack.pauseTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        mPaused = true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_guidance) {
            unlockGuidance();
        } else if (v.getId() == R.id.fab_found) {
            // The first tap on the found button stops its attention animation for good.
            if (mFabFoundAnimator != null) {
                mFabFoundAnimator.release();
            }
            checkPoint();
        } else if (v.getId() == R.id.fab_previous) {
            loadPreviousPoint();
        } else if (v.getId() == R.id.fab_next) {
            loadNextPoint();
        } else if (v.getId() == R.id.fab_confirm) {
            hideGuidanceConfirmation();
            showGuidance();
        } else if (v.getId() == R.id.fab_cancel) {
            hideGuidanceConfirmation();
        }
    }

    /**
     * Every returning child activity restarts the timer; when no pause is pending, startTimer only
     * clears mPaused.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();
        startTimer();

        if (requestCode == REQ_QRCODE && resultCode == RESULT_OK) {
            // A scan result without a code is ignored, and the point stays unfound.
            if (data == null || !data.hasExtra("result_code")) {
                return;
            }

            String code = data.getStringExtra("result_code");

            if (mCurrentPoint != null && mCurrentPoint.validation != null && mCurrentPoint.validation.code != null) {
                if (mCurrentPoint.validation.code.equals(code)) {
                    validatePoint(mCurrentPoint);
                }
            }
        } else if (requestCode == REQ_SCENARIO) {
            // A scenario that followed the last point ends the track here, because validatePoint
            // did not schedule endTrack in that case.
            if (mPoints.size() == 0) {
                endTrack();
            }
        } else if (requestCode == REQ_LOCK && resultCode == RESULT_OK) {
            // A correct PIN in kiosk mode ends the experience and returns to the experience list.
            DataProvider.markShouldContinue(false);
            ExperiencesActivity.launch(this, false);
            finish();
        }
    }

    /**
     * Ends the track once: it stops every handler task, reports and adds the score to the overall
     * total, saves the track, launches the track's closing scenario, and finishes.
     */
    private void endTrack() {
        mHandler.removeCallbacksAndMessages(null);
        if (mValidated) {
            return;
        }
        mValidated = true;
        // Maximum over all track points, found or not: points of 10 with a bonus of 5 and guidance
        // enabled, plus 20 without guidance, give 35.
        int maxScore = 0;
        if (mCurrentTrack.points != null) {
            for (PhotoHuntPoint point : mCurrentTrack.points) {
                maxScore += point.points;
                if (point.guidanceEnabled) {
                    maxScore += point.bonus;
                }
            }
        }

        SessionProvider.reportTrackScoreEvent(mCurrentTrack._id, mCurrentTrack.score, maxScore);

        DataProvider.addToScore(mCurrentTrack.score, maxScore);
        DataProvider.updateTrack(mCurrentTrack);

        launchScenario(mCurrentTrack.scenario);

        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Clearing the handler here keeps delayed scenario or end-of-track tasks from firing after the
     * activity is closing.
     */
    @Override
    public void finish() {
        mHandler.removeCallbacksAndMessages(null);

        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the track cannot be left without going through the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Confirms leaving the experience; in lock task mode the PIN screen must succeed first, and
     * its result is handled under REQ_LOCK in onActivityResult.
     */
    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (AdminUtils.isLockTaskModeEnabled(PhotoHuntTrackActivity.this)) {
                            Intent intent = PinCodeActivity.getLaunchIntent(PhotoHuntTrackActivity.this, Config.getInstance().getKioskPin());
                            startActivityForResult(intent, REQ_LOCK);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(PhotoHuntTrackActivity.this, false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "User dismissed exit warning dialog");
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Themed after show(), since an AlertDialog's buttons are created only when the dialog is
        // shown.
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
