/*
 * Shows a live summary card for the current fitness session and keeps it refreshed from Google Fit
 * history data. onCreate themes the screen, draws the card once from the session returned by
 * DataProvider and asks for location permission if it is missing. Once permission is held, a
 * Google API client is built and auto-managed; its connection callbacks set mFitConnected, which
 * gates reads. The mUpdateSessionData runnable calls updateData every ten seconds while the
 * activity is resumed. Each successful read overwrites the metric fields and redraws the card
 * through updateInfo.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.FitnessService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.TimeUtils;

public class FitnessSessionActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "FitnessSessionActivity";
    /**
     * Request codes only need to differ from each other so that onRequestPermissionsResult and
     * onActivityResult can tell their callbacks apart.
     */
    private static final int PERMISSIONS_LOCATION_REQUEST_CODE = 1111;
    private static final int FIT_OAUTH_REQUEST_CODE = 2222;

    private CardView mCard;
    private ViewGroup mContainer;
    private TextView mNameTextView;
    private TextView mTimeTextView;
    private ViewGroup mInfoContainer;
    /**
     * Main-thread handler that runs the periodic refresh loop; it is created in onCreate before
     * any post.
     */
    private Handler mHandler;

    private GoogleApiClient mGoogleFitClient;
    /**
     * Set true only in onConnected and false on connection failure; updateData issues no read
     * while it is false.
     */
    private boolean mFitConnected = false;
    /**
     * Guards against launching a second OAuth resolution while one is already showing; cleared
     * when the resolution result or a connection arrives.
     */
    private boolean mFitAuthInProgress = false;
    /**
     * Failure kept for a later retry: onActivityResult re-launches its resolution when the OAuth
     * screen returns without RESULT_OK.
     */
    private ConnectionResult mFitConnectionResult = null;

    private Session mSession;
    private Date mStartTime = null;
    /**
     * Metric fields start at zero, so the card shows zeros until the first successful history read
     * replaces them.
     */
    private long mDuration  = 0;
    private float mAvgSpeed = 0;
    private float mDistance = 0;
    private float mCalories = 0;
    private int   mSteps    = 0;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, FitnessSessionActivity.class);
    }

    public static void launch(Activity activity) {
        activity.startActivity(getLaunchIntent(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_session);
        mHandler            = new Handler();
        mCard               = findViewById(R.id.card);
        mContainer          = findViewById(R.id.container);
        mNameTextView       = findViewById(R.id.session_name);
        mTimeTextView       = findViewById(R.id.session_time);
        mInfoContainer      = findViewById(R.id.info_container);

        // Theme colours and assets are loaded only once per process: the init step is skipped when
        // both flags are already set, and skipped entirely when no experience or theme exists.
        Experience xp = DataProvider.getCurrentExperience();
        if(xp != null && xp.theme != null) {
            if(!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(xp.theme.colors);
                Theme.getInstance().loadRes(xp.theme.assets);
            }
        }

        // Draws the card right away from session times alone, before Fit is connected, so duration
        // is visible immediately.
        mSession = DataProvider.getFitnessSession();
        updateInfo();

        // Only fine location is checked here, but both fine and coarse are requested; the result
        // arrives in onRequestPermissionsResult.
        if (!checkPermissions()) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps exactly one refresh loop alive even if onResume runs
        // repeatedly.
        mHandler.removeCallbacks(mUpdateSessionData);
        mHandler.post(mUpdateSessionData);
        // Without permission the client is built later from onRequestPermissionsResult instead;
        // buildGoogleApiClient ignores repeat calls.
        if (checkPermissions())
            buildGoogleApiClient();
    }

    @Override
    protected void onPause() {
        // Stops the ten-second loop while hidden; onResume restarts it.
        mHandler.removeCallbacks(mUpdateSessionData);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Passing null clears every pending runnable and message, so no refresh runs after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }


    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        }, PERMISSIONS_LOCATION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch(requestCode) {
            case PERMISSIONS_LOCATION_REQUEST_CODE:
                // Each permission is handled on its own, so a denial plus a grant can both show a
                // snackbar and build the client; repeated builds are harmless because of the null
                // check in buildGoogleApiClient.
                for(int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    // When a rationale may still be shown the user can be asked again; otherwise
                    // "never ask again" is set and only the settings screen can grant it.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // Permission denied.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                permission)) {
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                            // Show a snackbar with a button to the App Settings screen.
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        buildGoogleApiClient();
                    }
                }
        }
    }

    /**
     * Snackbar stays until dismissed and offers a shortcut to the app details settings page; it is
     * skipped if the layout has no container.
     */
    private void showLinkToSettingsSnackbar () {
        if(mContainer == null)
            return;

        Snackbar.make(mContainer,
                R.string.permission_location_denied_explanation,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                "games.explor.android.spincourt", null);
                        intent.setData(uri);
                        // NEW_TASK opens the settings screen in its own task rather than on top of
                        // this activity's stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Indefinite snackbar whose OK action re-issues the same permission request with the same
     * request code, so the answer loops back into onRequestPermissionsResult.
     */
    private void showRequestPermissionsSnackbar() {
        if(mContainer == null)
            return;

        Snackbar.make(mContainer,
                R.string.permission_location_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(FitnessSessionActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSIONS_LOCATION_REQUEST_CODE);
                    }
                })
                .show();
    }

    /**
     * Creates the client only once; enableAutoManage ties connect and disconnect to this
     * activity's lifecycle and routes failures to onConnectionFailed, while addConnectionCallbacks
     * routes onConnected and onConnectionSuspended here.
     */
    private void buildGoogleApiClient() {
        if (mGoogleFitClient == null) {
            mGoogleFitClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .build();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Google Fit client connected.");
        mFitConnected       = true;
        mFitAuthInProgress  = false;
        // Triggers an immediate read now that the client can be used, instead of waiting up to ten
        // seconds for the next tick.
        mHandler.removeCallbacks(mUpdateSessionData);
        mHandler.post(mUpdateSessionData);
    }

    /**
     * Only logs the cause; mFitConnected is left unchanged and any other cause code is ignored.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
            Log.i(TAG, "Google Fit connection lost.  Reason: Network Lost.");
        } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
            Log.i(TAG, "Google Fit connection lost.  Reason: Service Disconnected");
        }
    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        mFitConnected = false;
        Log.d(TAG, "Fit connection failed - opening connect screen.");

            // Without a resolution nothing can be started, so the Play services error dialog is
            // the only feedback; a null dialog means nothing is shown.
            if(!connectionResult.hasResolution()) {
                // show the localized error dialog.
                Dialog dlg = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0);
                if (dlg != null) dlg.show();
                return;
            }
            // Skips all handling while an OAuth resolution is already on screen, so repeated
            // failures do not stack consent screens.
            if (!mFitAuthInProgress) {
                mFitConnected = false;
                // 5000: Google Fit OAuth consent needed
                if(connectionResult.getErrorCode() == 5000) {
                    try {
                        Log.d(TAG, "Google Fit connection failed with OAuth failure. Trying to ask for consent (again)");
                        connectionResult.startResolutionForResult(this, FIT_OAUTH_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "Error while starting resolution activity", e);
                    }
                } else {
                    Log.i(TAG, "Google Fit Attempting to resolve failed connection");
                    // Other resolvable failures are only stored here; they are launched later from
                    // onActivityResult after an OAuth attempt returns without RESULT_OK.
                    mFitConnectionResult = connectionResult;
                }
            }

    }

    /**
     * Handles the return from the Fit consent screen, identified by FIT_OAUTH_REQUEST_CODE; other
     * request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        if (requestCode == FIT_OAUTH_REQUEST_CODE) {
            // Cleared before branching so a new resolution can start below or from
            // onConnectionFailed.
            mFitAuthInProgress = false;
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Fit auth completed.  Asking for reconnect.");

                // On consent the reconnect is delegated to FitnessService rather than done on
                // mGoogleFitClient directly.
                FitnessService.requestConnection(this);

            } else if (mFitConnectionResult != null) {
                // When consent was not given, the stored failure is resolved again; the flag is
                // set first so onConnectionFailed does not launch a parallel one.
                try {
                    mFitAuthInProgress = true;
                    mFitConnectionResult.startResolutionForResult(this,
                            FIT_OAUTH_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Error while starting resolution activity", e);
                }
            }
        }
    }

    /**
     * Converts milliseconds to hours, minutes and seconds for the template; for example 3,725,000
     * ms gives 3725 s, that is 1 h, 2 min and 5 s.
     */
    private String formatTime(long duration) {
        int seconds = (int) duration / 1000;

        int hours   = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs    = seconds % 60;

        return getString(R.string.fit_session_duration_template, hours, minutes, secs);
    }

    /**
     * Rebuilds the whole card from mSession and the metric fields, so it is called both at
     * start-up and after each successful read.
     */
    private void updateInfo() {
        long start  = 0;
        long end    = 0;

        if(mSession != null) {
            start = mSession.getStartTime(TimeUnit.MILLISECONDS);
            mStartTime = new Date(start);
            end = mSession.getEndTime(TimeUnit.MILLISECONDS);
            mNameTextView.setText(mSession.getName());
            mTimeTextView.setText(TimeUtils.formatShortDateTime(this, mStartTime));
        }

        // A missing start or end time (zero or negative) is replaced by the current time, so an
        // open session shows elapsed time up to now and a missing session shows zero.
        if(start <= 0)
            start = Calendar.getInstance().getTimeInMillis();

        if(end <= 0)
            end = Calendar.getInstance().getTimeInMillis();

        // Example: a session that started 90 s ago with no end time yields a duration of 90,000
        // ms.
        mDuration = end - start;

        Resources resources = getResources();
        LayoutInflater inflater = getLayoutInflater();
        // Rows are removed first because this method is called repeatedly; without it each refresh
        // would append five more rows.
        mInfoContainer.removeAllViews();

        // Theme colours are re-applied on every redraw, and each row icon below is tinted the same
        // way.
        Theme.getInstance().apply(mCard);

        View item;
        ImageView icon;
        TextView title;
        TextView content;

        // Every row inflates the same layout and fills icon, title and value through the platform
        // ids icon, text1 and text2; inflating with attach false and then addView keeps the layout
        // params of the parent.
        item        = inflater.inflate(R.layout.session_info_item, mInfoContainer, false);
        icon        = item.findViewById(android.R.id.icon);
        title       = item.findViewById(android.R.id.text1);
        content     = item.findViewById(android.R.id.text2);

        Theme.getInstance().applyTint(icon);
        icon.setImageResource(R.drawable.ic_duration);
        title.setText(R.string.fit_session_duration);
        content.setText(formatTime(mDuration));
        mInfoContainer.addView(item);


        item        = inflater.inflate(R.layout.session_info_item, mInfoContainer, false);
        icon        = item.findViewById(android.R.id.icon);
        title       = item.findViewById(android.R.id.text1);
        content     = item.findViewById(android.R.id.text2);

        Theme.getInstance().applyTint(icon);
        icon.setImageResource(R.drawable.ic_length);
        title.setText(R.string.fit_session_distance);
        // Distance is held in metres and shown in kilometres, for example 4200 m becomes 4.2.
        content.setText(resources.getString(R.string.distance_template_kilometers, mDistance / 1000));
        mInfoContainer.addView(item);


        item        = inflater.inflate(R.layout.session_info_item, mInfoContainer, false);
        icon        = item.findViewById(android.R.id.icon);
        title       = item.findViewById(android.R.id.text1);
        content     = item.findViewById(android.R.id.text2);

        Theme.getInstance().applyTint(icon);
        icon.setImageResource(R.drawable.ic_calories);
        title.setText(R.string.fit_session_calories);
        // Calories are truncated, not rounded, so 152.9 shows as 152.
        content.setText(resources.getString(R.string.calories_template_cal, (int) mCalories));
        mInfoContainer.addView(item);

        item        = inflater.inflate(R.layout.session_info_item, mInfoContainer, false);
        icon        = item.findViewById(android.R.id.icon);
        title       = item.findViewById(android.R.id.text1);
        content     = item.findViewById(android.R.id.text2);

        Theme.getInstance().applyTint(icon);
        icon.setImageResource(R.drawable.ic_avg_speed);
        title.setText(R.string.fit_session_avg_speed);
        // Speed is held in metres per second; multiplying by 3.6 gives km/h, for example 2.5 m/s
        // becomes 9.0.
        content.setText(resources.getString(R.string.speed_template_kilometers_hour, mAvgSpeed * 3.6));
        mInfoContainer.addView(item);

        item        = inflater.inflate(R.layout.session_info_item, mInfoContainer, false);
        icon        = item.findViewById(android.R.id.icon);
        title       = item.findViewById(android.R.id.text1);
        content     = item.findViewById(android.R.id.text2);

        Theme.getInstance().applyTint(icon);
        icon.setImageResource(R.drawable.ic_steps);
        title.setText(R.string.fit_session_steps);
        content.setText(String.valueOf(mSteps));
        mInfoContainer.addView(item);
    }

    /**
     * Re-reads the session each tick so a session that started or ended elsewhere is picked up;
     * reads happen only with a session, a built client and a live connection.
     */
    private void updateData() {
        mSession = DataProvider.getFitnessSession();
        if ((mSession != null) && (mGoogleFitClient != null) && mFitConnected) {
            // Read aggregated fit data over the session's time range
            long start = mSession.getStartTime(TimeUnit.MILLISECONDS);

            // Same fallback as updateInfo: an unset start or end becomes now, so the query covers
            // the session up to the current moment.
            if (start <= 0) start = Calendar.getInstance().getTimeInMillis();

            long end = mSession.getEndTime(TimeUnit.MILLISECONDS);

            if (end <= 0) end = Calendar.getInstance().getTimeInMillis();

            // Four aggregates are requested in one query, bucketed per day across the session
            // range.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                    .aggregate(DataType.TYPE_SPEED, DataType.AGGREGATE_SPEED_SUMMARY)
                    .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                    .build();

            // The callback runs when the read completes or the Config timeout, in seconds,
            // expires; the card is not touched on failure.
            Fitness.HistoryApi.readData(mGoogleFitClient, readRequest).setResultCallback(new ResultCallback<DataReadResult>() {
                @Override
                public void onResult(@NonNull DataReadResult result) {
                    if (!result.getStatus().isSuccess()) {
                        Log.w(TAG, "Failed to read fit data : " + result.getStatus().getStatusMessage());
                    } else {
                        Log.i(TAG, "Successfully read fit data");
                        // Values are assigned rather than summed, so after the loops each field
                        // holds the last data point seen across all buckets.
                        for (Bucket b : result.getBuckets()) {
                            DataSet ds = b.getDataSet(DataType.AGGREGATE_CALORIES_EXPENDED);
                            if (ds != null && ds.getDataPoints() != null) {
                                for (DataPoint p : ds.getDataPoints()) {
                                    mCalories = p.getValue(Field.FIELD_CALORIES).asFloat();
                                }
                            }

                            ds = b.getDataSet(DataType.AGGREGATE_SPEED_SUMMARY);
                            if (ds != null && ds.getDataPoints() != null) {
                                for (DataPoint p : ds.getDataPoints()) {
                                    mAvgSpeed = p.getValue(Field.FIELD_AVERAGE).asFloat();
                                }
                            }

                            ds = b.getDataSet(DataType.AGGREGATE_DISTANCE_DELTA);
                            if (ds != null && ds.getDataPoints() != null) {
                                for (DataPoint p : ds.getDataPoints()) {
                                    mDistance = p.getValue(Field.FIELD_DISTANCE).asFloat();
                                }
                            }

                            ds = b.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA);
                            if (ds != null && ds.getDataPoints() != null) {
                                for (DataPoint p : ds.getDataPoints()) {
                                    mSteps = p.getValue(Field.FIELD_STEPS).asInt();
                                }
                            }
                        }
                        // The card is redrawn only after a successful read, with the new metric
                        // values.
                        updateInfo();
                    }
                }
            }, Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
        }
    }

    /**
     * Self-rescheduling refresh: each run reads data and queues the next run ten seconds (10,000
     * ms) later until onPause or onDestroy removes it.
     */
    private Runnable mUpdateSessionData = new Runnable() {
        @Override
        public void run() {
            updateData();
            mHandler.postDelayed(this, 10000);
        }
    };
}
