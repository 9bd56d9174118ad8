package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.mapbox.turf.TurfMeta;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.InfiniteFadeAnimator;
import net.melvirix.android.jade.anim.ScoreTextAnimator;
import net.melvirix.android.jade.beacon.BluetoothClient;
import net.melvirix.android.jade.map.LocationComponentCompassEngine;
import net.melvirix.android.jade.map.MapScaleView;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.HordeEntity;
import net.melvirix.android.jade.models.Map;
import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.ObjectivePoint;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.HordeTrack;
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
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.VibrationUtil;
import net.melvirix.android.jade.util.ZipUtils;
import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.ble.beacon.FilteredBeaconUpdateListener;
import net.melvirix.android.location.bluetooth.ble.beacon.filter.MacAddressesBeaconFilter;
import net.melvirix.android.location.core.FusedBeaconLocationEngineImpl;
import net.melvirix.android.location.core.LocationEngine;
import net.melvirix.android.location.core.LocationEngineCallback;
import net.melvirix.android.location.core.LocationEngineProxy;
import net.melvirix.android.location.core.LocationEngineRequest;
import net.melvirix.android.location.core.LocationEngineResult;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;

/**
 * Acts as its own map-ready, map-click, camera-tracking and button-click listener; the handler
 * loops and the location callbacks run on the main looper.
 */
public class HordeTrackActivity extends BaseActivity implements OnMapReadyCallback, MapboxMap.OnMapClickListener, OnCameraTrackingChangedListener, View.OnClickListener {

    private static final String TAG = "HordeTrackActivity";

    /**
     * Ids of the GeoJSON sources and layers for objective markers, route lines and horde entities;
     * loadRoutes, loadPoints and loadEntities reuse a source or layer when one with the same id
     * already exists in the style.
     */
    private static final String MARKER_SOURCE = "marker-source";
    private static final String LINE_SOURCE = "line-source";
    private static final String ENTITY_SOURCE = "entity-source";
    private static final String MARKER_LAYER = "marker-layer";
    private static final String LINE_LAYER = "line-layer";
    private static final String ENTITY_LAYER = "entity-layer";

    /**
     * Feature property keys; the line and symbol layers read them per feature through get()
     * expressions, so a key renamed here must match both the code that writes the property and the
     * layer that reads it.
     */
    private static final String PROPERTY_POINT = "point";
    private static final String PROPERTY_ICON = "icon";
    private static final String PROPERTY_ICON_OFFSET = "icon-offset";
    private static final String PROPERTY_LABEL = "label";
    private static final String PROPERTY_SIZE = "size";
    private static final String PROPERTY_COLOR = "color";
    private static final String PROPERTY_WIDTH = "width";
    private static final String PROPERTY_ENTITY = "entity";
    private static final String PROPERTY_VISIBLE = "visible";

    /**
     * Route pixel width is width times R.dimen.map_polyline_width times this factor; for example
     * width 4 with a 10 px dimension gives 4 * 10 * 0.3 = 12 px.
     */
    private static final float SEGMENT_WIDTH_FACTOR = 0.3f;
    /**
     * Width used when neither the route nor its segment gives a positive width.
     */
    private static final int DEFAULT_SEGMENT_WIDTH = 4;
    /**
     * Multiplier applied to spawn distances and wander steps to turn them into degree offsets
     * before they are added to latitude and longitude.
     */
    private static final float DEGREES_BY_KM = 0.000008983112f;

    /**
     * Milliseconds between a success or failure and leaving the screen, so the score animation and
     * sound can play first.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * Delay in ms before showScore starts the score sound and text animation.
     */
    private static final int SCORE_DELAY = 250;
    /**
     * Zoom used when centring on the player, and the highest zoom moveToBounds allows.
     */
    public static final int MAP_FOCUS_ZOOM = 16;

    /**
     * The countdown tick interval is recomputed in mUpdateTime from UPDATE_DELAY down toward
     * BEEP_INTERVAL_MIN as the time limit runs out.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    /**
     * In test mode, entities farther than this from a newly tapped proxy position are unplaced so
     * updateHorde respawns them.
     */
    private static final double MAX_DISTANCE_PROXY_RESPAWN = 1000; // meters
    /**
     * Period of the horde update loop in ms; also the starting tick interval of the countdown
     * sound.
     */
    private static final int UPDATE_DELAY = 2000;
    /**
     * Period of mCheckTimers while the activity is resumed.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5000;
    /**
     * Minimum gap in ms between random entity sounds.
     */
    private static final int ENTITY_SOUND_DELAY = 15000;
    /**
     * Minimum gap in ms between persisted snapshots of the track state in updateHorde.
     */
    private static final int SNAPSHOT_DELAY = 10000;

    /**
     * Request codes compared in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQ_BLUETOOTH_ENABLE = 10;
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_LOCK = 4444;

    private ViewGroup mContainer;
    private MapView mMapView;
    private View mExtraUi;
    private MapScaleView mMapScale;
    private FloatingActionButton mFabMyLocation;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ImageView mPanicLayer;
    private TextView mBigScore;

    private LocationComponent mLocationComponent;

    private MapboxMap mMap;

    private Experience mCurrentExperience;
    private Handler mHandler;

    /**
     * Padding last requested for the map; setMapInsets compares against the live map padding and
     * skips the map calls when nothing changed.
     */
    private Rect mMapInsets = new Rect();
    /**
     * Whether the my-location button is shown; it becomes true once the fine location permission
     * is confirmed.
     */
    private boolean mMyLocationEnabled = false;
    /**
     * mBaseLocation is the last raw reading from the engine; mCurrentLocation is that reading
     * shifted by mLocationProxy when a proxy is set, and is what objectives, entities and the map
     * puck use.
     */
    private Location mBaseLocation = null;
    private Location mCurrentLocation = null;
    /**
     * Set by requestPermissions so onResume asks only once per activity instance; onMapReady asks
     * regardless of it.
     */
    private boolean mPermissionsRequested;
    private float mCurrentHeading;
    /**
     * A latitude/longitude offset, not a position: onLocationChanged adds it to each raw reading.
     * It is set by tapping the map in test mode and restored from DataProvider in onResume.
     */
    private Location mLocationProxy = null;

    /**
     * Last camera mode reported by the location component; it picks the button icon and the mode
     * the next button press switches to.
     */
    private int mLocationComponentCameraMode = CameraMode.NONE;
    private int mLocationComponentRenderMode = RenderMode.COMPASS;

    /**
     * Sources and feature collections for the three map layers; loadMap nulls them all before
     * rebuilding, so updates that run between the reset and the rebuild skip the old style's
     * sources.
     */
    private GeoJsonSource pointSource;
    private FeatureCollection pointCollection;
    private GeoJsonSource routeSource;
    private FeatureCollection routeCollection;
    /**
     * Active, located points by id, filled by loadPoints including hidden ones; onMapClick does
     * nothing while this is null.
     */
    private HashMap<String, ObjectivePoint> mPoints;
    private GeoJsonSource entitySource;
    private FeatureCollection entityCollection;
    /**
     * Entity id to its current map feature; updateHorde swaps feature geometry each tick and
     * rebuilds entityCollection from these values, and loadEntitiesIcons rewrites the properties
     * once icons arrive.
     */
    private HashMap<String, Feature> entityIndex;

    private HordeTrack mCurrentTrack;
    /**
     * Timestamps in ms of the last entity sound and last persisted snapshot; both start at 0, so
     * the first horde update does both at once.
     */
    private long mLastEntitySound;
    private long mLastSnapshot;

    private InfiniteFadeAnimator mPanicAnimator;

    /**
     * mAudioPlayer plays music and streamed sounds, mSoundPlayer plays the bundled effects loaded
     * in loadSounds, and mSoundRequest is the pending music download that playMusic cancels before
     * starting another.
     */
    private AudioPlayer mAudioPlayer;
    private SoundPlayer mSoundPlayer;
    private Future mSoundRequest;

    /**
     * Location source and its callback; the callback holds the activity weakly and forwards each
     * reading to onLocationChanged.
     */
    private LocationEngine mLocationEngine;
    private LocationChangeCallback mLocationChangeCallback;

    /**
     * Shared random source for spawn positions, wander steps, the chase-or-wander roll and the
     * choice of entity sound.
     */
    private Random mRandom = new Random();

    /**
     * Once true, the track is decided: checkObjectives, handleFailure, the horde loop and the
     * countdown stop acting on it.
     */
    private boolean validated;
    /**
     * Time of the last countdown tick sound, where 0 means none yet, and the current gap between
     * ticks, recomputed on every mUpdateTime run.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = UPDATE_DELAY;
    private Easing mBeepEasing = new Linear();

    /**
     * Only logs the MAC address and distance of beacons that pass the filter set in
     * startBluetooth.
     */
    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            Log.i(TAG, "mac: " + beacon.getMacAddress() + " distance: " + beacon.getDistance());
        }
    };

    private ScoreTextAnimator mScoreAnimator;

    /**
     * Both camera listeners keep the scale bar in step with zoom and latitude; loadMap attaches
     * them only when the track shows a scale.
     */
    private final MapboxMap.OnCameraMoveListener mScaleCameraMoveListener = new MapboxMap.OnCameraMoveListener() {

        @Override
        public void onCameraMove() {
            updateMapScale();
        }
    };

    private final MapboxMap.OnCameraIdleListener mScaleCameraIdleListener = new MapboxMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {
            updateMapScale();
        }
    };

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, HordeTrackActivity.class);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an instance already on top of the task, so a new horde
     * track arrives through onNewIntent instead of creating a second activity.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_horde_track);

        // Main-thread handler that drives the horde loop, the countdown, timer checks and the
        // delayed exit.
        mHandler = new Handler();
        mAudioPlayer = new AudioPlayer(getApplicationContext());
        mSoundPlayer = new SoundPlayer(getApplicationContext());

        // Location updates from this engine start only after the permission check in onResume or
        // onMapReady.
        mLocationEngine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mMapView = (MapView) findViewById(R.id.map);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = (MapScaleView) findViewById(R.id.mapscale);
        mFabMyLocation = (FloatingActionButton) findViewById(R.id.fab_my_location);
        mInstructionCard = (CardView) findViewById(R.id.instruction_card);
        tvInstruction = (TextView) findViewById(R.id.instruction);
        mTimerText = (CountingTimerView) findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) findViewById(R.id.timer_circle);
        mPanicLayer = (ImageView) findViewById(R.id.panic_layer);
        mPanicAnimator = new InfiniteFadeAnimator(mPanicLayer);
        mBigScore = (TextView) findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        // The MapView must get onCreate before getMapAsync; onMapReady later builds the style.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mFabMyLocation.setOnClickListener(this);

        mCurrentExperience = DataProvider.getCurrentExperience();
        // With no experience there is nothing to play, so the experience list opens instead.
        if (mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // refreshTrack leaves mCurrentTrack unchanged when the stored track is not a HordeTrack,
        // so here it stays null and the activity closes.
        refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // A freshly loaded track starts undecided.
        validated = false;

        if (mCurrentExperience != null && mCurrentExperience.theme != null) {
            // Theme is a singleton; it is loaded from the experience only when its colours or
            // resources are not initialised yet.
            if (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        // The start time is stored once, so a restarted activity resumes the same clock for the
        // countdown, enrage time and score.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // Pending actions run before the instruction and loops are set up; some of them leave this
        // screen and return early.
        handlePendingActions();

        // The card shows the track instruction rendered as markdown, or hides when there is none.
        if (mCurrentTrack != null && !Strings.isNullOrEmpty(mCurrentTrack.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mCurrentTrack.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        } else {
            mInstructionCard.setVisibility(View.GONE);
        }

        playNormalMusic();

        // Removing first keeps a single horde loop even when this setup runs again.
        mHandler.removeCallbacks(mUpdateHordeThread);
        mHandler.post(mUpdateHordeThread);

        // timeLimit is in seconds; the circle starts from the time already passed, so a 300 s
        // limit started 60 s ago resumes with 240 s left, and mUpdateTime then keeps the text at
        // the remaining time.
        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            // A timed track shows the instruction card even without instruction text.
            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);

            mHandler.post(mUpdateTime);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        validated = false;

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

        // Only rebuild when the map exists; otherwise onMapReady calls loadMap later.
        if (mMap != null) {
            loadMap();
        }

        handlePendingActions();

        if (mCurrentTrack != null && !Strings.isNullOrEmpty(mCurrentTrack.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mCurrentTrack.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        } else {
            mInstructionCard.setVisibility(View.GONE);
        }

        playNormalMusic();

        mHandler.removeCallbacks(mUpdateHordeThread);
        mHandler.post(mUpdateHordeThread);

        if (mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);

            mHandler.post(mUpdateTime);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread because timers and actions replace the experience in DataProvider.
        mCurrentExperience = DataProvider.getCurrentExperience();

        Config.getInstance().fetch();

        mMapView.onResume();

        // The proxy offset lives in DataProvider so test-mode positions survive leaving and
        // returning.
        mLocationProxy = DataProvider.getLocationProxy();

        loadSounds();
        // Timer checks only run while resumed; onPause removes this callback.
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        if (checkPermissions()) {
            setMyLocationEnabled(true);

            // Stopping before starting keeps the callback from being registered twice.
            stopLocationUpdates();
            startLocationUpdates();
        } else if (!mPermissionsRequested) {
            Log.i(TAG, "Requesting permissions needed for this app.");

            requestPermissions();
        }

        if (isBluetoothNeeded()) {
            startBluetooth();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopBluetooth();
        stopLocationUpdates();

        mMapView.onPause();
        mHandler.removeCallbacks(mCheckTimers);

        unloadSounds();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        stopBluetooth();
        stopLocationUpdates();

        mHandler.removeCallbacksAndMessages(null);

        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.stopAll();
            mAudioPlayer = null;
        }

        if (mPanicAnimator != null) {
            mPanicAnimator.stop();
            mPanicAnimator = null;
        }

        // The MapView is destroyed after the activity's own teardown.
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyPrimary(mFabMyLocation);
        Theme.getInstance().applyAccent(mBigScore);
    }

    /**
     * Shows an indefinite snackbar whose action asks BluetoothClient to request enabling
     * Bluetooth; nothing is shown without a container view.
     */
    private void requestBluetooth() {
        if (mContainer != null) {

            Snackbar snack = Snackbar.make(mContainer, R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);
            snack.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BluetoothClient.requestBluetoothEnabling(HordeTrackActivity.this);
                }
            });
            snack.show();
        }
    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Check if we are in a state where the user has denied the permission and
        // selected Don't ask again
        switch (requestCode) {
            // Each permission result is handled on its own, so a grant of one permission and a
            // denial of the other both act.
            case REQ_PERMISSIONS_LOCATION: {
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // Permission denied.

                        // Check if the user checked "Never Ask Again" option when denying permission
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                this, permission);

                        // The rationale flag is true only when the user denied without choosing
                        // never ask again, so asking again can still show the system dialog.
                        if (showRationale) {
                            // User only denied permission, so permission can be requested again
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " +
                                    permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            // User denied permission and checked ‘NEVER ASK AGAIN’
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " +
                                    permission);
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        // Permission was granted, restart location updates
                        Log.i(TAG, "Permission granted, building GoogleApiClient");

                        // Location updates are restarted for each granted permission in the
                        // result.
                        stopLocationUpdates();
                        startLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * Checks whether an appropriate location permission has been granted.
     */
    private boolean checkPermissions() {
        // Only fine location is checked; having only coarse access returns false.
        return PermissionUtils.checkFineLocationPermission(this);
    }


    /**
     * Requests the fine and coarse location permissions.
     */
    private void requestPermissions() {
        // Marked before asking so onResume does not ask again after the dialog closes, whatever
        // the answer.
        mPermissionsRequested = true;
        // Request the permission.

        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Shows a snackbar with a link to the app settings screen, used when the location
     * permission was denied with the "NEVER ASK AGAIN" option.
     */
    private void showLinkToSettingsSnackbar() {

        // The snackbar needs a parent view; without one nothing is shown.
        if (mContainer == null) {
            return;
        }

        Snackbar.make(mContainer, R.string.permission_location_denied_explanation,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI opens this app's own details page in system settings,
                        // where the permission can be granted by hand.
                        Uri uri = Uri.fromParts("package",
                                getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Shown after a plain denial; its OK action asks for both location permissions again under the
     * same request code.
     */
    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) {
            return;
        }

        Snackbar.make(mContainer, R.string.permission_location_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(HordeTrackActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                }).show();
    }

    /**
     * Scanning is only needed when the experience lists at least one beacon.
     */
    private boolean isBluetoothNeeded() {
        return mCurrentExperience != null && mCurrentExperience.beacons != null
                && mCurrentExperience.beacons.size() > 0;
    }

    /**
     * Registers the experience beacons' positions with BluetoothClient, filters beacon updates to
     * their MAC addresses, asks to enable Bluetooth if it is off, and starts scanning.
     */
    private void startBluetooth() {
        LinkedHashMap<String, Location> beacons = new LinkedHashMap<>();
        ArrayList<String> addresses = new ArrayList<>();

        if (mCurrentExperience.beacons != null) {
            for (net.melvirix.android.jade.models.Beacon beacon : mCurrentExperience.beacons) {
                try {
                    // Beacons without a MAC address or location are skipped, and an error on one
                    // beacon is logged while the rest still load.
                    if (Strings.isNullOrEmpty(beacon.macAddress) || beacon.location == null) {
                        continue;
                    }
                    addresses.add(beacon.macAddress);
                    Location location = new Location("");
                    location.setLatitude(beacon.location.getLatitude());
                    location.setLongitude(beacon.location.getLongitude());
                    // Altitude is the beacon location's altitude raised by its elevation, for
                    // example 120 m plus 3 m gives 123 m.
                    location.setAltitude(beacon.location.getAltitude() + beacon.elevation);
                    beacons.put(beacon.macAddress, location);
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing experience beacon", e);
                }
            }
        }

        BluetoothClient.initialize(getApplicationContext());
        BluetoothClient.setBeaconLocations(beacons);

        try {
            // The filter is built from the same address list registered with BluetoothClient
            // above.
            MacAddressesBeaconFilter<Beacon> macFilter = new MacAddressesBeaconFilter<>(addresses);
            macFilter.setMatchMacAddresses(true);
            mBeaconUpdateListener.setBeaconFilter(macFilter);
            BeaconManager.registerBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth beacon update listener", e);
        }

        // Scanning is started even when Bluetooth is off; the snackbar lets the user enable it,
        // and onActivityResult starts scanning again on success.
        if (!BluetoothClient.isBluetoothEnabled()) {
            requestBluetooth();
        }
        try {
            BluetoothClient.startScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error starting bluetooth scan", e);
        }
    }

    /**
     * Each step is guarded on its own, so an error while unregistering still lets scanning be
     * stopped.
     */
    private void stopBluetooth() {
        try {
            BeaconManager.unregisterBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering bluetooth beacon update listener", e);
        }
        try {
            BluetoothClient.stopScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping bluetooth scan", e);
        }
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mMap = mapboxMap;
        mMap.addOnMapClickListener(this);
        mMap.getUiSettings().setAttributionEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassGravity(Gravity.TOP | Gravity.LEFT);

        // updateMapInset resets the padding to zero before the style is built.
        updateMapInset();
        updateMapScale();

        loadMap();

        if (checkPermissions()) {
            setMyLocationEnabled(true);

            stopLocationUpdates();
            startLocationUpdates();
        } else {
            Log.i(TAG, "Requesting permissions needed for this app.");

            requestPermissions();
        }
    }

    /**
     * Takes a raw reading, applies the proxy offset, and pushes the result to the session, the map
     * puck and checkObjectives; the first reading also frames the map.
     */
    public void onLocationChanged(Location location) {
        // Battery level is reported on every call, even for a null reading.
        SessionProvider.reportBatteryLevel(this);

        if (location == null) {
            return;
        }

        // The first reading is detected before mCurrentLocation is replaced.
        boolean initialUpdate = mCurrentLocation == null;

        mBaseLocation = location;

        // Proxy position is raw position plus offset, for example raw 45.0000/5.0000 with offset
        // 0.0010/-0.0020 gives 45.0010/4.9980; the copy keeps the raw reading's other fields.
        if (mLocationProxy != null) {
            Location proxy = new Location(location);
            proxy.setProvider("proxy");
            proxy.setLatitude(location.getLatitude() + mLocationProxy.getLatitude());
            proxy.setLongitude(location.getLongitude() + mLocationProxy.getLongitude());
            mCurrentLocation = proxy;
        } else {
            // A separate copy, so mCurrentLocation and mBaseLocation do not share one object.
            mCurrentLocation = new Location(mBaseLocation);
        }

        SessionProvider.updateLocation(mCurrentLocation);

        // The component was activated without its default engine, so every position the puck shows
        // comes through here.
        if (mLocationComponent != null) {
            mLocationComponent.forceLocationUpdate(mCurrentLocation);
        }

        // Only the first reading moves the camera, so later movement does not override the user's
        // panning.
        if (initialUpdate) {
            moveToBounds();
        }

        checkObjectives();
    }


    /**
     * Engine callback holding the activity through a weak reference, so a pending location request
     * does not keep a destroyed activity reachable; results without a location are dropped.
     */
    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<HordeTrackActivity> activityWeakReference;

        LocationChangeCallback(HordeTrackActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            HordeTrackActivity activity = activityWeakReference.get();

            if (activity == null) {
                return;
            }

            Location location = result.getLastLocation();

            if (location == null) {
                return;
            }

            activity.onLocationChanged(location);
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            Log.e(TAG, "Error getting location update", exception);
        }
    }


    /**
     * Requests high-accuracy updates on the main looper using the Config intervals, plus the last
     * known location so a first position can arrive before the first periodic update.
     */
    private void startLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        // Updates may be delivered in batches up to 5000 ms apart.
        LocationEngineRequest request = new LocationEngineRequest.Builder(Config.getInstance().getLocationRequestAccurateInterval())
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest())
                .setMaxWaitTime(5000)
                .build();
        try {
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
     * Removes the single shared callback; callers stop before starting, and onPause and onDestroy
     * stop it too.
     */
    private void stopLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    public void setMyLocationEnabled(boolean visible) {
        mMyLocationEnabled = visible;
        updateMyLocationButton();
    }

    /**
     * Heading icon while the camera tracks the player, plain location icon otherwise; the button
     * stays hidden until location is enabled.
     */
    private void updateMyLocationButton() {
        if (mMyLocationEnabled) {
            if (mLocationComponentCameraMode == CameraMode.TRACKING) {
                mFabMyLocation.setImageResource(R.drawable.ic_my_heading);
            } else {
                mFabMyLocation.setImageResource(R.drawable.ic_my_location);
            }
            mFabMyLocation.show();
        } else {
            mFabMyLocation.hide();
        }
    }

    /**
     * Reads the current track id from DataProvider; a track of another type leaves mCurrentTrack
     * as it was.
     */
    private void refreshTrack() {
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track instanceof HordeTrack) {
            mCurrentTrack = (HordeTrack) track;
        }
    }

    /**
     * Rebuilds the whole map for the current track: camera limits, a fresh style from the bundled
     * asset, base maps by weight, routes, points, entities, the location puck and the scale bar.
     * It runs on map ready, on a new intent and after point actions.
     */
    private void loadMap() {
        if (mMap == null) {
            return;
        }

        // Cached sources and collections belong to the old style; nulling them makes updateHorde
        // and moveToBounds skip them until the new style is built.
        pointSource = null;
        pointCollection = null;
        routeSource = null;
        routeCollection = null;
        mPoints = null;

        entityIndex = null;
        entitySource = null;
        entityCollection = null;

        // The track is reread because point actions may have changed it in DataProvider.
        refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // A value of zero or less leaves that zoom limit unset.
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }
        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }

        // Keeps the camera target inside the track bounds; a box that fails to build is reported
        // and the camera stays unbounded.
        if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
            try {
                LatLngBounds bounds = LatLngBounds.from(
                        mCurrentTrack.northEastBound.getLatitude(), mCurrentTrack.northEastBound.getLongitude(),
                        mCurrentTrack.southWestBound.getLatitude(), mCurrentTrack.southWestBound.getLongitude());
                mMap.setLatLngBoundsForCameraTarget(bounds);
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("Track bounds error: " + t.getMessage()).fillInStackTrace());
                SessionProvider.reportExceptionEvent("Track bounds error", t, false);
            }
        }

        Style mapStyle = mMap.getStyle();

        // Existing layers and sources are removed before the new style is set, and image sources
        // get a 1x1 bitmap before they are removed.
        if (mapStyle != null) {
            for (Layer layer : mapStyle.getLayers()) {
                mapStyle.removeLayer(layer);
            }
            for (Source source : mapStyle.getSources()) {
                if (source instanceof ImageSource) {
                    ((ImageSource) source).setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                }
                mapStyle.removeSource(source);
            }
        }

        // The remaining setup runs in the style-loaded callback because layers, images and the
        // location component need a loaded style.
        mMap.setStyle(new Style.Builder().fromUri("asset://map_style.json"),
                style -> {
                    // The bundled location marker is added first, then a themed image is loaded
                    // asynchronously under the same name, so the puck has an image even if the
                    // themed one does not arrive.
                    int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
                    MapUtils.loadImage(this, style, "map_location_marker", R.drawable.map_location_marker, size, null);

                    try {
                        MapUtils.loadImageAsync(HordeTrackActivity.this, style, "map_location_marker", DataProvider.getResource(Theme.getInstance().resMapLocationMarker), size);
                    } catch (Throwable t) {
                        Log.e(TAG, "Error while creating location marker", t);
                    }

                    // Base maps are added in ascending weight, so with weights satellite 0 and
                    // ground 10 the satellite layer is added first and the ground image above it;
                    // map ids missing from the experience are skipped and a null weight counts as
                    // 0.
                    if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
                        ArrayList<Pair<Map, Integer>> tracks = new ArrayList<>();
                        for (String mapId : mCurrentTrack.maps.keySet()) {
                            Map m = mCurrentExperience.maps.get(mapId);
                            if (m == null) {
                                continue;
                            }

                            Integer weight = mCurrentTrack.maps.get(mapId);
                            if (weight == null) {
                                weight = 0;
                            }
                            tracks.add(new Pair<>(m, weight));
                        }

                        Collections.sort(tracks, (o1, o2) -> o1.second - o2.second);
                        for (Pair<Map, Integer> mapWeightPair : tracks) {
                            loadTrackMap(style, mapWeightPair.first);
                        }
                    } else {
                        //Load the default "normal" map if no layer is set
                        style.addSource(new RasterSource("mapbox.streets", new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
                        style.addLayer(new RasterLayer("mapbox.streets", "mapbox.streets"));
                    }

                    // Routes, then points, then entities, so entity symbols draw above markers and
                    // markers above route lines.
                    loadRoutes(style, mCurrentTrack.routes);
                    if (mCurrentTrack.points != null) {
                        loadPoints(style, mCurrentTrack.points);
                    }
                    loadEntities();

                    // The puck uses the map_location_marker image as its bearing image with a
                    // transparent accuracy circle and tints, placed below MARKER_LAYER so markers
                    // stay on top.
                    LocationComponentOptions options = LocationComponentOptions.builder(this)
                            .elevation(0)
                            .accuracyAlpha(0)
                            .accuracyColor(android.R.color.transparent)
                            .trackingGesturesManagement(true)
                            .enableStaleState(false)
                            .bearingName("map_location_marker")
                            .foregroundTintColor(android.R.color.transparent)
                            .backgroundTintColor(android.R.color.transparent)
                            .layerBelow(MARKER_LAYER)
                            .build();

                    mLocationComponent = mMap.getLocationComponent();
                    // A component left active from a previous style is disabled and restyled
                    // before it is activated against the new style.
                    if (mLocationComponent.isLocationComponentActivated()) {
                        mLocationComponent.setLocationComponentEnabled(false);
                        mLocationComponent.applyStyle(LocationComponentOptions.builder(this).elevation(0).layerBelow("").build());
                    }
                    mLocationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, style)
                            .locationComponentOptions(options)
                            .useDefaultLocationEngine(false)
                            .build());

                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    // The compass engine is set only when both system services are available.
                    if(windowManager != null && sensorManager != null) {
                        mLocationComponent.setCompassEngine(new LocationComponentCompassEngine(windowManager, sensorManager));
                    }

                    mLocationComponent.setLocationComponentEnabled(true);
                    mLocationComponent.addOnCameraTrackingChangedListener(this);
                    mLocationComponent.setMaxAnimationFps(30);

                    // Restores the last camera and render modes so a rebuild keeps the current
                    // tracking.
                    mLocationComponent.setCameraMode(mLocationComponentCameraMode);
                    mLocationComponent.setRenderMode(mLocationComponentRenderMode);

                    // Pushes the last known position to the puck at once instead of waiting for
                    // the next reading.
                    mLocationComponent.forceLocationUpdate(mCurrentLocation);

                    // Listeners are removed before being added so repeated loadMap calls do not
                    // stack them.
                    mMap.removeOnCameraMoveListener(mScaleCameraMoveListener);
                    mMap.removeOnCameraIdleListener(mScaleCameraIdleListener);
                    if (mCurrentTrack.showScale) {
                        mMap.addOnCameraMoveListener(mScaleCameraMoveListener);
                        mMap.addOnCameraIdleListener(mScaleCameraIdleListener);
                        mMapScale.setVisibility(View.VISIBLE);
                        updateMapScale();
                    } else {
                        mMapScale.setVisibility(View.GONE);
                    }

                    // Frames the player, points and routes once the new collections exist.
                    moveToBounds();
                });

    }

    /**
     * Adds one base map to the style by type: ground image overlays and packaged tile archives
     * load asynchronously behind placeholders, while online tiles and the built-in normal, hybrid,
     * satellite and terrain URLs are added at once. Other types add nothing.
     */
    private void loadTrackMap(Style style, Map trackMap) {
        if (style == null) {
            return;
        }

        if (trackMap == null) {
            return;
        }

        if ("ground".equals(trackMap.type)) {
            if (!Strings.isNullOrEmpty(trackMap.resource)) {
                // The placeholder is added now, in weight order, so the image layer arriving later
                // lands at this depth instead of above every layer added since.
                addPlaceHolderLayer(style, trackMap._id);
                String resourcePath = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(trackMap.resource));
                // Without a resolvable resource path the hidden placeholder stays and nothing is
                // drawn.
                if (resourcePath != null) {
                    Future<Bitmap> request = ResourceLoader.loadBitmap(this, resourcePath);
                    request.setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            // Load errors are logged and reported, and the hidden placeholder
                            // stays in place.
                            if (e != null) {
                                Log.e(TAG, "Error loading ground layer", e);
                                FirebaseCrashlytics.getInstance().recordException(new Throwable("Ground layer not loaded: " + e.getMessage()).fillInStackTrace());
                                SessionProvider.reportExceptionEvent("Ground layer not loaded", e, false);
                                return;
                            }
                            if (bitmap != null) {
                                try {
                                    // Corners are given top-left, top-right, bottom-right,
                                    // bottom-left, built from the map's north-east and south-west
                                    // bounds.
                                    LatLngQuad box = new LatLngQuad(
                                            new LatLng(trackMap.northEastBound.getLatitude(), trackMap.southWestBound.getLongitude()),
                                            new LatLng(trackMap.northEastBound.getLatitude(), trackMap.northEastBound.getLongitude()),
                                            new LatLng(trackMap.southWestBound.getLatitude(), trackMap.northEastBound.getLongitude()),
                                            new LatLng(trackMap.southWestBound.getLatitude(), trackMap.southWestBound.getLongitude())
                                    );
                                    ImageSource imageSource = new ImageSource(trackMap._id, box, bitmap);
                                    style.addSource(imageSource);
                                    // Source and layer share the map id, so
                                    // replacePlaceHolderLayer finds the layer named with the id
                                    // plus _placeholder.
                                    replacePlaceHolderLayer(style, new RasterLayer(trackMap._id, trackMap._id));
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error loading ground layer", ex);
                                    FirebaseCrashlytics.getInstance().recordException(new Throwable("Ground layer not loaded: " + ex.getMessage()).fillInStackTrace());
                                    SessionProvider.reportExceptionEvent("Ground layer not loaded", ex, false);
                                }
                            }
                        }
                    });
                }
            }
        } else if ("tiles".equals(trackMap.type)) {
            if (!Strings.isNullOrEmpty(trackMap.resource)) {
                addPlaceHolderLayer(style, trackMap._id);
                String resourcePath = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(trackMap.resource));
                // The tile archive is fetched as a file and extracted into the resource folder.
                ResourceLoader.downloadFile(this, resourcePath).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File resourceFile) {
                        if (e != null) {
                            Log.e(TAG, "Error loading tile layer", e);
                            FirebaseCrashlytics.getInstance().recordException(new Throwable("Tile layer not loaded: " + e.getMessage()).fillInStackTrace());
                            SessionProvider.reportExceptionEvent("Tile layer not loaded", e, false);
                            return;
                        }

                        if (resourceFile != null) {
                            try {
                                String resourceName = resourceFile.getName();
                                // The folder name is the file name without its extension, for
                                // example park.zip becomes park.
                                resourceName = resourceName.substring(0, resourceName.lastIndexOf('.'));
                                File unzipped = new File(ResourceLoader.getResourceFolder(HordeTrackActivity.this), resourceName);
                                // Extraction goes to a .tmp folder that is renamed when done, so
                                // an interrupted unzip does not leave a folder that passes the
                                // exists() check.
                                if (!unzipped.exists()) {
                                    File unzipped_tmp = new File(ResourceLoader.getResourceFolder(HordeTrackActivity.this), resourceName + ".tmp");
                                    ZipUtils.unzip(resourceFile, unzipped_tmp);
                                    unzipped_tmp.renameTo(unzipped);
                                }

                                // Tile path template inside the extracted folder; it defaults to
                                // {z}/{x}/{y}.png.
                                String tilePath = trackMap.url;
                                if (Strings.isNullOrEmpty(tilePath)) {
                                    tilePath = "{z}/{x}/{y}.png";
                                }

                                // A negative tileSize falls back to 256.
                                int tileSize = trackMap.tileSize >= 0 ? trackMap.tileSize : 256;

                                // The raster source URL is the extracted folder's file URI with
                                // the template appended.
                                Uri tilesUri = Uri.withAppendedPath(Uri.fromFile(unzipped), tilePath);

                                if (tilesUri != null) {
                                    style.addSource(new RasterSource(trackMap._id, new TileSet("tileset", tilesUri.toString()), tileSize));
                                    replacePlaceHolderLayer(style, new RasterLayer(trackMap._id, trackMap._id));
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error loading tile layer", ex);
                                FirebaseCrashlytics.getInstance().recordException(new Throwable("Tile layer not loaded: " + ex.getMessage()).fillInStackTrace());
                                SessionProvider.reportExceptionEvent("Tile layer not loaded", ex, false);
                            }
                        }
                    }
                });
            }
        } else if ("onlineTiles".equals(trackMap.type)) {
            // Online tiles need a URL; the layer is added at once with no placeholder, and the
            // same tileSize fallback applies.
            if (!Strings.isNullOrEmpty(trackMap.url)) {
                int tileSize = trackMap.tileSize >= 0 ? trackMap.tileSize : 256;
                style.addSource(new RasterSource(trackMap._id, new TileSet("tileset", trackMap.url), tileSize));
                style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
            }
        } else if ("normal".equals(trackMap.type)) {
            // Built-in map types use the Config URLs with 512 px tiles.
            style.addSource(new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        } else if ("hybrid".equals(trackMap.type)) {
            style.addSource(new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapHybridURL()), 512));
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        } else if ("satellite".equals(trackMap.type)) {
            style.addSource(new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapSatelliteURL()), 512));
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        } else if ("terrain".equals(trackMap.type)) {
            style.addSource(new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapTerrainURL()), 512));
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        }
    }

    /**
     * Adds an invisible background layer named base plus _placeholder to hold this map's position
     * in the layer stack; errors are only logged.
     */
    private void addPlaceHolderLayer(Style style, String base) {
        if (mMap == null || style == null) {
            return;
        }

        BackgroundLayer backgroundLayer = new BackgroundLayer(base + "_placeholder");
        backgroundLayer.setProperties(
                PropertyFactory.visibility(Property.NONE)
        );
        try {
            style.addLayer(backgroundLayer);
        } catch (Throwable t) {
            Log.e(TAG, "Error adding placeholder layer", t);
        }
    }

    /**
     * Inserts the real layer directly below its placeholder and then removes the placeholder, so
     * the real layer takes its place in the order; any error, such as a missing placeholder, is
     * only logged.
     */
    private void replacePlaceHolderLayer(Style style, Layer realLayer) {
        if (mMap == null || style == null) {
            return;
        }

        if (realLayer == null) {
            return;
        }

        String placeholderId = realLayer.getId() + "_placeholder";

        try {
            style.addLayerBelow(realLayer, placeholderId);
            style.removeLayer(placeholderId);
        } catch (Throwable t) {
            Log.e(TAG, "Error replacing placeholder layer", t);
        }
    }

    /**
     * Turns each route's segment into a coloured LineString feature and publishes all of them
     * through one GeoJSON source and one line layer that read colour and width per feature.
     */
    private void loadRoutes(Style style, List<Route> routes) {
        if (style == null || routes == null) {
            return;
        }

        ArrayList<Feature> polylines = new ArrayList<>();
        for (Route r : routes) {
            // Routes cannot be drawn without the experience segment table; each such route is
            // reported and skipped.
            if (mCurrentExperience.segments == null) {
                Throwable t = new Throwable("Route not loaded, no segment").fillInStackTrace();
                CrashlyticsManager.logException(t);
                SessionProvider.reportExceptionEvent("Route not loaded, no segment", t, false);
                continue;
            }
            Segment segment = mCurrentExperience.segments.get(r.segment);
            if (segment == null) {
                CrashlyticsManager.logException(new Throwable("Segment not found: " + r.segment).fillInStackTrace());
                continue;
            }
            if (segment.points != null && segment.points.size() > 0) {
                List<Point> points = new ArrayList<>();
                // A bad point stops parsing but keeps the points read so far; a route that ends up
                // with no points is skipped.
                try {
                    for (Location p : segment.points) {
                        points.add(Point.fromLngLat(p.getLongitude(), p.getLatitude()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing segment", e);
                    CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
                    SessionProvider.reportExceptionEvent("Error occurred parsing segment", e, false);
                }

                if (points.size() == 0) {
                    continue;
                }

                Resources resources = getResources();

                // The route colour wins over the segment colour; an unset or unparsable colour
                // leaves 0, as does a fully transparent black, and falls back to the theme primary
                // colour.
                String hexColor = (r.color != null ? r.color : segment.color);
                int rgbColor = 0;
                if (!Strings.isNullOrEmpty(hexColor)) {
                    try {
                        rgbColor = Color.parseColor(hexColor);
                    } catch (Exception e) {
                        Log.e(TAG, "Error occurred parsing segment color", e);
                    }
                }

                // Route width wins when positive, else the segment width, else
                // DEFAULT_SEGMENT_WIDTH; the negated comparison also catches NaN.
                float width = r.width > 0 ? r.width : segment.width;
                float defaultWidth = resources.getDimension(R.dimen.map_polyline_width);
                if (!(width > 0)) {
                    width = DEFAULT_SEGMENT_WIDTH;
                }

                float pixelWidth = width * defaultWidth * SEGMENT_WIDTH_FACTOR;

                Feature polylineFeature = Feature.fromGeometry(LineString.fromLngLats(points));
                if (rgbColor == 0) {
                    rgbColor = Theme.getInstance().colorPrimary;
                }
                String colorStr = ColorUtils.colorToRgbaString(rgbColor);
                polylineFeature.addStringProperty(PROPERTY_COLOR, colorStr);
                polylineFeature.addNumberProperty(PROPERTY_WIDTH, pixelWidth);

                polylines.add(polylineFeature);
            }
        }

        routeCollection =
                FeatureCollection.fromFeatures(polylines);


        // The source and layer are created once per style; later calls only replace the data.
        routeSource = (GeoJsonSource) style.getSourceAs(LINE_SOURCE);
        if (routeSource == null) {
            routeSource = new GeoJsonSource(LINE_SOURCE);
            style.addSource(routeSource);
        }
        routeSource.setGeoJson(routeCollection);

        if (style.getLayer(LINE_LAYER) == null) {
            style.addLayer(new LineLayer(LINE_LAYER, LINE_SOURCE).withProperties(
                    PropertyFactory.lineWidth(get(PROPERTY_WIDTH)),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineColor(get(PROPERTY_COLOR))
            ));
        }
    }

    /**
     * Sorts the track points by order, records each active located point in mPoints, and draws
     * those that are also visible as symbols whose icon, label, offset and scale come from the
     * point's normal marker.
     */
    private void loadPoints(Style style, List<ObjectivePoint> points) {
        if (style == null || points == null) {
            return;
        }

        // Rebuilt on each load, so points disabled by earlier actions drop out.
        mPoints = new HashMap<>();

        // Sorts the track's own list in place.
        Collections.sort(points, new PointOrderComparator());

        // Inactive or unlocated points are dropped; hidden ones are recorded in mPoints but
        // removed from the drawn list.
        ArrayList<ObjectivePoint> activePoints = new ArrayList<>(points);
        for (Iterator<ObjectivePoint> it = activePoints.iterator(); it.hasNext(); ) {
            ObjectivePoint p = it.next();
            if (!p.active || p.location == null) {
                it.remove();
                continue;
            }
            mPoints.put(p._id, p);
            if (!p.visible) {
                it.remove();
            }
        }

        ArrayList<Feature> markers = new ArrayList<>();

        int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        // Icon size in density-independent units, for example a 96 px marker on a density 2 screen
        // gives 48; the offsets below scale with it.
        float iconSize = size / getResources().getDisplayMetrics().density;

        // Bundled images are added first, then themed images are loaded asynchronously under the
        // same names.
        MapUtils.loadImage(this, style, "map_marker", R.drawable.map_marker, size, null);
        MapUtils.loadImage(this, style, "map_checked_marker", R.drawable.map_checked_marker, size, null);

        try {
            MapUtils.loadImageAsync(HordeTrackActivity.this, style, "map_marker", DataProvider.getResource(Theme.getInstance().resMapMarker), size);
        } catch (Throwable t) {
            Log.e(TAG, "Error while creating marker", t);
        }

        try {
            MapUtils.loadImageAsync(HordeTrackActivity.this, style, "map_checked_marker", DataProvider.getResource(Theme.getInstance().resMapCheckedMarker), size);
        } catch (Throwable t) {
            Log.e(TAG, "Error while creating marker", t);
        }

        for (ObjectivePoint p : activePoints) {
            if (!p.active || p.location == null) {
                continue;
            }

            mPoints.put(p._id, p);

            PointF anchor = new PointF(0.5f, 1);
            MapMarker marker = null;
            if (p.markers != null) {
                marker = p.markers.get("normal");
            }

            float scale = 1;
            String icon = "map_marker";
            String label = null;
            // Marker rules: a resource image wins, otherwise a label replaces the icon, otherwise
            // the default pin; an unknown resource also falls back to the pin, and a size of zero
            // or less means scale 1.
            if (marker != null) {
                scale = marker.size > 0 ? marker.size : 1;
                if (marker.anchor != null) {
                    anchor = new PointF(marker.anchor.x, marker.anchor.y);
                }
                if (!Strings.isNullOrEmpty(marker.resource)) {
                    Resource res = DataProvider.getResource(marker.resource);
                    if (res != null) {
                        // A custom image is added once per style, keyed by resource id.
                        if (style.getImage(res._id) == null) {
                            MapUtils.loadImage(this, style, res._id, res, size);
                        }
                        icon = res._id;
                        label = null;
                    } else {
                        icon = "map_marker";
                        label = null;
                    }
                } else if (!Strings.isNullOrEmpty(marker.label)) {
                    icon = null;
                    label = marker.label;
                } else {
                    icon = "map_marker";
                    label = null;
                }
            }

            Feature feature = Feature.fromGeometry(Point.fromLngLat(p.location.getLongitude(), p.location.getLatitude()));

            /*
                ID: String
             */
            feature.addStringProperty(PROPERTY_POINT, p._id);

            /*
                Label: String
             */
            if (!Strings.isNullOrEmpty(label)) {
                feature.addStringProperty(PROPERTY_LABEL, label);
            }

            /*
                Icon: String
             */
            feature.addStringProperty(PROPERTY_ICON, icon);

            /*
                Offset: [Float, Float]
             */
            JsonArray iconOffset = new JsonArray();
            // The offset moves the bottom-anchored icon so the marker's own anchor sits on the
            // point: anchor (0.5, 1) gives [0, 0], and anchor (0.5, 0.5) with iconSize 48 gives
            // [0, 24].
            iconOffset.add((0.5f - anchor.x) * iconSize);
            iconOffset.add((1 - anchor.y) * iconSize);
            feature.addProperty(PROPERTY_ICON_OFFSET, iconOffset);

            /*
                Scale: Float
             */
            feature.addNumberProperty(PROPERTY_SIZE, scale);

            /*
                Visiblity: Boolean
             */
            feature.addBooleanProperty(PROPERTY_VISIBLE, p.visible);

            markers.add(feature);
        }

        pointCollection =
                FeatureCollection.fromFeatures(markers);


        // The source and layer are created once per style; later calls only replace the data.
        pointSource = (GeoJsonSource) style.getSourceAs(MARKER_SOURCE);
        if (pointSource == null) {
            pointSource = new GeoJsonSource(MARKER_SOURCE);
            style.addSource(pointSource);
        }

        pointSource.setGeoJson(pointCollection);


        if (style.getLayer(MARKER_LAYER) == null) {
            // Icons and text ignore placement and allow overlap, so overlapping markers and labels
            // are all drawn; the icon offset is reused as the text offset.
            style.addLayer(new SymbolLayer(MARKER_LAYER, MARKER_SOURCE).withProperties(
                    PropertyFactory.textField(get(PROPERTY_LABEL)),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconImage(get(PROPERTY_ICON)),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconSize(get(PROPERTY_SIZE))
            ));
        }
    }

    /**
     * Builds one feature per horde entity, spawns unplaced entities around the track's spawn
     * location or the player, publishes them through the entity source and layer, and starts a
     * background task to fetch custom icons.
     */
    private void loadEntities() {
        if (mMap == null || mCurrentTrack == null || mCurrentTrack.entities == null) {
            return;
        }

        Style style = mMap.getStyle();
        if (style == null) {
            return;
        }

        // A copy of the list is iterated, but the entities themselves are shared and get their
        // spawn location written here.
        ArrayList<HordeEntity> entities = new ArrayList<>(mCurrentTrack.entities);

        int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        float iconSize = size / getResources().getDisplayMetrics().density;

        // The default entity image is added once per style.
        if (style.getImage("horde_entity_marker") == null) {
            MapUtils.loadImage(this, style, "horde_entity_marker", R.drawable.horde_entity_marker, size, null);
        }

        Location baseLocation;
        // Spawn centre is the track's spawn location if set, else the player's current position.
        if (mCurrentTrack.spawnLocation != null) {
            baseLocation = mCurrentTrack.spawnLocation;
        } else {
            baseLocation = mCurrentLocation;
        }

        // Without any centre no entity is spawned, and entities with no location are drawn at 0, 0
        // until updateHorde places them.
        boolean canSpawn = baseLocation != null;
        if (baseLocation == null) {
            baseLocation = new Location("");
            baseLocation.setLatitude(0);
            baseLocation.setLongitude(0);
        }

        entityIndex = new HashMap<>();
        HashMap<String, Resource> resources = new HashMap<>();
        for (HordeEntity entity : entities) {
            if (entity.location == null && canSpawn) {
                // Random spawn point within the spawn distance ring around the base location
                float dist = mRandom.nextFloat() * (entity.spawnDistanceMax - entity.spawnDistanceMin) + entity.spawnDistanceMin;
                dist *= DEGREES_BY_KM;
                float rand = mRandom.nextFloat();
                float θ = mRandom.nextFloat();

                double degreesLat = dist * Math.sqrt(rand);
                double degreesLng = dist * Math.sqrt(rand);

                double w = degreesLat * Math.sin(θ * 2d * Math.PI);
                double t = degreesLng * Math.cos(θ * 2d * Math.PI);

                // The east-west part is divided by cos(latitude), so the longitude offset grows
                // away from the equator; at 60 degrees it doubles.
                double lng = t / Math.cos(Math.toRadians(baseLocation.getLatitude()));
                double lat = w;

                Location location = new Location("");
                location.setLatitude(baseLocation.getLatitude() + lat);
                location.setLongitude(baseLocation.getLongitude() + lng);

                entity.location = location;
            }

            PointF anchor = new PointF(0.5f, 1);
            MapMarker marker = entity.marker;

            float scale = 1;
            String icon = "horde_entity_marker";
            String label = null;
            // A resource image is not loaded here: its resource is collected for download and the
            // default icon is used until loadEntitiesIcons swaps it in.
            if (marker != null) {
                scale = entity.marker.size > 0 ? entity.marker.size : 1;
                if (!Strings.isNullOrEmpty(entity.marker.resource)) {
                    try {
                        Resource res = DataProvider.getResource(entity.marker.resource);
                        if (res != null) {
                            resources.put(res._id, res);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Error while creating marker", t);
                    }
                    icon = "horde_entity_marker";
                    label = null;
                } else if (!Strings.isNullOrEmpty(entity.marker.label)) {
                    icon = null;
                    label = entity.marker.label;
                } else {
                    icon = "horde_entity_marker";
                    label = null;
                }
            }

            // Entities still without a location are drawn at the spawn centre.
            Location featureLocation = entity.location != null ? entity.location : baseLocation;
            Feature feature = Feature.fromGeometry(Point.fromLngLat(featureLocation.getLongitude(), featureLocation.getLatitude()));

            /*
                ID: String
             */
            feature.addStringProperty(PROPERTY_ENTITY, entity._id);

            /*
                Icon: String
             */
            feature.addStringProperty(PROPERTY_ICON, icon);

            /*
                Label: String
             */
            if (!Strings.isNullOrEmpty(label)) {
                feature.addStringProperty(PROPERTY_LABEL, label);
            }

            /*
                Offset: [Float, Float]
             */
            JsonArray iconOffset = new JsonArray();
            iconOffset.add((0.5f - anchor.x) * iconSize);
            iconOffset.add((1 - anchor.y) * iconSize);
            feature.addProperty(PROPERTY_ICON_OFFSET, iconOffset);

            /*
                Scale: Float
             */
            feature.addNumberProperty(PROPERTY_SIZE, scale);

            /*
                Visiblity: Boolean
             */
            feature.addBooleanProperty(PROPERTY_VISIBLE, false);

            // Keyed by entity id, so a duplicate id keeps only the last feature.
            entityIndex.put(entity._id, feature);
        }

        entityCollection =
                FeatureCollection.fromFeatures(new ArrayList<>(entityIndex.values()));


        entitySource = (GeoJsonSource) style.getSourceAs(ENTITY_SOURCE);
        if (entitySource == null) {
            entitySource = new GeoJsonSource(ENTITY_SOURCE);
            style.addSource(entitySource);
        }

        entitySource.setGeoJson(entityCollection);

        if (style.getLayer(ENTITY_LAYER) == null) {
            style.addLayer(new SymbolLayer(ENTITY_LAYER, ENTITY_SOURCE).withProperties(
                    PropertyFactory.textField(get(PROPERTY_LABEL)),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconImage(get(PROPERTY_ICON)),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconSize(get(PROPERTY_SIZE))
            ));
        }

        // Images are decoded off the main thread, and the task passes the bitmaps it got to
        // loadEntitiesIcons.
        new DownloadEntitiesIconsTask(this).execute(resources.values().toArray(new Resource[0]));
    }

    /**
     * Adds the downloaded bitmaps to the style under their resource ids and rebuilds each indexed
     * entity's properties, so entities with a fetched image show it and others keep the default
     * marker; entities missing from entityIndex are skipped and any error is only logged.
     */
    private void loadEntitiesIcons(final HashMap<String, Bitmap> bitmaps) {
        if (mMap == null) {
            return;
        }

        // The callback form waits for a loaded style before touching it.
        mMap.getStyle(style -> {
            try {
                //Add bitmap to style
                style.addImages(bitmaps);

                //Refresh entities with bitmaps
                ArrayList<HordeEntity> entities = new ArrayList<>(mCurrentTrack.entities);

                int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
                float iconSize = size / getResources().getDisplayMetrics().density;

                if (style.getImage("horde_entity_marker") == null) {
                    MapUtils.loadImage(this, style, "horde_entity_marker", R.drawable.horde_entity_marker, size, null);
                }

                // Features are updated in place, keeping the geometry updateHorde last set.
                for (HordeEntity entity : entities) {
                    Feature feature = entityIndex.get(entity._id);
                    if (feature == null) {
                        continue;
                    }

                    PointF anchor = new PointF(0.5f, 1);
                    MapMarker marker = entity.marker;

                    float scale = 1;
                    String icon = "horde_entity_marker";
                    String label = null;
                    if (marker != null) {
                        scale = (entity.marker.size > 0 ? entity.marker.size : 1);
                        if (entity.marker.anchor != null) {
                            anchor = new PointF(entity.marker.anchor.x, entity.marker.anchor.y);
                        }
                        if (!Strings.isNullOrEmpty(entity.marker.resource)) {
                            try {
                                Resource res = DataProvider.getResource(entity.marker.resource);
                                // Only images that decoded and arrived in this batch are used;
                                // otherwise the default marker stays.
                                if (res != null && bitmaps.containsKey(res._id)) {
                                    icon = res._id;
                                } else {
                                    icon = "horde_entity_marker";
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "Error while creating marker", t);
                                icon = "horde_entity_marker";
                            }
                        } else if (!Strings.isNullOrEmpty(entity.marker.label)) {
                            icon = null;
                            label = entity.marker.label;
                        } else {
                            icon = "horde_entity_marker";
                        }
                    }

                    /*
                        ID: String
                     */
                    feature.addStringProperty(PROPERTY_ENTITY, entity._id);

                    /*
                        Icon: String
                     */
                    feature.addStringProperty(PROPERTY_ICON, icon);

                    /*
                        Label: String
                     */
                    if (!Strings.isNullOrEmpty(label)) {
                        feature.addStringProperty(PROPERTY_LABEL, label);
                    }

                    /*
                        Offset: [Float, Float]
                     */
                    JsonArray iconOffset = new JsonArray();
                    iconOffset.add((0.5f - anchor.x) * iconSize);
                    iconOffset.add((1 - anchor.y) * iconSize);
                    feature.addProperty(PROPERTY_ICON_OFFSET, iconOffset);

                    /*
                        Scale: Float
                     */
                    feature.addNumberProperty(PROPERTY_SIZE, scale);

                    /*
                        Visiblity: Boolean
                     */
                    feature.addBooleanProperty(PROPERTY_VISIBLE, false);

                    entityIndex.put(entity._id, feature);
                }

                entityCollection =
                        FeatureCollection.fromFeatures(new ArrayList<>(entityIndex.values()));

                entitySource = (GeoJsonSource) style.getSourceAs(ENTITY_SOURCE);
                if (entitySource == null) {
                    entitySource = new GeoJsonSource(ENTITY_SOURCE);
                    style.addSource(entitySource);
                }
                entitySource.setGeoJson(entityCollection);

                // This variant marks icon and text optional, but it is only added when
                // loadEntities has not already created ENTITY_LAYER.
                if (style.getLayer(ENTITY_LAYER) == null) {
                    style.addLayer(new SymbolLayer(ENTITY_LAYER, ENTITY_SOURCE).withProperties(
                            PropertyFactory.iconOptional(true),
                            PropertyFactory.textOptional(true),
                            PropertyFactory.textField(get(PROPERTY_LABEL)),
                            PropertyFactory.textIgnorePlacement(true),
                            PropertyFactory.textAllowOverlap(true),
                            PropertyFactory.textOffset(get(PROPERTY_ICON_OFFSET)),
                            PropertyFactory.iconImage(get(PROPERTY_ICON)),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconOffset(get(PROPERTY_ICON_OFFSET)),
                            PropertyFactory.iconSize(get(PROPERTY_SIZE))
                    ));
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error loading entities icons", t);
            }
        });
    }

    /**
     * Bundled effects are loaded on resume and unloaded on pause.
     */
    private void loadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.loadSound(R.raw.timer_tick);
            mSoundPlayer.loadSound(R.raw.point_triggered);
            mSoundPlayer.loadSound(R.raw.buzzer);
            mSoundPlayer.loadSound(R.raw.score_ring);
        }
    }

    private void unloadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.unloadSound(R.raw.timer_tick);
            mSoundPlayer.unloadSound(R.raw.point_triggered);
            mSoundPlayer.unloadSound(R.raw.buzzer);
            mSoundPlayer.unloadSound(R.raw.score_ring);
        }
    }

    /**
     * Taps on a marker or entity are consumed; any other tap becomes a test-mode proxy position,
     * and nothing happens before points are loaded.
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if (mMap == null || mPoints == null) {
            return false;
        }

        // Hit test at the tap position against both symbol layers.
        PointF screenPoint = mMap.getProjection().toScreenLocation(point);
        List<Feature> features = mMap.queryRenderedFeatures(screenPoint, MARKER_LAYER, ENTITY_LAYER);
        Feature feature = null;

        if (features.size() > 0) {
            // Get the first feature within the list if one exist
            feature = features.get(0);
        }

        if (feature != null) {
            // Consume taps on markers and entities
            return true;
        }

        Location latLngLocation = MapUtils.createLocation(point);
        setupLocationProxy(latLngLocation);

        return false;
    }

    /**
     * In test mode, turns a tapped position into an offset from the last raw reading, unplaces
     * entities far from the tapped spot, stores the offset, and replays the raw reading so the
     * player jumps there at once.
     */
    private void setupLocationProxy(Location location) {
        if (!PrefUtils.isTestModeEnabled(this)) {
            return;
        }

        // Cleared first, so with no raw reading yet or a null tap the proxy is removed.
        mLocationProxy = null;

        if (location != null && mBaseLocation != null) {
            Location proxy = new Location("");
            // Offset is tapped minus raw, for example a tap at 45.0010/4.9980 with raw
            // 45.0000/5.0000 stores 0.0010/-0.0020.
            proxy.setLatitude(location.getLatitude() - mBaseLocation.getLatitude());
            proxy.setLongitude(location.getLongitude() - mBaseLocation.getLongitude());
            mLocationProxy = proxy;

            if (mCurrentTrack.entities != null) {
                for (HordeEntity entity : mCurrentTrack.entities) {
                    if (entity.location == null) {
                        continue;
                    }

                    double dist = location.distanceTo(entity.location);
                    // Entities beyond 1000 m of the new position are unplaced; updateHorde spawns
                    // them again on its next tick.
                    if (dist > MAX_DISTANCE_PROXY_RESPAWN) {
                        entity.location = null;
                    }
                }
            }
        }

        DataProvider.setLocationProxy(mLocationProxy);

        // Replaying the raw reading applies the new offset at once instead of waiting for the next
        // update.
        onLocationChanged(mBaseLocation);
    }

    private void updateMapInset() {
        // Resets the map padding and UI margins to zero.
        setMapInsets(0, 0, 0, 0);
    }

    /**
     * Stores the insets and, only when they differ from the live map padding, applies them as
     * padding and as compass, logo and attribution margins.
     */
    public void setMapInsets(int left, int top, int right, int bottom) {
        mMapInsets.set(left, top, right, bottom);
        if (mMap != null) {
            int[] padding = mMap.getPadding();
            if (left == padding[0] && top == padding[1] && right == padding[2] && bottom == padding[3]) {
                return;
            }

            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
            mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
            mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
            mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        }
    }

    /**
     * Same as the int overload, taking the four insets from a Rect.
     */
    public void setMapInsets(Rect insets) {
        mMapInsets.set(insets.left, insets.top, insets.right, insets.bottom);
        if (mMap != null) {
            int[] padding = mMap.getPadding();
            if (insets.left == padding[0] && insets.top == padding[1] && insets.right == padding[2] && insets.bottom == padding[3]) {
                return;
            }

            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
            mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
            mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
            mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        }
    }

    /**
     * The scale depends on zoom and the latitude of the camera target.
     */
    private void updateMapScale() {
        if (mMap == null || mMapScale == null) {
            return;
        }

        CameraPosition position = mMap.getCameraPosition();
        mMapScale.update((float) position.zoom, position.target.getLatitude());
    }

    /**
     * Zooms in on the user's location if the map is zoomed out, and toggles between
     * tracking and compass tracking camera modes.
     */
    public void onMyLocationButtonClick() {
        // Needs both the map and an activated location component.
        if (mMap == null || mLocationComponent == null) {
            return;
        }

        CameraPosition position = mMap.getCameraPosition();
        // Zooms in to MAP_FOCUS_ZOOM only when farther out and a position is known.
        if (position.zoom < MAP_FOCUS_ZOOM && mCurrentLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation), MAP_FOCUS_ZOOM));
        }

        // Toggles on the stored mode: TRACKING becomes TRACKING_COMPASS and any other mode becomes
        // TRACKING; onCameraTrackingChanged then updates the stored mode and icon.
        if (mLocationComponentCameraMode == CameraMode.TRACKING) {
            mLocationComponent.setCameraMode(CameraMode.TRACKING_COMPASS);
        } else {
            mLocationComponent.setCameraMode(CameraMode.TRACKING);
        }

        updateMyLocationButton();
    }

    /**
     * Fits the camera to the player, every point marker and every route vertex with an xlarge
     * margin, but no closer than MAP_FOCUS_ZOOM.
     */
    private void moveToBounds() {
        if (mMap == null) {
            return;
        }

        List<LatLng> pointsList = new ArrayList<>();
        if (mCurrentLocation != null) {
            pointsList.add(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
        }
        if (pointCollection != null) {
            for (Feature point : pointCollection.features()) {
                for (Point c : TurfMeta.coordAll(point, false)) {
                    pointsList.add(new LatLng(c.latitude(), c.longitude()));
                }
            }
        }
        if (routeCollection != null) {
            for (Feature point : routeCollection.features()) {
                for (Point c : TurfMeta.coordAll(point, false)) {
                    pointsList.add(new LatLng(c.latitude(), c.longitude()));
                }
            }
        }
        // A single coordinate is doubled so the bounds builder gets two points; with none the
        // builder throws and the camera stays where it is.
        if (pointsList.size() == 1) {
            pointsList.add(pointsList.get(0));
        }

        LatLngBounds bounds = null;
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.includes(pointsList);
            bounds = builder.build();
        } catch (Exception e) {
            // Not enough points to build bounds
        }
        if (bounds == null) {
            return;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.xlarge_margin));
        CameraPosition position = cameraUpdate.getCameraPosition(mMap);

        // Zoom is capped at MAP_FOCUS_ZOOM, so a lone point that would fit at zoom 20 is shown at
        // 16.
        if (position == null || position.zoom > MAP_FOCUS_ZOOM) {
            position = new CameraPosition.Builder(position).zoom(MAP_FOCUS_ZOOM).build();
        }

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }


    /**
     * Background decoder for entity marker images: resolves each resource, waits for its bitmap,
     * scales it to the marker height, and hands the id-to-bitmap map back on the main thread if
     * the activity still exists.
     */
    private static class DownloadEntitiesIconsTask extends AsyncTask<Resource, Void, HashMap<String, Bitmap>> {

        private final WeakReference<HordeTrackActivity> activityRef;

        DownloadEntitiesIconsTask(HordeTrackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected HashMap<String, Bitmap> doInBackground(Resource... params) {
            HordeTrackActivity activity = activityRef.get();

            if (activity == null) {
                return null;
            }

            HashMap<String, Bitmap> bitmaps = new HashMap<>();

            int size = activity.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
            for (Resource res : params) {
                String sourceFile = ResourceLoader.getBestAvailableResource(activity, res);
                if (sourceFile != null) {

                    try {
                        Future<Bitmap> request = ResourceLoader.loadBitmap(activity, sourceFile);
                        // Blocks this worker thread until the bitmap loads.
                        Bitmap bitmap = request.get();
                        if (bitmap != null) {
                            //Create bitmap with icon size
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (size * ((float) bitmap.getWidth() / (float) bitmap.getHeight())), size, true);
                            bitmaps.put(res._id, bitmap);
                        }
                    } catch (Throwable throwable) {
                        Log.e(TAG, "Error loading marker image", throwable);
                    }
                }
            }

            return bitmaps;
        }

        @Override
        protected void onPostExecute(HashMap<String, Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            HordeTrackActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (bitmaps == null) {
                return;
            }

            activity.loadEntitiesIcons(bitmaps);
        }
    }

    @Override
    public void onCameraTrackingChanged(int currentMode) {
        mLocationComponentCameraMode = currentMode;
        updateMyLocationButton();
    }

    @Override
    public void onCameraTrackingDismissed() {
        updateMyLocationButton();
    }

    /**
     * Succeeds the track when the player is inside the radius of an active point, choosing the
     * closest among qualifying points, then stops the loops, plays feedback, records the score
     * and, after TRANSITION_DELAY, launches that point's scenario if any and finishes.
     */
    private void checkObjectives() {
        if (validated) {
            return;
        }

        if (mCurrentLocation == null) {
            return;
        }

        if (mCurrentTrack == null) {
            return;
        }

        if (mCurrentTrack.points == null) {
            return;
        }

        ObjectivePoint match = null;
        double distance = Double.MAX_VALUE;
        // Example: at 8 m from point A with radius 10 and 5 m from point B with radius 4, only A
        // qualifies because 5 m exceeds B's radius.
        for (ObjectivePoint p : mCurrentTrack.points) {
            if (!p.active || p.location == null) {
                continue;
            }
            double d = mCurrentLocation.distanceTo(p.location);
            if (d > p.distance) {
                continue;
            }
            if (d < distance) {
                match = p;
                distance = d;
            }
        }
        if (match == null) {
            return;
        }

        // Clearing all handler messages stops the horde loop, countdown and timer checks before
        // the exit is scheduled.
        mHandler.removeCallbacksAndMessages(null);

        // Set before any feedback so later readings or the countdown cannot decide the track a
        // second time.
        validated = true;

        mAudioPlayer.stopAll();
        if (mPanicAnimator != null) {
            mPanicAnimator.stop();
        }

        mSoundPlayer.play(R.raw.point_triggered, 1.0f);
        VibrationUtil.vibratePattern(this, 0, 100);

        // The score is computed, reported, added to the total and saved with the track before it
        // is shown.
        mCurrentTrack.score = calculateScore();
        SessionProvider.reportTrackScoreEvent(mCurrentTrack._id, mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.addToScore(mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.updateTrack(mCurrentTrack);

        if (mCurrentTrack.maxScore > 0) {
            showScore(mCurrentTrack.score, mCurrentTrack.maxScore);
        }

        // The matched point's scenario is captured now because the runnable runs later.
        final String scenario = match.scenario;
        // finish() runs right after the scenario launch, so this screen leaves the stack either
        // way.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Strings.isNullOrEmpty(scenario)) {
                    launchScenario(scenario);
                }
                finish();
            }
        }, TRANSITION_DELAY);
    }

    /**
     * Ends the track when time runs out with the same teardown and scoring as a success, then
     * launches the track's failure scenario or, without one, just finishes.
     */
    private void handleFailure() {
        if (validated) {
            return;
        }

        if (mCurrentTrack == null) {
            return;
        }

        mHandler.removeCallbacksAndMessages(null);

        validated = true;

        mAudioPlayer.stopAll();
        if (mPanicAnimator != null) {
            mPanicAnimator.stop();
        }

        mCurrentTrack.score = calculateScore();
        SessionProvider.reportTrackScoreEvent(mCurrentTrack._id, mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.addToScore(mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.updateTrack(mCurrentTrack);

        if (mCurrentTrack.maxScore > 0) {
            showScore(mCurrentTrack.score, mCurrentTrack.maxScore);
        }

        // With a scenario, launchScenario starts it for result and this activity stays; only the
        // no-scenario path finishes here.
        final String scenario = mCurrentTrack.failure;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Strings.isNullOrEmpty(scenario)) {
                    launchScenario(scenario);
                } else {
                    finish();
                }
            }
        }, TRANSITION_DELAY);
    }

    /**
     * Countdown loop every 25 ms: updates the remaining time, changes display mode in the last 10
     * s, calls handleFailure at zero, and plays ticks at an interval that shrinks as time passes.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (!validated && mCurrentTrack != null && mCurrentTrack.timeLimit > 0 && mCurrentTrack.startTime > 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - mCurrentTrack.startTime;
                // Times are in ms and timeLimit in seconds, so a 300 s limit with 100 s elapsed
                // leaves 200000 ms.
                long remaining = mCurrentTrack.timeLimit * 1000 - elapsed;

                // The easing gets a start of 2000 ms, a change of -1800 ms and the full limit as
                // duration, so the tick gap moves from 2000 toward 200 ms as the deadline nears.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, UPDATE_DELAY, BEEP_INTERVAL_MIN - UPDATE_DELAY, mCurrentTrack.timeLimit * 1000);

                // Above 10 s the normal display is used, the last 10 s pass true as the second
                // argument, and at zero the display is pinned to 0 and this run returns without
                // reposting after handleFailure clears the handler.
                if (remaining > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                } else if (remaining > 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    handleFailure();
                    return;
                }

                if (mCurrentTrack.timerTick) {
                    // The first run plays at once because mLastBeep is 0, then a tick plays
                    // whenever the current gap has passed.
                    if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                        mLastBeep = now;
                        if (mSoundPlayer != null) {
                            mSoundPlayer.play(R.raw.timer_tick, 1.0f);
                        }
                    }
                }
            }

            // Reposts even when the track is decided or untimed; only removing handler callbacks
            // ends it.
            mHandler.postDelayed(this, 25);
        }
    };

    /**
     * Horde loop every UPDATE_DELAY ms; entities move only while the track is undecided.
     */
    private Runnable mUpdateHordeThread = new Runnable() {
        @Override
        public void run() {
            if (!validated) {
                updateHorde();
            }

            if (mHandler != null) {
                mHandler.postDelayed(this, UPDATE_DELAY);
            }
        }
    };

    /**
     * Experience timer loop every TIMERS_CHECK_INTERVAL ms, started in onResume and removed in
     * onPause.
     */
    private Runnable mCheckTimers = new Runnable() {
        @Override
        public void run() {
            checkTimers();

            if (mHandler != null) {
                mHandler.postDelayed(this, TIMERS_CHECK_INTERVAL);
            }
        }
    };

    /**
     * Fires each started, untriggered experience timer whose duration in seconds has run out: it
     * marks it triggered, reports it, saves the experience, then queues and runs its actions. A 60
     * s timer started 61 s ago has -1000 ms left and fires once.
     */
    private void checkTimers() {
        if (mCurrentExperience != null && mCurrentExperience.timers != null) {
            for (Timer t : mCurrentExperience.timers.values()) {
                if (t.startTime > 0 && !t.triggered) {
                    long elapsed = System.currentTimeMillis() - t.startTime;
                    long remaining = t.duration * 1000 - elapsed;
                    if (remaining <= 0) {
                        t.triggered = true;
                        SessionProvider.reportTimerEndedEvent(t._id, t.name);
                        // Saved before running actions so the triggered flag persists even if an
                        // action leaves this screen.
                        DataProvider.setCurrentExperience(mCurrentExperience);
                        if (t.actions != null) {
                            DataProvider.addPendingActions(t.actions);
                            handlePendingActions();
                        }
                    }
                }
            }
        }
    }

    /**
     * Ascending by point order; points with equal order keep their relative position because
     * Collections.sort is stable.
     */
    private static class PointOrderComparator implements Comparator<ObjectivePoint> {
        @Override
        public int compare(ObjectivePoint p1, ObjectivePoint p2) {
            return p1.order - p2.order;
        }
    }

    /**
     * Drains the pending action queue from DataProvider in order. Most actions are applied and
     * removed; end_session, load_scenario and load_track leave the screen and return at once,
     * saving any actions still queued behind them. Point actions only set a flag, so the map is
     * rebuilt once after the loop.
     */
    public void handlePendingActions() {
        LinkedList<Action> actions = DataProvider.getPendingActions();
        // A missing queue is treated as empty.
        if (actions == null) {
            actions = new LinkedList<>();
        }

        boolean reload = false;
        for (Iterator<Action> it = actions.iterator(); it.hasNext(); ) {
            Action action = it.next();
            // Ends the whole session: the queue is dropped, continuation is cleared, and the
            // experience list opens, behind a PIN screen when lock task mode is on.
            if ("end_session".equals(action.type)) {
                DataProvider.setPendingActions(null);
                DataProvider.markShouldContinue(false);
                //Report session end
                SessionProvider.endSession();
                if (AdminUtils.isLockTaskModeEnabled(this)) {
                    Intent experiencesIntent = ExperiencesActivity.getLaunchIntent(this);
                    Intent pinCodeIntent = PinCodeActivity.getLaunchIntent(this, Config.getInstance().getKioskPin(), false);
                    startActivities(new Intent[]{experiencesIntent, pinCodeIntent});
                } else {
                    ExperiencesActivity.launch(this, false);
                }
                finish();
                return;
            } else if ("load_scenario".equals(action.type)) {
                // The action is removed and the rest saved before launching, so the scenario does
                // not see it again.
                it.remove();
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario, action.module);
                return;
            } else if ("load_module".equals(action.type)) {
                //Not supported
                it.remove();
                continue;
            } else if ("add_score".equals(action.type)) {
                // Adds the same value to both score and maximum score.
                DataProvider.addToScore(action.score, action.score);
                it.remove();
                continue;
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                it.remove();
                reload = true;
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                it.remove();
                reload = true;
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                it.remove();
                reload = true;
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                it.remove();
                reload = true;
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                it.remove();
                reload = true;
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                it.remove();
                reload = true;
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                it.remove();
                reload = true;
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                it.remove();
                reload = true;
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                // Timer actions change the experience in DataProvider, so the local copy is
                // reread.
                mCurrentExperience = DataProvider.getCurrentExperience();
                it.remove();
                continue;
            } else if ("stop_timer".equals(action.type)) {
                DataProvider.stopTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                it.remove();
                continue;
            } else if ("start_timer".equals(action.type)) {
                DataProvider.startTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                it.remove();
                continue;
            } else if ("load_track".equals(action.type)) {
                // Switches the current track, saves the rest of the queue and hands over to
                // loadTrack, which reaches this same instance through onNewIntent for a horde
                // track.
                DataProvider.setCurrentTrack(action.track);
                it.remove();
                DataProvider.setPendingActions(actions);
                Track track = DataProvider.getTrack(action.track);
                if (track != null) {
                    loadTrack(track);
                }
                return;
            } else {
                //Command not handled
                it.remove();
                continue;
            }
        }

        // The remaining queue is saved back, including when it is now empty.
        DataProvider.setPendingActions(actions);

        // One rebuild covers any number of point changes.
        if (reload) {
            loadMap();
        }
    }

    /**
     * Makes the track current, reports it and opens the activity for its type; this screen then
     * finishes with RESULT_OK unless the type is normal or horde, and an unknown type finishes
     * without opening anything. A horde launch reaches this instance through onNewIntent, so it
     * stays.
     */
    private void loadTrack(Track track) {
        //Load current track
        boolean finish = true;
        DataProvider.setCurrentTrack(track._id);
        //Report loaded track
        SessionProvider.reportTrackLoadedEvent(track);
        //Launch the appropriate activity
        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
            finish = false;
        } else if ("qrcode_visit".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
            finish = false;
        } else if ("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }
        if (finish) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The score shrinks with the share of elapsed time spent in aggro: maxScore times (elapsed
     * minus aggroDuration) over elapsed, clamped to 0..1. With 100 s elapsed, 25 s of aggro and
     * maxScore 200 it gives 150. Elapsed is at least 1 ms so the division is defined, and without
     * a start time the score is 0.
     */
    private int calculateScore() {
        if (mCurrentTrack != null && mCurrentTrack.startTime > 0) {
            long now = System.currentTimeMillis();
            long elapsed = Math.max(now - mCurrentTrack.startTime, 1);
            float ratio = Math.min(Math.max((elapsed - mCurrentTrack.aggroDuration) / (float) elapsed, 0), 1);
            return (int) (mCurrentTrack.maxScore * ratio);
        }

        return 0;
    }

    /**
     * After SCORE_DELAY, plays the ring for a positive score or the buzzer for zero and animates
     * the score template text.
     */
    private void showScore(final int score, final int maxScore) {
        mBigScore.postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      int buzzer = score > 0 ? R.raw.score_ring : R.raw.buzzer;
                                      playSound(buzzer);

                                      mScoreAnimator.start(getString(R.string.module_score_complete_template, score, maxScore));
                                  }
                              }
                , SCORE_DELAY
        );
    }

    private void launchScenario(String scenarioId) {
        launchScenario(scenarioId, null);
    }

    /**
     * An empty scenario id just finishes; otherwise the scenario opens for result and this
     * activity stays underneath.
     */
    private void launchScenario(String scenarioId, String moduleId) {
        if (Strings.isNullOrEmpty(scenarioId)) {
            finish();
        } else {
            Intent intent = ScenarioActivity.getLaunchIntent(this, scenarioId, moduleId);
            startActivityForResult(intent, REQ_SCENARIO);
        }
    }

    /**
     * The three music states share playMusic, each under its own tag.
     */
    private void playNormalMusic() {
        playMusic(mCurrentTrack.music, "horde_normal_music");
    }

    private void playAggroMusic() {
        playMusic(mCurrentTrack.aggroMusic, "horde_aggro_music");
    }

    private void playEnrageMusic() {
        playMusic(mCurrentTrack.enrageMusic, "horde_enrage_music");
    }

    /**
     * Starts looping music under a tag unless that tag is already playing, so the updateHorde
     * calls every 2 s do not restart it; a pending music download is cancelled first so only the
     * latest request plays. An empty resource does nothing and keeps the current music.
     */
    private void playMusic(String resource, final String tag) {
        if (!Strings.isNullOrEmpty(resource) && !mAudioPlayer.isPlaying(tag)) {

            if (mSoundRequest != null) {
                mSoundRequest.cancel(true);
            }

            String sourceFile = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resource));
            if (sourceFile != null) {
                mSoundRequest = ResourceLoader.downloadFile(this, sourceFile);
                mSoundRequest.setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File resource) {
                        if (e != null) {
                            Log.e(TAG, "Error loading sound", e);
                        }

                        if (resource != null) {
                            try {
                                // Music is requested looping and exclusive under its tag, unlike
                                // the one-shot sounds.
                                mAudioPlayer.playTrackExclusive(tag, Uri.fromFile(resource), true);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error playing sound", ex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Picks one entity sound at random among entities that have one; repeated sounds weigh more,
     * so with a, a and b the sound a plays two times in three.
     */
    private void playEntitySound() {
        if (mCurrentTrack == null) {
            return;
        }

        ArrayList<String> sounds = new ArrayList<>();
        if (mCurrentTrack.entities != null) {
            for (HordeEntity entity : mCurrentTrack.entities) {
                if (!Strings.isNullOrEmpty(entity.sound)) {
                    sounds.add(entity.sound);
                }
            }
        }

        if (sounds.size() > 0) {
            playSound(sounds.get(mRandom.nextInt(sounds.size())));
        }
    }

    /**
     * Fetches a resource sound as a file and plays it once without looping; errors are logged.
     */
    private void playSound(String resource) {
        if (!Strings.isNullOrEmpty(resource)) {
            String sourceFile = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resource));
            if (sourceFile != null) {
                ResourceLoader.downloadFile(this, sourceFile).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File resource) {
                        if (e != null) {
                            Log.e(TAG, "Error loading sound", e);
                        }

                        if (resource != null) {
                            try {
                                mAudioPlayer.playTrack(Uri.fromFile(resource), false);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error playing sound", ex);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Plays a bundled raw sound once through the audio player; errors are logged.
     */
    private void playSound(int resource) {
        try {
            mAudioPlayer.playTrack(resource, false);
        } catch (Exception e) {
            Log.e(TAG, "Error playing sound", e);
        }
    }

    /**
     * One horde tick: decides enrage, spawns or moves each entity, flags panic when any is within
     * its aggro distance, refreshes the entity layer, switches music and the panic overlay, plays
     * occasional entity sounds, adds up time spent in aggro and saves a snapshot every
     * SNAPSHOT_DELAY.
     */
    private void updateHorde() {
        if (mCurrentTrack == null) {
            return;
        }

        boolean enraged = false;
        boolean panic = false;

        long now = System.currentTimeMillis();
        // enrageTime is in seconds from the track start, so 600 enrages ten minutes in.
        if (mCurrentTrack.enrageTime > 0 && (mCurrentTrack.startTime + mCurrentTrack.enrageTime * 1000) < now) {
            enraged = true;
        }

        if (mCurrentTrack.entities != null) {
            for (HordeEntity entity : mCurrentTrack.entities) {
                // Without a player position entities neither spawn nor move.
                if (mCurrentLocation == null) {
                    continue;
                }

                // Same ring sampling as in loadEntities; lastMove is set so the first step is
                // measured from the spawn.
                if (entity.location == null) {
                    Location baseLocation;
                    if (mCurrentTrack.spawnLocation != null) {
                        baseLocation = mCurrentTrack.spawnLocation;
                    } else {
                        baseLocation = mCurrentLocation;
                    }

                    float dist = mRandom.nextFloat() * (entity.spawnDistanceMax - entity.spawnDistanceMin) + entity.spawnDistanceMin;
                    dist *= DEGREES_BY_KM;
                    float rand = mRandom.nextFloat();
                    float θ = mRandom.nextFloat();

                    double degreesLat = dist * Math.sqrt(rand);
                    double degreesLng = dist * Math.sqrt(rand);

                    double w = degreesLat * Math.sin(θ * 2d * Math.PI);
                    double t = degreesLng * Math.cos(θ * 2d * Math.PI);

                    double lng = t / Math.cos(Math.toRadians(baseLocation.getLatitude()));
                    double lat = w;

                    Location location = new Location("");
                    location.setLatitude(baseLocation.getLatitude() + lat);
                    location.setLongitude(baseLocation.getLongitude() + lng);

                    entity.location = location;

                    entity.lastMove = now;
                } else {

                    // Distance in metres from the player before this tick's move.
                    double dist = mCurrentLocation.distanceTo(entity.location);

                    // An entity with no lastMove starts its clock now, so its first step has zero
                    // length.
                    if (entity.lastMove <= 0) {
                        entity.lastMove = now;
                    }

                    float forget = mRandom.nextFloat();

                    // The entity chases when enraged, inside aggro distance, or when the roll
                    // reaches moveRandomness: with 0.3 a far entity chases on about 70% of ticks,
                    // with 0 it always chases, and above 1 it only chases inside aggro range or
                    // when enraged.
                    if (enraged || dist <= entity.aggroDistance || forget >= entity.moveRandomness) { //Aggro or enraged or no "forgetfulness"
                        float deltaTime = (now - entity.lastMove) / 1000f;
                        // Step length is speed times seconds since the last move, so speed 2 over
                        // 2 s gives 4, compared against the distance in metres.
                        double maxDelta = entity.speed * deltaTime;

                        // When the step would reach or pass the player the entity lands on the
                        // player; otherwise it moves the fraction step over distance of the gap,
                        // so 4 over 40 covers a tenth of both the latitude and longitude
                        // difference.
                        if (dist < maxDelta) {
                            //Close enough to move directly to user location
                            entity.location = new Location(mCurrentLocation);
                        } else {
                            //Move straight to user
                            double[] dd = new double[]{entity.location.getLatitude() - mCurrentLocation.getLatitude(), entity.location.getLongitude() - mCurrentLocation.getLongitude()};
                            dd[0] *= maxDelta / dist;
                            dd[1] *= maxDelta / dist;

                            entity.location.setLatitude(entity.location.getLatitude() - dd[0]);
                            entity.location.setLongitude(entity.location.getLongitude() - dd[1]);
                        }
                    } else { //Idle or lost attention: random wander

                        // Wander step: the same step length, scaled by DEGREES_BY_KM and spread by
                        // a random radius and angle, with the longitude part divided by
                        // cos(latitude) as in spawning.
                        float deltaTime = (now - entity.lastMove) / 1000f;
                        double maxDelta = entity.speed * deltaTime;

                        maxDelta *= DEGREES_BY_KM;
                        float rand = mRandom.nextFloat();
                        float θ = mRandom.nextFloat();

                        double degreesLat = maxDelta * Math.sqrt(rand);
                        double degreesLng = maxDelta * Math.sqrt(rand);

                        double w = degreesLat * Math.cos(θ * 2d * Math.PI);
                        double t = degreesLng * Math.sin(θ * 2d * Math.PI);

                        double lng = w / Math.cos(Math.toRadians(entity.location.getLatitude()));
                        double lat = t;

                        entity.location.setLatitude(entity.location.getLatitude() + lat);
                        entity.location.setLongitude(entity.location.getLongitude() + lng);
                    }
                }

                // Panic uses the distance after the move, so an entity that just closed in counts
                // this tick.
                double dist = mCurrentLocation.distanceTo(entity.location);
                if (dist <= entity.aggroDistance) {
                    panic = true;
                }

                // Every processed entity records this tick as its last move.
                entity.lastMove = now;

                if (entityIndex != null) {
                    Feature feature = entityIndex.get(entity._id);
                    if (feature != null) {
                        // Geometry is replaced while the icon, label, offset and size properties
                        // are carried over.
                        feature = Feature.fromGeometry(Point.fromLngLat(entity.location.getLongitude(), entity.location.getLatitude()), feature.properties());
                        entityIndex.put(entity._id, feature);
                    }
                }
            }
        }

        // All entity features are republished once per tick.
        if (entitySource != null) {
            entityCollection = FeatureCollection.fromFeatures(new ArrayList<>(entityIndex.values()));
            entitySource.setGeoJson(entityCollection);
        }

        // Panic wins over enrage for the music; both show the pulsing overlay and vibrate on each
        // tick, and a calm tick restores the normal music and hides the overlay.
        if (panic) {
            playAggroMusic();
            VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_BAD);
            mPanicLayer.setVisibility(View.VISIBLE);
            if (!mPanicAnimator.isRunning()) {
                mPanicAnimator.start();
            }
        } else {
            if (enraged) {
                playEnrageMusic();
                VibrationUtil.vibratePattern(this, VibrationUtil.PATTERN_BAD);
                mPanicLayer.setVisibility(View.VISIBLE);
                if (!mPanicAnimator.isRunning()) {
                    mPanicAnimator.start();
                }
            } else {
                playNormalMusic();
                mPanicLayer.setVisibility(View.GONE);
                mPanicAnimator.stop();
            }
        }

        // The first tick plays a sound at once because mLastEntitySound starts at 0.
        if (mLastEntitySound + ENTITY_SOUND_DELAY <= now) {
            mLastEntitySound = now;
            playEntitySound();
        }

        String state = (panic ? "aggro" : "normal");
        // Time is credited from the previous tick's state: two aggro ticks 2000 ms apart add 2000
        // ms, then the new state and time are stored for the next tick.
        if ("aggro".equals(mCurrentTrack.state) && mCurrentTrack.lastStateCheck > 0) {
            mCurrentTrack.aggroDuration += (now - mCurrentTrack.lastStateCheck);
            Log.d(TAG, "aggro duration: " + mCurrentTrack.aggroDuration);
        }
        mCurrentTrack.state = state;
        mCurrentTrack.lastStateCheck = now;

        // Entity positions and aggro time are saved at most every 10 s.
        if (mLastSnapshot + SNAPSHOT_DELAY <= now) {
            mLastSnapshot = now;
            DataProvider.updateTrack(mCurrentTrack);
            Log.d(TAG, "snapshot done");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();

        if (requestCode == REQ_BLUETOOTH_ENABLE) {
            // A refused Bluetooth request is asked again immediately.
            if (resultCode == RESULT_OK) {
                try {
                    BluetoothClient.startScanning();
                } catch (Exception e) {
                    Log.e(TAG, "Error starting bluetooth scan", e);
                }
            } else {
                //Enabling bluetooth failed, try again
                BluetoothClient.requestBluetoothEnabling(this);
            }
        } else if (requestCode == REQ_LOCK) {
            // A correct PIN ends the experience and returns to the list.
            if (resultCode == RESULT_OK) {
                DataProvider.markShouldContinue(false);
                ExperiencesActivity.launch(this, false);
                finish();
                return;
            }
        }

        // If the current track id changed, for example through a load_track action in a scenario,
        // timers are not checked here.
        if (mCurrentTrack != null && !mCurrentTrack._id.equals(DataProvider.getCurrentTrack())) {
            return;
        }

        checkTimers();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
     * Confirms leaving the experience: stopping goes through the kiosk PIN screen for result
     * REQ_LOCK when lock task mode is on, otherwise it clears continuation and opens the
     * experience list.
     */
    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (AdminUtils.isLockTaskModeEnabled(HordeTrackActivity.this)) {
                            Intent kioskIntent = PinCodeActivity.getLaunchIntent(HordeTrackActivity.this, Config.getInstance().getKioskPin());
                            startActivityForResult(kioskIntent, REQ_LOCK);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(HordeTrackActivity.this, false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "User dismissed exit warning dialog");
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Buttons are themed after show() because the dialog creates them then.
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
