/*
 * Shows a compass whose needle points from the device's current position toward one map point,
 * with a distance message and compass-calibration hints, and lets the player open the point's clue
 * or start its check. Location fixes arrive through a callback, are shifted by an optional offset
 * from DataProvider, reported to SessionProvider and then turned into needle rotation and text by
 * updateGuidance, which compass heading changes also trigger. A self-reposting handler task spins
 * the needle whenever there is no fix, the point is too close or the compass is unreliable.
 * Compass listening, the spin task and location updates start in onResume and stop in onPause,
 * onDestroyView and onDetach.
 */
package net.melvirix.android.jade.ui.fragments.check;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.check.CheckTypes;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.ui.fragments.CompassCalibrationFragment;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.location.core.CompassEngine;
import net.melvirix.android.location.core.CompassListener;
import net.melvirix.android.location.core.FusedBeaconLocationEngineImpl;
import net.melvirix.android.location.core.GameComponentCompassEngine;
import net.melvirix.android.location.core.LocationEngine;
import net.melvirix.android.location.core.LocationEngineCallback;
import net.melvirix.android.location.core.LocationEngineProxy;
import net.melvirix.android.location.core.LocationEngineRequest;
import net.melvirix.android.location.core.LocationEngineResult;

public class PointCheckFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PointCheckFragment";
    public static final String STATE_POINT = "point";
    /**
     * Taken from saved state if present, otherwise from the arguments set by newInstance; stays
     * null if neither holds it.
     */
    private String mPointId;
    private MapPoint mPoint;

    private ViewGroup mContainer;
    private ImageView mNeedle;

    /**
     * Set by updateGuidance and read by the spin task, so a target within range makes the needle
     * spin instead of pointing.
     */
    private boolean mTooClose = false;
    private boolean mUnreliable = false;

    /**
     * Distances in metres, as returned by Location.distanceTo: at or below the first the point
     * counts as reached, at or above the second the far message is shown.
     */
    private static final float TOO_CLOSE_DISTANCE = 15.0f;
    private static final float TOO_FAR_DISTANCE = 10000f;

    private Handler mHandler;
    private LocationEngine mLocationEngine;
    /**
     * Raw fix from the engine; mCurrentLocation is the offset copy that guidance and the session
     * use.
     */
    private Location mBaseLocation = null;
    private Location mCurrentLocation = null;
    /**
     * Limits the automatic permission prompt in onResume to once per fragment instance.
     */
    private boolean mPermissionsRequested;
    /**
     * Latitude and longitude offset added to every raw fix; null means fixes are used unchanged.
     */
    private Location mLocationProxy = null;
    private LocationChangeCallback mLocationChangeCallback;
    private CompassEngine mCompassEngine;
    /**
     * Starts at 3, so the compass counts as accurate until the engine reports an accuracy.
     */
    private int mCompassAccuracy = 3;
    private float mSpinValue;

    private CardView mMessageCard;
    private TextView mMessage;
    /**
     * Milliseconds a low-accuracy reading keeps the warning state active after it was last seen.
     */
    private static final int INACCURATE_WARNING_DELAY = 1000;
    private long mLastUnreliableTime;
    private long mLastInaccurateTime;

    private CompassCalibrationFragment mCompassCalibrationFragment;

    private float mCurrentHeading;

    public static PointCheckFragment newInstance(String pointId) {
        PointCheckFragment fragment = new PointCheckFragment();
        Bundle args = new Bundle();
        args.putString(STATE_POINT, pointId);
        fragment.setArguments(args);
        return fragment;
    }

    public PointCheckFragment() {
        // Required empty public constructor
    }

    private static final int REQ_PERMISSIONS_LOCATION = 1111;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments, so a recreated fragment keeps the point it was showing.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_POINT)) {
                mPointId = savedInstanceState.getString(STATE_POINT);
            }
        } else {
            if (getArguments() != null && getArguments().containsKey(STATE_POINT))
                mPointId = getArguments().getString(STATE_POINT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_point_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built here rather than in onCreate because the engines and views they feed belong to
        // this view's lifetime.
        mHandler = new Handler();
        mLocationEngine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(getContext().getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without either system service no compass engine exists; every later use null-checks it.
        if (windowManager != null && sensorManager != null) {
            mCompassEngine = new GameComponentCompassEngine(windowManager, sensorManager);
        }

        mContainer = (ViewGroup) view.findViewById(R.id.container);

        mNeedle = (ImageView) view.findViewById(R.id.needle);

        mMessageCard = (CardView) view.findViewById(R.id.message_card);
        mMessage = (TextView) view.findViewById(R.id.message);

        view.findViewById(R.id.btn_clues).setOnClickListener(this);
        view.findViewById(R.id.btn_found).setOnClickListener(this);

        // Loaded here and again in onResume and onActivityResult so the point reflects data
        // changed while the fragment was away.
        loadPoint();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes remote settings before startLocationUpdates reads its intervals from Config.
        Config.getInstance().fetch();

        loadPoint();

        // Read on every resume so a changed offset applies to the next fix.
        mLocationProxy = DataProvider.getLocationProxy();

        // Looked up each resume and cleared in onPause, which is why updateGuidance null-checks
        // it.
        mCompassCalibrationFragment = (CompassCalibrationFragment) getChildFragmentManager().findFragmentById(R.id.compass_calibration_fragment);

        if (mCompassEngine != null) {
            mCompassEngine.addCompassListener(mCompassListener);
        }

        // onPause removes all handler callbacks, so each resume posts exactly one spin loop.
        mHandler.post(mCompassSpinThread);

        // start location updates
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!mPermissionsRequested) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    private void applyTheme() {
        Theme.getInstance().apply(mMessageCard);
        Theme.getInstance().applyForCardviewText(mMessage);

        Theme.loadPictureResource(getContext(), Theme.getInstance().resPointCheckBackground, (ImageView) getView().findViewById(R.id.background));
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassBackground, (ImageView) getView().findViewById(R.id.compass_background));
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassNeedle, mNeedle);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resCompassCover, (ImageView) getView().findViewById(R.id.compass_cover));
        Theme.loadPictureStates(getContext(), Theme.getInstance().resPointCheckCluesNormal, Theme.getInstance().resPointCheckCluesPressed, (ImageView) getView().findViewById(R.id.btn_clues));
        Theme.loadPictureStates(getContext(), Theme.getInstance().resPointCheckFoundNormal, Theme.getInstance().resPointCheckFoundPressed, (ImageView) getView().findViewById(R.id.btn_found));
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mCompassEngine != null) {
            mCompassEngine.removeCompassListener(mCompassListener);
        }
        // The teardown here is repeated in onDestroyView and onDetach; each step null-checks or
        // only removes, so running it several times stacks no work.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        mCompassCalibrationFragment = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPointId != null)
            outState.putString(STATE_POINT, mPointId);
    }

    @Override
    public void onDetach() {
        if (mCompassEngine != null) {
            mCompassEngine.removeCompassListener(mCompassListener);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        mCompassCalibrationFragment = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (mCompassEngine != null) {
            mCompassEngine.removeCompassListener(mCompassListener);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        mCompassCalibrationFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_clues) {
            if (mPoint != null) launchScenario(mPoint.check.getClue());
        } else if (view.getId() == R.id.btn_found) {
            if (mPoint != null) startCheck();
        }
    }

    private void loadPoint() {
        // The cast assumes the provider returns a MapPoint for this id; a null result makes the
        // buttons and guidance do nothing.
        mPoint = (MapPoint) DataProvider.getPoint(mPointId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQ_PERMISSIONS_LOCATION) {
            // Each permission in the result is handled on its own, so startLocationUpdates runs
            // once for every granted entry and a snackbar is shown for each denied one.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // -1 is the platform's denied result.
                if (grantResults[i] == -1) {
                    // True means the user denied without choosing never ask again, so asking again
                    // can still show the system dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                        // Permission denied without "NEVER ASK AGAIN".
                        // Show a snackbar with a button to allow (#showRequestPermissionsSnackbar).
                        Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                        showRequestPermissionsSnackbar();
                    } else {
                        // Permission denied with "NEVER ASK AGAIN".
                        // Show a snackbar with a button linking to app settings (#showLinkToSettingsSnackbar)
                        Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                        showLinkToSettingsSnackbar();
                    }
                } else {
                    Log.i(TAG, "Permission granted, building GoogleApiClient");
                    startLocationUpdates();
                }
            }
        }
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(getActivity());
    }

    private void requestPermissions() {
        mPermissionsRequested = true;
        // Both fine and coarse location are asked for, while checkPermissions only tests fine
        // location.
        requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    private void showLinkToSettingsSnackbar() {
        // The snackbar needs a view to attach to; before onViewCreated there is none, so nothing
        // is shown.
        if (mContainer == null) return;
        Snackbar.make(mContainer, R.string.permission_location_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "games.explor.android.spincourt", null);
                        intent.setData(uri);
                        // Needed because the settings screen is started as a separate task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) return;
        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls the framework request directly, so mPermissionsRequested is not
                        // changed by this path.
                        PointCheckFragment.this.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    private CompassListener mCompassListener = new CompassListener() {
        @Override
        public void onCompassChanged(float heading) {
            // Each new heading recomputes guidance at once, so the needle follows turning even
            // without a new fix.
            mCurrentHeading = heading;

            updateGuidance();
        }

        @Override
        public void onCompassAccuracyChange(int accuracy) {
            // Only stored; it takes effect on the next heading or location update.
            mCompassAccuracy = accuracy;
        }
    };

    /* Spins the needle in place by 15 degrees every 27ms while there is no location yet,
     * the point is too close or the compass is unreliable.
     */
    private Runnable mCompassSpinThread = new Runnable() {
        @Override
        public void run() {
            // The spin also stops once the view is gone, because mNeedle is then null and the loop
            // is removed with all callbacks.
            if (((mCurrentLocation == null) || mTooClose || mUnreliable) && mNeedle != null) {
                // The modulo keeps the angle in 0 to 360, for example 350 plus 15 gives 365 and
                // becomes 5.
                mSpinValue = (mSpinValue + 15f) % 360f;
                mNeedle.setRotation(mSpinValue);
            }

            // Reposted unconditionally, so the loop runs until the handler's callbacks are
            // removed.
            mHandler.postDelayed(this, 27);
        }
    };



    public void onLocationChanged(Location location) {
        // Battery is reported on every delivery, even when the location is null.
        SessionProvider.reportBatteryLevel(getContext());

        if (location == null) return;

        mBaseLocation = location;

        if (mLocationProxy != null) {
            // Copying keeps the fix's other fields; only latitude and longitude are shifted, for
            // example latitude 48.0 with offset 0.001 becomes 48.001.
            mCurrentLocation = new Location(mBaseLocation);
            mCurrentLocation.setProvider("proxy");
            mCurrentLocation.setLatitude(mBaseLocation.getLatitude()+mLocationProxy.getLatitude());
            mCurrentLocation.setLongitude(mBaseLocation.getLongitude()+mLocationProxy.getLongitude());
        } else {
            mCurrentLocation = new Location(mBaseLocation);
        }

        // The session sees the shifted location, not the raw one.
        SessionProvider.updateLocation(mCurrentLocation);

        updateGuidance();
    }

    /**
     * Requests location updates from the location engine.
     */
    private void startLocationUpdates() {
        // Nothing happens before onViewCreated has built the engine.
        if (mLocationEngine == null) return;

        // The builder takes the normal interval; the fastest interval caps how often fixes may
        // arrive and results may be batched for up to 5000 ms.
        LocationEngineRequest request = new LocationEngineRequest.Builder(Config.getInstance().getLocationRequestAccurateInterval())
                .setPriority(0)
                .setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest())
                .setMaxWaitTime(5000L)
                .build();

        try {
            // Delivering on the main looper lets onLocationChanged update views directly.
            mLocationEngine.requestLocationUpdates(request, mLocationChangeCallback, getContext().getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "Error requesting location updates", e);
        }

        try {
            // Asks for the cached fix too, so guidance can appear before the first fresh update;
            // both results go through the same callback.
            mLocationEngine.getLastLocation(mLocationChangeCallback);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting last location", e);
        }
    }

    /**
     * Removes location updates from the location engine.
     */
    private void stopLocationUpdates() {
        if (mLocationEngine == null) return;
        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    private void updateGuidance() {
        // Guidance needs a fix, an attached activity and a point with a location; otherwise the
        // spin loop keeps running.
        if (mCurrentLocation == null) return;
        if (getActivity() == null) return;
        if (mPoint == null) return;
        if (mPoint.location == null) return;

        long currentTime = System.currentTimeMillis();

        // checking distance and angle
        double distance = mCurrentLocation.distanceTo(mPoint.location);
        mTooClose = (distance <= TOO_CLOSE_DISTANCE);
        // Bearing is in degrees east of true north, the same frame as the compass heading.
        float angle = mCurrentLocation.bearingTo(mPoint.location);

        // checking reliability
        if (mCompassAccuracy <= 0) {
            mLastUnreliableTime = currentTime;
        } else {
            mLastUnreliableTime = 0;
        }

        if (currentTime-mLastUnreliableTime < INACCURATE_WARNING_DELAY) {
            mUnreliable = true;
        } else {
            mUnreliable = false;
        }

        // updating distance message
        if (mTooClose) {
            mMessage.setText(R.string.point_check_guidance_distance_close);
        } else if (distance >= TOO_FAR_DISTANCE) {
            mMessage.setText(R.string.point_check_guidance_distance_far);
        } else {
            mMessage.setText(getString(R.string.point_check_guidance_distance_model, (int)distance));
        }

        // checking and updating accuracy
        if (mCompassAccuracy <= 1)
            mLastInaccurateTime = currentTime;

        // Unreliable compass: the needle is left to the spin task and the calibration card is
        // shown at level 1.
        if (mUnreliable) {
            if (mCompassCalibrationFragment != null) {
                mCompassCalibrationFragment.updateAccuracy(1);
                mCompassCalibrationFragment.displayCard(true);
            }
        } else if (currentTime-mLastInaccurateTime < INACCURATE_WARNING_DELAY) {
            if (mCompassAccuracy > 0 && !mTooClose) {
                // Rotating by bearing minus heading turns the needle toward the point relative to
                // where the device faces, for example bearing 90 and heading 30 give 60.
                mNeedle.setRotation(angle - mCurrentHeading);
            }

            if (mCompassCalibrationFragment != null) {
                if (mCompassAccuracy > 0) {
                    mCompassCalibrationFragment.updateAccuracy(2);
                } else {
                    mCompassCalibrationFragment.updateAccuracy(1);
                }
                mCompassCalibrationFragment.displayCard(true);
            }
        } else {
            // Accurate compass: the card is hidden at level 3 and the needle points at the target
            // unless it is too close, where the spin task takes over.
            if (mCompassCalibrationFragment != null) {
                mCompassCalibrationFragment.updateAccuracy(3);
                mCompassCalibrationFragment.displayCard(false);
            }

            if (!mTooClose) {
                mNeedle.setRotation(angle - mCurrentHeading);
            }
        }
    }

    private void startCheck() {
        Fragment fragment = null;

        // Each known check type opens its own fragment for the same point id; any other type
        // leaves the screen as it is.
        if (CheckTypes.CODE.equals(mPoint.check.getType())) {
            fragment = CodeCheckFragment.newInstance(mPointId);
        } else if (CheckTypes.QRCODE.equals(mPoint.check.getType())) {
            fragment = QRCodeCheckFragment.newInstance(mPointId);
        } else if (CheckTypes.IMAGE.equals(mPoint.check.getType())) {
            fragment = ImageCheckFragment.newInstance(mPointId);
        }

        if (fragment == null) {
            return;
        }

        try {
            // Replacing the container view and adding to the back stack lets Back return to the
            // compass; allowing state loss lets the commit run even after state was saved, in
            // which case it may not be restored.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading check fragment", e);
        }
    }

    private void launchScenario(final String scenario) {
        // A point with no clue makes the clue button do nothing.
        if (Strings.isNullOrEmpty(scenario)) return;
        startActivity(ScenarioActivity.getLaunchIntent(getActivity(), scenario));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the point, as data may have changed in the started activity.
        loadPoint();
    }

    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * A weak reference keeps the callback held by the location engine from holding the
         * fragment; once the fragment is collected, results are dropped.
         */
        private final WeakReference<PointCheckFragment> fragmentWeakReference;

        LocationChangeCallback(PointCheckFragment activity) {
            this.fragmentWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            PointCheckFragment fragment = fragmentWeakReference.get();

            if (fragment == null) return;

            Location location = result.getLastLocation();
            // Results without a location are ignored, so a missing cached fix does not clear the
            // current one.
            if (location == null) return;

            fragment.onLocationChanged(location);
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; the needle keeps spinning until a fix arrives.
            Log.e(TAG, "Error getting location update", exception);
        }
    }
}
