/*
 * Runs a chase game on a map: an entity moves along a route segment, and the player must reach an
 * active objective point before the entity gets within its catch distance of them, reaches the
 * first objective point, passes the end of its path, or the time limit runs out. Location fixes go
 * from a fused beacon-aware location engine through LocationChangeCallback into onLocationChanged,
 * which can shift them by a test offset, feeds them to the map's location component and checks
 * objectives. A one-second Handler loop moves the entity and tests the failure cases, and a 25 ms
 * loop drives the countdown. Either outcome sets mValidated, clears all Handler work, records the
 * score and then opens a scenario or closes the screen. loadMap rebuilds the whole map style from
 * the current track, and actions queued in DataProvider can change points, timers or the track and
 * trigger that rebuild.
 */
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
import net.melvirix.android.jade.models.Map;
import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.ObjectivePoint;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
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
 * The activity handles its own map readiness, map taps, camera tracking changes and the location
 * button click, so it registers itself as the listener for each of these instead of using separate
 * listener objects.
 */
public class ChaseTrackActivity extends BaseActivity implements OnMapReadyCallback, MapboxMap.OnMapClickListener, OnCameraTrackingChangedListener, View.OnClickListener {
    private static final String TAG = ChaseTrackActivity.class.getSimpleName();

    /**
     * Refreshed in onResume and after timer actions from DataProvider; it supplies the maps,
     * segments, beacons and timers that the track refers to by id.
     */
    private Experience mCurrentExperience;
    private MapView mMapView;
    private View mExtraUi;
    private MapScaleView mMapScale;
    private MapboxMap mMap;
    private ViewGroup mContainer;
    private FloatingActionButton mFabMyLocation;

    private CardView mInstructionCard;
    private TextView tvInstruction, mBigScore;
    private ImageView mPanicLayer;

    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private Handler mHandler;
    private AudioPlayer mAudioPlayer;
    private SoundPlayer mSoundPlayer;

    private ScoreTextAnimator mScoreAnimator;
    private InfiniteFadeAnimator mPanicAnimator;

    private ChaseTrack mCurrentTrack;
    /**
     * Set once the outcome is decided, by success in checkObjectives or by handleFailure, and
     * never cleared on this instance. While it is true the chase loop skips updateChase, the
     * countdown stops, and both outcome paths return at once, so a second outcome cannot be
     * reported.
     */
    private boolean mValidated;
    private LocationEngine mLocationEngine;
    private LocationChangeCallback mLocationChangeCallback;

    /**
     * Last insets applied as map padding; setMapInsets compares new values with the map's current
     * padding before touching the map.
     */
    private Rect mMapInsets = new Rect();
    private boolean mMyLocationEnabled = false;
    private LocationComponent mLocationComponent;

    /**
     * mBaseLocation is the raw fix from the engine, and mCurrentLocation is the fix used for game
     * logic, shifted by mLocationProxy when a test offset is set.
     */
    private Location mBaseLocation = null;
    private Location mCurrentLocation = null;
    /**
     * Keeps onResume from requesting location permissions again after a denial during the life of
     * this instance.
     */
    private boolean mPermissionsRequested;
    /**
     * Holds a latitude and longitude offset rather than a position; it is added to every raw fix
     * in onLocationChanged.
     */
    private Location mLocationProxy = null;

    /**
     * Cached copy of the location component's camera mode, updated by onCameraTrackingChanged and
     * read by the location button to choose its icon and its next mode.
     */
    private int mLocationComponentCameraMode = CameraMode.NONE;
    private int mLocationComponentRenderMode = RenderMode.COMPASS;

    /**
     * Route line width is the polyline width dimension times the route or segment width (4 when
     * unset) times this factor.
     */
    private static final float SEGMENT_WIDTH_FACTOR = 0.3f;
    private static final int DEFAULT_SEGMENT_WIDTH = 4;

    /**
     * Feature property keys shared by the GeoJSON features built here and by the get() expressions
     * of the symbol and line layers; changing one side without the other leaves markers without
     * icons, sizes or offsets.
     */
    private static final String PROPERTY_ENTITY = "entity";

    private static final String PROPERTY_POINT = "point";
    private static final String PROPERTY_ICON = "icon";
    private static final String PROPERTY_LABEL = "label";
    private static final String PROPERTY_ICON_OFFSET = "icon-offset";
    private static final String PROPERTY_SIZE = "size";
    private static final String PROPERTY_VISIBLE = "visible";
    private static final String PROPERTY_COLOR = "color";
    private static final String PROPERTY_WIDTH = "width";
    /**
     * Fixed ids for sources and layers, so loadRoutes, loadPoints and loadEntity can find and
     * reuse existing ones in the style; MARKER_LAYER also sets the location puck's draw order.
     */
    private static final String ENTITY_SOURCE = "entity-source";
    private static final String ENTITY_LAYER = "entity-layer";
    private static final String MARKER_SOURCE = "marker-source";
    private static final String MARKER_LAYER = "marker-layer";
    private static final String LINE_SOURCE = "line-source";
    private static final String LINE_LAYER = "line-layer";

    /**
     * The entity's source, collection and single feature are kept so updateEntityMarker can move
     * the marker each second without rebuilding the layer.
     */
    private GeoJsonSource entitySource;
    private FeatureCollection entityCollection;
    private Feature entityFeature;
    private GeoJsonSource pointSource;
    private FeatureCollection pointCollection;
    private GeoJsonSource routeSource;
    private FeatureCollection routeCollection;

    /**
     * Active objective points keyed by id, including hidden ones; onMapClick only queries rendered
     * features once this map has been built.
     */
    private HashMap<String, ObjectivePoint> mPoints;
    /**
     * Path of the chase entity as an ordered list of vertices, filled by loadEntitySegment;
     * updateChase does nothing while it is null.
     */
    private List<LatLng> mSegment;

    /**
     * Entity sound repeats at most every 10 s, and the track is written back to DataProvider at
     * most every 10 s during the chase.
     */
    private static final int ENTITY_SOUND_DELAY = 10000;
    private static final int SNAPSHOT_DELAY = 10000;

    /**
     * Request codes, kept distinct so onRequestPermissionsResult and onActivityResult can tell
     * their callers apart.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;

    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_LOCK = 4444;

    /**
     * Timer checks run every 5 s while resumed; the chase moves once per second; the countdown
     * beep interval shrinks from 2000 ms toward 200 ms as time runs out.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5000;
    private static final int UPDATE_DELAY = 1000;
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    /**
     * Delay before leaving the screen after an outcome, and the shorter delay before the score
     * animation starts, so the score shows before the transition.
     */
    private static final int TRANSITION_DELAY = 1750;
    private static final int SCORE_DELAY = 250;

    /**
     * Zoom used by the location button and as the cap when fitting the camera to track features,
     * so fitting a small area never zooms in past 16.
     */
    private static final int MAP_FOCUS_ZOOM = 16;
    /**
     * Zero means no beep yet, which makes the first countdown tick beep at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    /**
     * Both start at zero, so the first chase update plays the entity sound and saves a snapshot
     * straight away.
     */
    private long mLastSnapshot;
    private long mLastEntitySound;

    /**
     * Plain intent with no extras; the track to show is read from DataProvider, not from the
     * intent.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, ChaseTrackActivity.class);
        return intent;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance on top of the stack, which then gets
     * onNewIntent instead of onCreate; loadTrack relies on this to switch to another chase track
     * in place.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views and players are set up before the experience and track checks,
        // because finish() on a missing experience or track still lets later lifecycle calls use
        // these fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chase_track);

        mHandler = new Handler();
        mAudioPlayer = new AudioPlayer(getApplicationContext());
        mSoundPlayer = new SoundPlayer(getApplicationContext());

        // Wraps the fused engine in a proxy; updates are delivered through
        // mLocationChangeCallback, which holds the activity only weakly.
        mLocationEngine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);

        mContainer = findViewById(R.id.container);
        mMapView = findViewById(R.id.map);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = findViewById(R.id.mapscale);
        mFabMyLocation = findViewById(R.id.fab_my_location);
        mInstructionCard = findViewById(R.id.instruction_card);
        tvInstruction = findViewById(R.id.instruction);

        mTimerText = findViewById(R.id.timer_text);
        mTimerCircle = findViewById(R.id.timer_circle);
        mPanicLayer = findViewById(R.id.panic_layer);
        mPanicAnimator = new InfiniteFadeAnimator(mPanicLayer);

        mBigScore = findViewById(R.id.big_score);
        mScoreAnimator = new ScoreTextAnimator(mBigScore);

        // MapView lifecycle calls must be forwarded by hand; onCreate has to come before
        // getMapAsync, and onMapReady then builds the map style.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mFabMyLocation.setOnClickListener(this);

        mCurrentExperience = DataProvider.getCurrentExperience();
        // Without a current experience there is nothing to play, so the experiences list opens and
        // this screen closes.
        if(mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // refreshTrack only assigns when the current track is a ChaseTrack, so on first creation a
        // missing or different-type track leaves mCurrentTrack null and the screen closes.
        refreshTrack();
        if(mCurrentTrack == null) {
            finish();
            return;
        }

        // Theme colors and assets are loaded from the experience only when one of the two parts is
        // not yet initialized, for example after the process was restarted straight into this
        // screen.
        if(mCurrentExperience != null && mCurrentExperience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        // The start time is set once and saved, so the countdown and elapsed time continue from
        // the first start when the screen is recreated.
        if(mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // Pending actions run before the rest of the setup; one of them may load a scenario or
        // another track and leave this screen right away.
        handlePendingActions();

        if(mCurrentTrack != null && !Strings.isNullOrEmpty(mCurrentTrack.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mCurrentTrack.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        } else {
            mInstructionCard.setVisibility(View.GONE);
        }

        playMusic();

        // Removing first keeps a single chase loop running even when this code path runs more than
        // once on the same Handler.
        mHandler.removeCallbacks(mUpdateChaseThread);
        mHandler.post(mUpdateChaseThread);

        // timeLimit is in seconds; for example 300 gives a 300000 ms circle interval, and the
        // circle starts already advanced by the time passed since startTime.
        if(mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit*1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mCurrentTrack.startTime, true);
            mTimerText.setTime(mCurrentTrack.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);
            // Starts the 25 ms countdown loop, which calls handleFailure once the time limit is
            // used up.
            mHandler.post(mUpdateTime);
        } else {
            findViewById(R.id.timer).setVisibility(View.GONE);
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reached when launch() brings this running instance back; it redoes the onCreate track
        // setup for the track that is now current.
        super.onNewIntent(intent);

        refreshTrack();
        if(mCurrentTrack == null) {
            finish();
            return;
        }

        if(mCurrentExperience != null && mCurrentExperience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        if(mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // If the map is not ready yet, onMapReady will call loadMap later, so only an already
        // ready map is rebuilt here.
        if(mMap != null) loadMap();

        handlePendingActions();

        if(mCurrentTrack != null && !Strings.isNullOrEmpty(mCurrentTrack.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, mCurrentTrack.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        } else {
            mInstructionCard.setVisibility(View.GONE);
        }

        playMusic();

        mHandler.removeCallbacks(mUpdateChaseThread);
        mHandler.post(mUpdateChaseThread);

        if(mCurrentTrack.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(mCurrentTrack.timeLimit*1000);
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
        // The experience is read again because other screens may have changed its timers or points
        // while this one was paused.
        mCurrentExperience = DataProvider.getCurrentExperience();

        Config.getInstance().fetch();

        mMapView.onResume();
        // The test location offset is stored in DataProvider, so it survives pause and resume and
        // is applied to new fixes.
        mLocationProxy = DataProvider.getLocationProxy();
        loadSounds();
        // The timer loop only runs while resumed; onPause removes it.
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        // Stopping before starting keeps exactly one update request registered with the engine
        // after repeated resumes.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            stopLocationUpdates();
            startLocationUpdates();
        } else if (!mPermissionsRequested) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // Bluetooth scanning only starts when the experience defines at least one beacon.
        if(isBluetoothNeeded()) startBluetooth();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops beacon scanning and location updates while in the background, and drops the sound
        // pool entries that onResume reloads.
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
        // removeCallbacksAndMessages(null) clears every loop and any pending delayed outcome
        // transition, so none of them runs after destruction.
        stopBluetooth();
        stopLocationUpdates();

        mHandler.removeCallbacksAndMessages(null);
        if(mSoundPlayer != null) mSoundPlayer.release();
        // The audio player is set to null after stopping, so later callbacks that check it for
        // null see it as released.
        if(mAudioPlayer != null) {
            mAudioPlayer.stopAll();
            mAudioPlayer = null;
        }
        if(mPanicAnimator != null) {
            mPanicAnimator.stop();
            mPanicAnimator = null;
        }
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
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
     * Builds a table from beacon MAC address to fixed position for the Bluetooth client, then
     * registers a listener filtered to those addresses and starts scanning.
     */
    private void startBluetooth() {
        LinkedHashMap<String, Location> locations = new LinkedHashMap<>();
        List<String> macAdresses = new ArrayList<>();
        if(mCurrentExperience.beacons != null) {
            for (net.melvirix.android.jade.models.Beacon beacon : mCurrentExperience.beacons) {
                try {
                    // Beacons without a MAC address or a location are skipped, and a parsing error
                    // skips only that beacon.
                    if (!Strings.isNullOrEmpty(beacon.macAddress) && beacon.location != null) {
                        macAdresses.add(beacon.macAddress);
                        Location location = new Location("");
                        location.setLatitude(beacon.location.getLatitude());
                        location.setLongitude(beacon.location.getLongitude());
                        // Beacon altitude is the stored location altitude plus the beacon's
                        // elevation, for example 120 m plus 3 m gives 123 m.
                        location.setAltitude(beacon.location.getAltitude() + beacon.elevation);
                        locations.put(beacon.macAddress, location);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing experience beacon", e);
                }
            }
        }

        BluetoothClient.initialize(getApplicationContext());
        BluetoothClient.setBeaconLocations(locations);
        try {
            MacAddressesBeaconFilter filter = new MacAddressesBeaconFilter(macAdresses);
            // The filter passes only beacons whose MAC address is in the list built above.
            filter.setMatchMacAddresses(true);
            mBeaconUpdateListener.setBeaconFilter(filter);
            BeaconManager.registerBeaconUpdateListener(mBeaconUpdateListener);
        } catch(Exception e) {
            Log.e(TAG, "Error registering bluetooth beacon update listener", e);
        }

        // When Bluetooth is off the user is offered to enable it, but scanning is still started
        // below.
        if(!BluetoothClient.isBluetoothEnabled()) {
            requestBluetooth();
        }

        try {
            BluetoothClient.startScanning();
        } catch(Exception e) {
            Log.e(TAG, "Error starting bluetooth scan", e);
        }
    }

    private void stopBluetooth() {
        // Each step has its own try so a failure to unregister does not prevent stopping the scan;
        // this runs from onPause and onDestroy even if scanning never started.
        try {
            BeaconManager.unregisterBeaconUpdateListener(mBeaconUpdateListener);
        } catch(Exception e) {
            Log.e(TAG, "Error unregistering bluetooth beacon update listener", e);
        }

        try {
            BluetoothClient.stopScanning();
        } catch(Exception e) {
            Log.e(TAG, "Error stopping bluetooth scan", e);
        }
    }

    /**
     * The listener only logs each matching beacon's MAC address and distance.
     */
    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            Log.i(TAG, "mac: " + beacon.getMacAddress() + " distance: " + beacon.getDistance());
        }
    };

    private void requestBluetooth() {
        // The snackbar stays until the user acts; its button asks the Bluetooth client to request
        // enabling from this activity.
        if(mContainer != null) {
            Snackbar snackbar = Snackbar.make(mContainer, R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BluetoothClient.requestBluetoothEnabling(ChaseTrackActivity.this);
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission in the result is handled on its own: a denial shows either a rationale
        // snackbar or a link to settings, and each grant restarts location updates, so granting
        // both fine and coarse location restarts them twice.
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION:
                for (int i = 0; i < permissions.length; i++) {
                    final String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // shouldShowRequestPermissionRationale returns false after the user chose
                        // not to be asked again, so only the settings screen can grant it then.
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
                break;
        }
    }

    private boolean checkPermissions() {
        // Only fine location is checked, although both fine and coarse are requested.
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        // Marks the request so onResume does not ask again when the permission dialog closes and
        // the activity resumes.
        mPermissionsRequested = true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_PERMISSIONS_LOCATION);
    }

    private void showLinkToSettingsSnackbar() {
        if (mContainer == null) {
            return;
        }

        // Opens this app's details page in system settings, the only way to grant a permission
        // after "never ask again".
        Snackbar.make(mContainer, R.string.permission_location_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) {
            return;
        }

        // Asks again with the same request code, so the answer goes through
        // onRequestPermissionsResult once more.
        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(ChaseTrackActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    private boolean isBluetoothNeeded() {
        // True only for a non-empty beacon list; a null experience or list means no Bluetooth.
        return mCurrentExperience != null && mCurrentExperience.beacons != null && mCurrentExperience.beacons.size() > 0;
    }

    @Override
    public void onMapReady(MapboxMap map) {
        mMap = map;
        mMap.addOnMapClickListener(this);

        // Attribution is hidden and the compass sits at the top left, matching the compass margins
        // set in setMapInsets.
        mMap.getUiSettings().setAttributionEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassGravity(Gravity.TOP | Gravity.LEFT);

        updateMapInset();
        updateMapScale();

        loadMap();

        // Unlike onResume, this asks for permission whenever it is missing, without the
        // mPermissionsRequested check.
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
     * Battery level is reported on every callback, even when the fix is null.
     */
    public void onLocationChanged(Location baseLocation) {
        SessionProvider.reportBatteryLevel(this);
        if (baseLocation == null) {
            return;
        }

        mBaseLocation = baseLocation;
        // The offset is added to the raw fix; for example a raw latitude 48.0005 plus an offset of
        // 0.001 gives 48.0015, while a copy with provider "proxy" keeps the other fields of the
        // raw fix.
        if (mLocationProxy != null) {
            Location proxied = new Location(mBaseLocation);
            proxied.setProvider("proxy");
            proxied.setLatitude(baseLocation.getLatitude() + mLocationProxy.getLatitude());
            proxied.setLongitude(baseLocation.getLongitude() + mLocationProxy.getLongitude());
            mCurrentLocation = proxied;
        }
        else
        {
            // A copy is used so later changes to mCurrentLocation cannot touch the engine's own
            // fix.
            mCurrentLocation = new Location(mBaseLocation);
        }
        SessionProvider.updateLocation(mCurrentLocation);

        // The location component was activated without its default engine, so the puck only moves
        // when fixes are pushed here.
        if(mLocationComponent != null) mLocationComponent.forceLocationUpdate(mCurrentLocation);

        // Each new fix may complete the track; checkObjectives returns at once when the outcome is
        // already decided.
        checkObjectives();
    }

    private void startLocationUpdates() {
        // The intervals come from the remote config, high accuracy is requested, and updates may
        // be batched for up to 5 s.
        if(mLocationEngine == null) return;

        LocationEngineRequest request = new LocationEngineRequest.Builder(Config.getInstance().getLocationRequestAccurateInterval())
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest())
                .setMaxWaitTime(5000)
                .build();

        try {
            // Callbacks are delivered on the main looper, so onLocationChanged can touch views and
            // map objects directly.
            mLocationEngine.requestLocationUpdates(request, mLocationChangeCallback, getMainLooper());
        } catch(Exception e) {
            Log.e(TAG, "Error requesting location updates", e);
        }

        try {
            // Asks for the last known fix as well, so the player's position is shown before the
            // first new update.
            mLocationEngine.getLastLocation(mLocationChangeCallback);
        } catch(Exception e) {
            Log.e(TAG, "Error requesting last location", e);
        }
    }

    private void stopLocationUpdates() {
        if(mLocationEngine == null) return;

        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Stores the flag and refreshes the location button so it shows or hides to match.
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    private void updateMyLocationButton() {
        // The icon shows the heading variant only in TRACKING mode, which is the mode the next
        // click will leave.
        if(mMyLocationEnabled) {
            if(mLocationComponentCameraMode == CameraMode.TRACKING) {
                mFabMyLocation.setImageResource(R.drawable.ic_my_heading);
            } else {
                mFabMyLocation.setImageResource(R.drawable.ic_my_location);
            }
            mFabMyLocation.show();
        } else {
            mFabMyLocation.hide();
        }
    }

    private void refreshTrack() {
        // Reads the current track id from DataProvider and only takes the track if it is a
        // ChaseTrack; any other type leaves mCurrentTrack unchanged.
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if(track instanceof ChaseTrack) mCurrentTrack = (ChaseTrack)track;
    }

    private void loadMap() {
        // Rebuilds the map from scratch: map fields are cleared, the track is reread, limits are
        // applied, the old style is emptied, and then a new style is built asynchronously. Callers
        // must run it on the main thread after onMapReady.
        if(mMap == null) return;

        // Clearing these first makes anything that runs before the new style is ready see no
        // points, routes or entity.
        pointSource = null;
        pointCollection = null;
        routeSource = null;
        routeCollection = null;
        mPoints = null;
        entityFeature = null;
        entitySource = null;
        entityCollection = null;

        refreshTrack();
        if(mCurrentTrack == null) {
            finish();
            return;
        }

        // Zero or negative zoom values in the track leave the map's current limits in place.
        if(mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }

        if(mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }

        if(mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
            try {
                // The track's two corners bound where the camera target can go; a bounds error is
                // reported and the camera stays unbounded.
                LatLngBounds bounds = LatLngBounds.from(mCurrentTrack.northEastBound.getLatitude(), mCurrentTrack.northEastBound.getLongitude(), mCurrentTrack.southWestBound.getLatitude(), mCurrentTrack.southWestBound.getLongitude());
                mMap.setLatLngBoundsForCameraTarget(bounds);
            } catch (Throwable e) {
                Throwable throwable = new Throwable("Track bounds error: " + e.getMessage()).fillInStackTrace();
                FirebaseCrashlytics.getInstance().recordException(throwable);
                SessionProvider.reportExceptionEvent("Track bounds error", e, false);
            }
        }

        // Every layer and source of the previous style is removed before the new style is set;
        // image sources first get a 1 by 1 bitmap.
        Style previousStyle = mMap.getStyle();
        if(previousStyle != null) {
            for(Layer l : previousStyle.getLayers()) {
                previousStyle.removeLayer(l);
            }

            for(Source s : previousStyle.getSources()) {
                if(s instanceof ImageSource) ((ImageSource) s).setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                previousStyle.removeSource(s);
            }
        }

        // The style is loaded from a bundled asset, and everything below runs only once it has
        // loaded, so all layer and source work here uses loadedStyle.
        mMap.setStyle(new Style.Builder().fromUri("asset://map_style.json"), loadedStyle -> {
            int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);

            // A bundled location marker is registered synchronously under "map_location_marker",
            // then replaced asynchronously by the track's marker resource or, when that is
            // missing, the theme's marker resource.
            MapUtils.loadImage(this, loadedStyle, "map_location_marker", R.drawable.map_location_marker, size, null);
            try {
                Resource locationMarker = null;
                if(mCurrentTrack.locationMarker != null) {
                    locationMarker = DataProvider.getResource(mCurrentTrack.locationMarker.resource);
                }
                if(locationMarker == null) locationMarker = DataProvider.getResource(Theme.getInstance().resMapLocationMarker);
                MapUtils.loadImageAsync(this, loadedStyle, "map_location_marker", locationMarker, size);
            } catch (Throwable e) {
                Log.e(TAG, "Error while creating location marker", e);
            }

            // Only maps whose keys exist in the experience are used; each key maps to a draw
            // order, null meaning 0.
            if(mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
                ArrayList<Pair<Map,Integer>> maps = new ArrayList<>();
                for(String key : mCurrentTrack.maps.keySet()) {
                    Map map = mCurrentExperience.maps.get(key);
                    if(map == null) continue;

                    Integer order = mCurrentTrack.maps.get(key);
                    if(order == null) order = 0;

                    maps.add(new Pair<>(map, order));
                }

                // Ascending sort on order, so a map with order 0 is added before one with order 2
                // and ends up under it.
                Collections.sort(maps, (lhs, rhs) -> lhs.second - rhs.second);

                for (Pair<Map, Integer> map : maps) {
                    loadTrackMap(loadedStyle, map.first);
                }
            } else {
                // Without track maps a default street raster from the config is used, at tile size
                // 512.
                loadedStyle.addSource(new RasterSource("mapbox.streets", new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
                RasterLayer streetsLayer = new RasterLayer("mapbox.streets", "mapbox.streets");
                loadedStyle.addLayer(streetsLayer);
            }

            // Routes are added before points and the entity, so lines draw under markers, and the
            // entity layer ends up above the marker layer.
            loadRoutes(loadedStyle, mCurrentTrack.routes);

            if(mCurrentTrack.points != null) {
                loadPoints(loadedStyle, mCurrentTrack.points);
            }

            if(mCurrentTrack.entities != null && mCurrentTrack.entities.size() > 0) {
                loadEntity(loadedStyle, mCurrentTrack.entities.get(0));
            }

            // The location component draws only the bearing image registered as
            // "map_location_marker", with accuracy circle and tints made transparent, and sits
            // below "marker-layer" so objective markers stay on top.
            LocationComponentOptions options = LocationComponentOptions.builder(this)
                    .elevation(0)
                    .accuracyAlpha(0)
                    .accuracyColor(android.R.color.transparent)
                    .trackingGesturesManagement(true)
                    .enableStaleState(false)
                    .bearingName("map_location_marker")
                    .foregroundTintColor(android.R.color.transparent)
                    .backgroundTintColor(android.R.color.transparent)
                    .layerBelow("marker-layer")
                    .build();

            mLocationComponent = mMap.getLocationComponent();

            // When already activated from an earlier style, it is disabled and restyled with an
            // empty layerBelow before being activated again on the new style.
            if (mLocationComponent.isLocationComponentActivated()) {
                mLocationComponent.setLocationComponentEnabled(false);
                mLocationComponent.applyStyle(LocationComponentOptions.builder(this).elevation(0).layerBelow("").build());
            }

            // useDefaultLocationEngine(false) leaves all position updates to forceLocationUpdate
            // calls from onLocationChanged.
            mLocationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, loadedStyle).locationComponentOptions(options).useDefaultLocationEngine(false).build());
            WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

            SensorManager sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);

            // The custom compass engine is only installed when both system services are available.
            if(windowManager != null && sensorManager != null) mLocationComponent.setCompassEngine(new LocationComponentCompassEngine(windowManager, sensorManager));

            mLocationComponent.setLocationComponentEnabled(true);
            mLocationComponent.addOnCameraTrackingChangedListener(this);
            mLocationComponent.setMaxAnimationFps(30);
            // Restores the cached camera and render modes, so a map rebuild keeps the tracking
            // mode the player had, and pushes the last known fix at once.
            mLocationComponent.setCameraMode(mLocationComponentCameraMode);
            mLocationComponent.setRenderMode(mLocationComponentRenderMode);
            mLocationComponent.forceLocationUpdate(mCurrentLocation);

            // Listeners are removed before being added, so rebuilding the map never registers the
            // scale update twice.
            mMap.removeOnCameraMoveListener(mScaleCameraMoveListener);
            mMap.removeOnCameraIdleListener(mScaleCameraIdleListener);
            if(mCurrentTrack.showScale) {
                mMap.addOnCameraMoveListener(mScaleCameraMoveListener);
                mMap.addOnCameraIdleListener(mScaleCameraIdleListener);
                mMapScale.setVisibility(View.VISIBLE);
                updateMapScale();
            } else {
                mMapScale.setVisibility(View.GONE);
            }

            // Collects every coordinate of the rendered point and route features to fit the
            // camera; hidden points are not in pointCollection and are left out.
            List<LatLng> positions = new ArrayList<>();
            if (pointCollection != null) {
                for (Feature feature : pointCollection.features())
                    for (Point point : TurfMeta.coordAll(feature, false))
                        positions.add(new LatLng(point.latitude(), point.longitude()));
            }
            if (routeCollection != null) {
                for (Feature feature : routeCollection.features())
                    for (Point point : TurfMeta.coordAll(feature, false))
                        positions.add(new LatLng(point.latitude(), point.longitude()));
            }

            // A single coordinate is duplicated so the bounds builder, which needs two positions,
            // can still build a zero-size box around it.
            if (positions.size() == 1) {
                positions.add(positions.get(0));
            }

            LatLngBounds bounds = null;
            // An empty list makes the builder throw; the exception is ignored and the camera stays
            // where it was.
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.includes(positions);
                bounds = builder.build();
            } catch (Exception e) {
            }

            if(bounds == null) return;

            // Fits the bounds with an extra-large margin on each side, then caps the zoom at
            // MAP_FOCUS_ZOOM, for example a fit at zoom 18.3 becomes 16 while a fit at 14 is kept.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.xlarge_margin));
            CameraPosition position = update.getCameraPosition(mMap);
            if (position == null || position.zoom > MAP_FOCUS_ZOOM)
                position = new CameraPosition.Builder(position).zoom(MAP_FOCUS_ZOOM).build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        });
    }

    /**
     * Adds one track map to the style according to its type; unknown types add nothing. Ground and
     * tile maps load asynchronously, so a hidden placeholder layer holds their place in the layer
     * order until their data arrives.
     */
    private void loadTrackMap(Style style, Map map) {
        if(style == null) return;
        if(map == null) return;

        if("ground".equals(map.type)) {
            if(!Strings.isNullOrEmpty(map.resource)) {
                // The placeholder is added now in sorted order; when the image arrives the raster
                // layer is put below it and the placeholder removed, so a late image still lands
                // at the right depth.
                addPlaceHolderLayer(style, map._id);
                Resource resource = DataProvider.getResource(map.resource);
                String path = ResourceLoader.getBestAvailableResource(this, resource);
                if(path != null) {
                    // The callback may run after the style changed; each failure is logged and
                    // reported, and the placeholder then stays in the style.
                    ResourceLoader.loadBitmap(this, path).setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if(e != null) {
                                Log.e(TAG, "Error loading ground layer", e);
                                Throwable throwable = new Throwable("Ground layer not loaded: " + e.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(throwable);
                                SessionProvider.reportExceptionEvent("Ground layer not loaded", e, false);
                                return;
                            }

                            if(result != null) {
                                try {
                                    // Corners go top left, top right, bottom right, bottom left,
                                    // built from the north-east and south-west bounds of the map.
                                    LatLngQuad latLngQuad = new LatLngQuad(
                                            new LatLng(map.northEastBound.getLatitude(), map.southWestBound.getLongitude()),
                                            new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()),
                                            new LatLng(map.southWestBound.getLatitude(), map.northEastBound.getLongitude()),
                                            new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude())
                                    );

                                    style.addSource(new ImageSource(map._id, latLngQuad, result));
                                    replacePlaceHolderLayer(style, new RasterLayer(map._id, map._id));
                                } catch(Exception ex) {
                                    Log.e(TAG, "Error loading ground layer", ex);
                                    Throwable throwable = new Throwable("Ground layer not loaded: " + ex.getMessage()).fillInStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(throwable);
                                    SessionProvider.reportExceptionEvent("Ground layer not loaded", ex, false);
                                }
                            }
                        }
                    });
                }
            }
        } else if("tiles".equals(map.type)) {
            if(!Strings.isNullOrEmpty(map.resource)) {
                addPlaceHolderLayer(style, map._id);
                Resource resource = DataProvider.getResource(map.resource);
                String path = ResourceLoader.getBestAvailableResource(this, resource);
                // The tile package is downloaded as one archive file; its name without the
                // extension becomes the folder name, for example "city.zip" unpacks to a folder
                // "city".
                ResourceLoader.downloadFile(this, path).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if(e != null) {
                            Log.e(TAG, "Error loading tile layer", e);
                            Throwable throwable = new Throwable("Tile layer not loaded: " + e.getMessage()).fillInStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            SessionProvider.reportExceptionEvent("Tile layer not loaded", e, false);
                            return;
                        }

                        if(result != null) {
                            try {
                                String fileName = result.getName();
                                fileName = fileName.substring(0, fileName.lastIndexOf('.'));

                                File target = new File(ResourceLoader.getResourceFolder(ChaseTrackActivity.this), fileName);
                                // An existing folder is reused without unzipping again; a new
                                // archive is unpacked into a ".tmp" folder first and renamed, so a
                                // half-finished unzip is never used as the tile folder.
                                if (!target.exists()) {
                                    File wip = new File(ResourceLoader.getResourceFolder(ChaseTrackActivity.this), fileName + ".tmp");
                                    ZipUtils.unzip(result, wip);
                                    wip.renameTo(target);
                                }

                                String tileUrl = map.url;
                                // Without a URL template the tiles are read as {z}/{x}/{y}.png
                                // inside the unpacked folder.
                                if (Strings.isNullOrEmpty(tileUrl)) {
                                    tileUrl = "{z}/{x}/{y}.png";
                                }

                                // A negative tile size falls back to 256, while 0 is passed
                                // through as given.
                                int tileSize = map.tileSize >= 0 ? map.tileSize : 256;

                                // The template is appended to the folder's file URI, giving a
                                // local tile URL for the raster source.
                                Uri tileUri = Uri.withAppendedPath(Uri.fromFile(target), tileUrl);
                                if (tileUri != null) {
                                    style.addSource(new RasterSource(map._id, new TileSet("tileset", tileUri.toString()), tileSize));
                                    replacePlaceHolderLayer(style, new RasterLayer(map._id, map._id));
                                }
                            } catch(Exception ex) {
                                Log.e(TAG, "Error loading tile layer", ex);
                                Throwable throwable = new Throwable("Tile layer not loaded: " + ex.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(throwable);
                                SessionProvider.reportExceptionEvent("Tile layer not loaded", ex, false);
                            }
                        }
                    }
                });
            }
        } else if("onlineTiles".equals(map.type)) {
            // Online tiles need a URL, which is used as the tile template with the same tile size
            // rule; the layer is added at once, without a placeholder.
            if(!Strings.isNullOrEmpty(map.url)) {
                int tileSize = map.tileSize >= 0 ? map.tileSize : 256;
                style.addSource(new RasterSource(map._id, new TileSet("tileset", map.url), tileSize));
                RasterLayer layer = new RasterLayer(map._id, map._id);
                style.addLayer(layer);
            }
        } else if("normal".equals(map.type)) {
            // The named base map types use URLs from the remote config at tile size 512.
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
            RasterLayer layer = new RasterLayer(map._id, map._id);
            style.addLayer(layer);
        } else if("hybrid".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapHybridURL()), 512));
            RasterLayer layer = new RasterLayer(map._id, map._id);
            style.addLayer(layer);
        } else if("satellite".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapSatelliteURL()), 512));
            RasterLayer layer = new RasterLayer(map._id, map._id);
            style.addLayer(layer);
        } else if("terrain".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapTerrainURL()), 512));
            RasterLayer layer = new RasterLayer(map._id, map._id);
            style.addLayer(layer);
        }
    }

    private void addPlaceHolderLayer(Style style, String sourceId) {
        // The placeholder is an invisible background layer whose id is the source id plus
        // "_placeholder", which is how replacePlaceHolderLayer finds it.
        if(mMap == null || style == null) return;

        BackgroundLayer layer = new BackgroundLayer(sourceId + "_placeholder");
        layer.setProperties(PropertyFactory.visibility(Property.NONE));

        try {
            style.addLayer(layer);
        } catch(Throwable t) {
            Log.e(TAG, "Error adding placeholder layer", t);
        }
    }

    private void replacePlaceHolderLayer(Style style, Layer targetLayer) {
        // Relies on the target layer id matching the source id used for the placeholder; an error
        // leaves the placeholder and logs the failure.
        if(mMap == null || style == null || targetLayer == null) return;

        String placeholderId = targetLayer.getId() + "_placeholder";
        try {
            style.addLayerBelow(targetLayer, placeholderId);
            style.removeLayer(placeholderId);
        } catch(Throwable t) {
            Log.e(TAG, "Error replacing placeholder layer", t);
        }
    }

    /**
     * Builds one line feature per route from its segment's points and puts all of them in the
     * shared line source; routes whose segments are missing, empty or unparsable are skipped.
     */
    private void loadRoutes(Style style, List<Route> routes) {
        if(style == null || routes == null) return;

        ArrayList<Feature> features = new ArrayList<>();
        for(Route route : routes) {
            // A missing segment table is reported once per route and skips every route.
            if(mCurrentExperience.segments == null) {
                Throwable throwable = new Throwable("Route not loaded, no segment").fillInStackTrace();
                CrashlyticsManager.logException(throwable);
                SessionProvider.reportExceptionEvent("Route not loaded, no segment", throwable, false);
                continue;
            }
            Segment segment = mCurrentExperience.segments.get(route.segment);
            if(segment == null) {
                CrashlyticsManager.logException(new Throwable("Segment not found: " + route.segment).fillInStackTrace());
                continue;
            }

            if(segment.points == null || segment.points.size() <= 0) continue;

            List<Point> points = new ArrayList<>();
            // A point that fails to parse stops the loop but keeps the points read before it, so a
            // route can be drawn partly.
            try {
                for(Location l : segment.points) {
                    Point point = Point.fromLngLat(l.getLongitude(), l.getLatitude());
                    points.add(point);
                }
            } catch(Exception e) {
                Log.e(TAG, "Error occurred parsing segment", e);
                CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
                SessionProvider.reportExceptionEvent("Error occurred parsing segment", e, false);
            }

            if(points.size() == 0) continue;

            Resources resources = getResources();

            // The route's color wins over the segment's; an empty or unparsable color leaves 0,
            // and 0 means the theme's primary color is used.
            String sc  = route.color != null ? route.color : segment.color;
            int segmentColor = 0;
            if (!Strings.isNullOrEmpty(sc)) {
                try {
                    segmentColor = Color.parseColor(sc);
                }
                catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing segment color", e);
                }
            }
            // Width example: with a 10 px polyline dimension and neither width set, 10 × 4 × 0.3
            // gives 12 px.
            float segmentWidth = route.width > 0 ? route.width : segment.width;
            float width = resources.getDimension(R.dimen.map_polyline_width) * (segmentWidth > 0 ? segmentWidth : DEFAULT_SEGMENT_WIDTH) * SEGMENT_WIDTH_FACTOR;

            Feature feature = Feature.fromGeometry(LineString.fromLngLats(points));
            feature.addStringProperty(PROPERTY_COLOR, ColorUtils.colorToRgbaString(segmentColor == 0 ? Theme.getInstance().colorPrimary : segmentColor));
            feature.addNumberProperty(PROPERTY_WIDTH, width);
            features.add(feature);
        }
        // An empty routes list still yields an empty collection, so the line source is cleared
        // rather than left with old lines.
        routeCollection = FeatureCollection.fromFeatures(features);

        // The source and layer are looked up first and only created when the style lacks them, so
        // calling this again updates the existing lines.
        routeSource = style.getSourceAs(LINE_SOURCE);
        if(routeSource == null) {
            routeSource = new GeoJsonSource(LINE_SOURCE);
            style.addSource(routeSource);
        }

        routeSource.setGeoJson(routeCollection);

        Layer routeLayer = style.getLayer(LINE_LAYER);
        if(routeLayer == null) {
            routeLayer = new LineLayer(LINE_LAYER, LINE_SOURCE).withProperties(
                    PropertyFactory.lineWidth(get(PROPERTY_WIDTH)),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineColor(get(PROPERTY_COLOR))
            );
            style.addLayer(routeLayer);
        }
    }

    /**
     * Registers active points in mPoints and draws the visible ones as symbol features; each
     * feature carries its icon, label, offset and size for the marker layer's expressions.
     */
    private void loadPoints(Style style, List<ObjectivePoint> points) {
        if(style == null || points == null) return;

        mPoints = new HashMap<>();

        // Sorts the track's own list in place by order before copying it.
        Collections.sort(points, new PointOrderComparator());
        List<ObjectivePoint> objectivePoints = new ArrayList<>(points);
        for(Iterator<ObjectivePoint> i = objectivePoints.iterator(); i.hasNext();) {
            ObjectivePoint point = i.next();
            // Inactive points and points without a location are dropped; active hidden points
            // still go into mPoints but are removed from the list to draw.
            if(!point.active || point.location == null) {
                i.remove();
            } else {
                mPoints.put(point._id, point);

                if (!point.visible) i.remove();
            }
        }

        ArrayList<Feature> features = new ArrayList<>();

        int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        float density = getResources().getDisplayMetrics().density;
        // The scale is the marker size in density-independent units, used to turn anchor fractions
        // into icon offsets.
        final float scale = size / density;

        // Default marker images are registered synchronously, then replaced asynchronously by
        // theme resources when those load.
        MapUtils.loadImage(this, style, "map_marker", R.drawable.map_marker, size, null);
        MapUtils.loadImage(this, style, "map_checked_marker", R.drawable.map_checked_marker, size, null);

        try {
            MapUtils.loadImageAsync(this, style, "map_marker", DataProvider.getResource(Theme.getInstance().resMapMarker), size);
        } catch (Throwable e) {
            Log.e(TAG, "Error while creating marker", e);
        }

        try {
            MapUtils.loadImageAsync(this, style, "map_checked_marker", DataProvider.getResource(Theme.getInstance().resMapCheckedMarker), size);
        } catch (Throwable e) {
            Log.e(TAG, "Error while creating marker", e);
        }

        for(ObjectivePoint point : objectivePoints) {
            if (!point.active || point.location == null) {
                continue;
            }

            mPoints.put(point._id, point);

            String icon = "map_marker";
            float iconSize = 1f;
            PointF anchor = new PointF(0.5f, 1f);
            String label = null;

            // A "normal" marker override can change size and anchor; a resource gives a custom
            // image keyed by the resource id, a label gives text with no icon, and anything else
            // keeps the default marker.
            MapMarker markerOverride = point.markers != null ? point.markers.get("normal") : null;
            if(markerOverride != null) {
                iconSize = markerOverride.size > 0 ? markerOverride.size : 1f;
                if(markerOverride.anchor != null) {
                    anchor = new PointF(markerOverride.anchor.x, markerOverride.anchor.y);
                }

                if(!Strings.isNullOrEmpty(markerOverride.resource)) {
                    icon = null;
                    Resource resource = DataProvider.getResource(markerOverride.resource);
                    if (resource != null) {
                        // Images are registered once per style, so points sharing a marker
                        // resource reuse the same image.
                        if (style.getImage(resource._id) == null) {
                            MapUtils.loadImage(this, style, resource._id, resource, size);
                        }
                        icon = resource._id;
                    } else {
                        icon = "map_marker";
                    }
                } else if(!Strings.isNullOrEmpty(markerOverride.label)) {
                    icon = null;
                    label = markerOverride.label;
                } else {
                    icon = "map_marker";
                }
            }

            Feature feature = Feature.fromGeometry(Point.fromLngLat(point.location.getLongitude(), point.location.getLatitude()));
            feature.addStringProperty(PROPERTY_POINT, point._id);
            if(!Strings.isNullOrEmpty(label)) feature.addStringProperty(PROPERTY_LABEL, label);
            feature.addStringProperty(PROPERTY_ICON, icon);

            // The offset moves the bottom-anchored icon to the requested anchor; for example scale
            // 32 and anchor (0.5, 0.5) give [0, 16], while the default anchor (0.5, 1) gives [0,
            // 0].
            JsonArray array = new JsonArray();
            array.add((0.5f - anchor.x) * scale);
            array.add((1f - anchor.y) * scale);
            feature.addProperty(PROPERTY_ICON_OFFSET, array);
            feature.addNumberProperty(PROPERTY_SIZE, iconSize);
            // Every point that reaches here is visible, since hidden ones were removed above.
            feature.addBooleanProperty(PROPERTY_VISIBLE, point.visible);
            features.add(feature);
        }
        // pointCollection is also read by loadMap to fit the camera.
        pointCollection = FeatureCollection.fromFeatures(features);
        pointSource = style.getSourceAs(MARKER_SOURCE);
        if(pointSource == null) {
            pointSource = new GeoJsonSource(MARKER_SOURCE);
            style.addSource(pointSource);
        }

        pointSource.setGeoJson(pointCollection);

        Layer pointLayer = style.getLayer(MARKER_LAYER);
        if(pointLayer == null) {
            pointLayer = new SymbolLayer(MARKER_LAYER, MARKER_SOURCE).withProperties(
                    PropertyFactory.textField(get(PROPERTY_LABEL)),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconImage(get(PROPERTY_ICON)),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconSize(get(PROPERTY_SIZE)));
            style.addLayer(pointLayer);
        }
    }

    /**
     * Creates the chase entity marker and loads its path into mSegment; only the first entity of
     * the track is drawn, while updateChase moves every entity and sends each position to this one
     * marker.
     */
    private void loadEntity(Style style, ChaseTrack.ChaseEntity entity) {
        if(style == null || entity == null) return;

        loadEntitySegment(entity.segment);

        int size = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        float density = getResources().getDisplayMetrics().density;
        final float scale = size / density;

        String icon = "horde_entity_marker";
        String label = null;
        float iconSize = 1f;
        PointF anchor = new PointF(0.5f, 1f);

        // The bundled entity image is registered only when the style does not already have it.
        if(style.getImage(icon) == null) {
            MapUtils.loadImage(this, style, "horde_entity_marker", R.drawable.horde_entity_marker, size, null);
        }

        MapMarker markerOverride = entity.marker;
        if(markerOverride != null) {
            iconSize = markerOverride.size > 0 ? markerOverride.size : 1f;
            if(markerOverride.anchor != null) {
                anchor = new PointF(markerOverride.anchor.x, markerOverride.anchor.y);
            }

            // A marker resource replaces the icon only when the resource is found; a label removes
            // the icon and shows text instead.
            if(!Strings.isNullOrEmpty(entity.marker.resource)) {
                try {
                    Resource resource = DataProvider.getResource(entity.marker.resource);
                    if (resource != null) {
                        if (style.getImage(resource._id) == null) {
                            MapUtils.loadImage(this, style, resource._id, resource, size);
                        }
                        icon = resource._id;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }
            } else if(!Strings.isNullOrEmpty(entity.marker.label)) {
                icon = null;
                label = entity.marker.label;
            }
        }

        // The feature starts at longitude 0, latitude 0 until the first chase update moves it to
        // the start of the path.
        Feature feature = Feature.fromGeometry(Point.fromLngLat(0f, 0f));
        feature.addStringProperty(PROPERTY_ENTITY, entity._id);
        feature.addStringProperty(PROPERTY_ICON, icon);
        if(!Strings.isNullOrEmpty(label)) feature.addStringProperty(PROPERTY_LABEL, label);
        JsonArray array = new JsonArray();
        array.add((0.5f - anchor.x) * scale);
        array.add((1f - anchor.y) * scale);
        feature.addProperty(PROPERTY_ICON_OFFSET, array);
        feature.addNumberProperty(PROPERTY_SIZE, iconSize);
        feature.addBooleanProperty(PROPERTY_VISIBLE, true);

        entityCollection = FeatureCollection.fromFeature(feature);

        entitySource = style.getSourceAs(ENTITY_SOURCE);
        if(entitySource == null) {
            entitySource = new GeoJsonSource(ENTITY_SOURCE);
            style.addSource(entitySource);
        }

        entitySource.setGeoJson(entityCollection);

        // Kept so updateEntityMarker can rebuild the feature at a new position with the same
        // properties.
        entityFeature = feature;

        Layer entityLayer = style.getLayer(ENTITY_LAYER);
        if(entityLayer == null) {
            entityLayer = new SymbolLayer(ENTITY_LAYER, ENTITY_SOURCE).withProperties(
                    PropertyFactory.textField(get(PROPERTY_LABEL)),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconImage(get(PROPERTY_ICON)),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconOffset(get(PROPERTY_ICON_OFFSET)),
                    PropertyFactory.iconSize(get(PROPERTY_SIZE)));
            style.addLayer(entityLayer);
        }
    }

    private void loadEntitySegment(String segmentId) {
        // An empty segment id, a missing segment or an empty point list leaves mSegment as it was;
        // a missing segment table is also reported.
        if(Strings.isNullOrEmpty(segmentId)) return;

        if(mCurrentExperience.segments == null) {
            Throwable throwable = new Throwable("Route not loaded, no segment").fillInStackTrace();
            CrashlyticsManager.logException(throwable);
            SessionProvider.reportExceptionEvent("Route not loaded, no segment", throwable, false);
            return;
        }
        Segment segment = mCurrentExperience.segments.get(segmentId);
        if(segment == null) return;
        if(segment.points == null || segment.points.size() <= 0) return;

        List<LatLng> points = new ArrayList<>();
        // A parse error stops reading but keeps the points read so far, so the entity may follow a
        // shorter path.
        try {
            for(Location l : segment.points) {
                points.add(new LatLng(l.getLatitude(), l.getLongitude()));
            }
        } catch(Exception e) {
            Log.e(TAG, "Error occurred parsing segment", e);
            CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
        }

        mSegment = points;
    }

    private void loadSounds() {
        // Loads the four short sounds on resume; onPause unloads the same four.
        if(mSoundPlayer != null) {
            mSoundPlayer.loadSound(R.raw.timer_tick);
            mSoundPlayer.loadSound(R.raw.point_triggered);
            mSoundPlayer.loadSound(R.raw.buzzer);
            mSoundPlayer.loadSound(R.raw.score_ring);
        }
    }

    private void unloadSounds() {
        if(mSoundPlayer != null) {
            mSoundPlayer.unloadSound(R.raw.timer_tick);
            mSoundPlayer.unloadSound(R.raw.point_triggered);
            mSoundPlayer.unloadSound(R.raw.buzzer);
            mSoundPlayer.unloadSound(R.raw.score_ring);
        }
    }

    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if(mMap != null && mPoints != null) {
            PointF pointf = mMap.getProjection().toScreenLocation(point);
            List<Feature> features = mMap.queryRenderedFeatures(pointf, MARKER_LAYER, ENTITY_LAYER);
            Feature feature = features.size() > 0 ? features.get(0) : null;
            if(feature == null) {
                setupLocationProxy(MapUtils.createLocation(point));
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    private void setupLocationProxy(Location location) {
        // Only works in test mode. The offset is the tap minus the raw fix, for example a tap at
        // 48.002 with a raw fix at 48.000 stores 0.002, which onLocationChanged then adds to every
        // fix.
        if(!PrefUtils.isTestModeEnabled(this)) return;

        mLocationProxy = null;
        if (location != null && mBaseLocation != null) {
            Location proxy = new Location("");
            proxy.setLatitude(location.getLatitude() - mBaseLocation.getLatitude());
            proxy.setLongitude(location.getLongitude() - mBaseLocation.getLongitude());
            mLocationProxy = proxy;
        }

        // The offset is saved, or cleared when there is no raw fix yet, and the last raw fix is
        // replayed so the shifted position takes effect at once.
        DataProvider.setLocationProxy(mLocationProxy);
        onLocationChanged(mBaseLocation);
    }

    private void updateMapInset() {
        // Resets the map to no padding; setMapInsets skips the work when the padding is already
        // zero.
        setMapInsets(0, 0, 0, 0);
    }

    public void setMapInsets(int left, int top, int right, int bottom) {
        // The new insets are stored even without a map, but are applied only to a ready map and
        // only when they differ from its current padding.
        mMapInsets.set(left, top, right, bottom);
        if (mMap != null) {
            int[] p = mMap.getPadding();
            if(left == p[0] && top == p[1] && right == p[2] && bottom == p[3]) return;

            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
            // The compass follows the left and top insets, while the logo and attribution follow
            // the left and bottom insets.
            mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
            mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
            mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        }
    }

    public void setMapInsets(Rect insets) {
        mMapInsets.set(insets.left, insets.top, insets.right, insets.bottom);
        if (mMap != null) {
            int[] p = mMap.getPadding();
            if(insets.left == p[0] && insets.top == p[1] && insets.right == p[2] && insets.bottom == p[3]) return;

            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
            mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
            mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
            mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        }
    }

    private void updateMapScale() {
        // Recomputes the scale bar from the camera zoom and target latitude, since the ground
        // distance per pixel depends on both.
        if(mMap != null && mMapScale != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            mMapScale.update((float) cameraPosition.zoom, cameraPosition.target.getLatitude());
        }
    }

    final private MapboxMap.OnCameraMoveListener mScaleCameraMoveListener = new MapboxMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            updateMapScale();
        }
    };

    final private MapboxMap.OnCameraIdleListener mScaleCameraIdleListener = new MapboxMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            updateMapScale();
        }
    };

    public void onMyLocationButtonClick() {
        // Zooms in to MAP_FOCUS_ZOOM on the current fix when farther out, then switches between
        // TRACKING and TRACKING_COMPASS based on the cached mode; the cache itself changes later
        // via onCameraTrackingChanged.
        if(mMap != null && mLocationComponent != null) {
            CameraPosition position = mMap.getCameraPosition();
            if(position.zoom < MAP_FOCUS_ZOOM && mCurrentLocation != null) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation), MAP_FOCUS_ZOOM));
            if (mLocationComponentCameraMode == CameraMode.TRACKING) {
                mLocationComponent.setCameraMode(CameraMode.TRACKING_COMPASS);
            } else {
                mLocationComponent.setCameraMode(CameraMode.TRACKING);
            }
            updateMyLocationButton();
        }
    }

    @Override
    public void onCameraTrackingChanged(int cameraMode) {
        // Keeps the cached mode in step with the component, including changes made by gestures, so
        // the button icon stays correct.
        mLocationComponentCameraMode = cameraMode;
        updateMyLocationButton();
    }

    @Override
    public void onCameraTrackingDismissed() {
        updateMyLocationButton();
    }

    private void handleFailure() {
        // Ends the track as lost: clears all Handler work, stops music and panic, records a score
        // of 0 against maxScore, and after TRANSITION_DELAY opens the failure scenario or closes
        // the screen when there is none.
        if(mValidated || mCurrentTrack == null) return;

        mHandler.removeCallbacksAndMessages(null);
        mValidated = true;
        mAudioPlayer.stopAll();
        if(mPanicAnimator != null) mPanicAnimator.stop();

        final String scenario = mCurrentTrack.failure;
        mCurrentTrack.score = 0;
        SessionProvider.reportTrackScoreEvent(mCurrentTrack._id, mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.addToScore(mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.updateTrack(mCurrentTrack);

        if(mCurrentTrack.maxScore > 0) showScore(mCurrentTrack.score, mCurrentTrack.maxScore);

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

    private void showScore(int score, int maxScore) {
        // Runs after SCORE_DELAY on the score view: a positive score plays the ring and zero plays
        // the buzzer, then the animated text shows the score.
        mBigScore.postDelayed(new Runnable() {
            @Override
            public void run() {
                playSound(score > 0 ? R.raw.score_ring : R.raw.buzzer);
                mScoreAnimator.start(getString(R.string.module_score_complete_template, score, maxScore));
            }
        }, SCORE_DELAY);
    }

    private void launchScenario(String scenario) {
        launchScenario(scenario, null);
    }

    private void launchScenario(String scenario, String module) {
        // An empty scenario closes the screen; otherwise the scenario opens for a result under
        // REQ_SCENARIO and this screen stays open.
        if(Strings.isNullOrEmpty(scenario)) {
            finish();
            return;
        }
        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenario, module), REQ_SCENARIO);
    }

    private void playMusic() {
        // Music plays only when the track has a music resource and "chase_music" is not already
        // playing, so repeated calls from onCreate and onNewIntent do not restart it.
        if(!Strings.isNullOrEmpty(mCurrentTrack.music) && !mAudioPlayer.isPlaying("chase_music")) {
            Resource resource = DataProvider.getResource(mCurrentTrack.music);
            String path = ResourceLoader.getBestAvailableResource(this, resource);
            if(path == null) return;

            // The file is fetched asynchronously and then played looping under the exclusive
            // "chase_music" id.
            ResourceLoader.downloadFile(this, path).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                    if(e != null) Log.e(TAG, "Error loading sound", e);
                    if(result != null) {
                        try {
                            mAudioPlayer.playTrackExclusive("chase_music", Uri.fromFile(result), true);
                        } catch(Exception ex) {
                            Log.e(TAG, "Error playing sound", ex);
                        }
                    }
                }
            });

        }
    }

    private void playEntitySound() {
        // Only the first entity's sound is used; a missing sound plays nothing.
        if(mCurrentTrack == null || mCurrentTrack.entities == null || mCurrentTrack.entities.size() == 0) return;
        String sound = null;
        try {
            sound = mCurrentTrack.entities.get(0).sound;
        } catch(Throwable t) {}
        if(!Strings.isNullOrEmpty(sound)) playSound(sound);
    }

    /**
     * Resolves a resource id to a local file, downloading it when needed, then plays it once
     * without looping; a missing resource or path plays nothing.
     */
    private void playSound(String id) {
        if(Strings.isNullOrEmpty(id)) return;

        Resource resource = DataProvider.getResource(id);
        String path = ResourceLoader.getBestAvailableResource(this, resource);
        if(path == null) return;

        ResourceLoader.downloadFile(this, path).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if(e != null) Log.e(TAG, "Error loading sound", e);
                if(result != null) {
                    try {
                        mAudioPlayer.playTrack(Uri.fromFile(result), false);
                    } catch(Exception ex) {
                        Log.e(TAG, "Error playing sound", ex);
                    }
                }
            }
        });
    }

    private void playSound(int id) {
        // Plays a bundled raw sound once through the audio player rather than the sound pool.
        try {
            mAudioPlayer.playTrack(id, false);
        } catch(Exception e) {
            Log.e(TAG, "Error playing sound", e);
        }
    }

    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // Runs only for a started track with a time limit that is not yet decided; the
            // runnable still reposts itself every 25 ms after skipping.
            if(!mValidated && mCurrentTrack != null && mCurrentTrack.timeLimit > 0 && mCurrentTrack.startTime > 0) {
                long now = System.currentTimeMillis();
                long passed = now - mCurrentTrack.startTime;
                long remaining = mCurrentTrack.timeLimit * 1000 - passed;

                // The arguments describe a move from 2000 ms by −1800 ms, down to 200 ms, across
                // the whole time limit, with the elapsed milliseconds as the position.
                mBeepInterval = (long)mBeepEasing.easeIn(passed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, mCurrentTrack.timeLimit * 1000);

                // Above 10 s left the time shows normally, in the last 10 s it shows with the
                // second flag set, and at or below zero it shows 0 and the track fails without
                // reposting.
                if(remaining > 10000) {
                    if(mTimerText != null) mTimerText.setTime(remaining, false, true);
                } else if(remaining <= 0) {
                    if(mTimerText != null) mTimerText.setTime(0, false, true);
                    handleFailure();
                    return;
                } else {
                    if(mTimerText != null) mTimerText.setTime(remaining, true, true);
                }

                // Beeps when ticking is on and the current interval has passed since the last
                // beep; for example 1100 ms after a beep with a 1000 ms interval it beeps again.
                if(mCurrentTrack.timerTick && (mLastBeep == 0 || mLastBeep + mBeepInterval <= now)) {
                    mLastBeep = now;
                    if(mSoundPlayer != null) mSoundPlayer.play(R.raw.timer_tick, 1f);
                }
            }

            mHandler.postDelayed(this, 25);
        }
    };

    private Runnable mUpdateChaseThread = new Runnable() {
        @Override
        public void run() {
            // The loop keeps reposting every second until all Handler work is cleared, but does
            // nothing once the outcome is decided.
            if(!mValidated) updateChase();
            if(mHandler != null) mHandler.postDelayed(this, UPDATE_DELAY);
        }
    };

    private void updateChase() {
        // Needs the path, the track and a fix; without a fix the entity waits in place.
        if(mCurrentTrack == null || mSegment == null || mCurrentLocation == null) return;

        long now = System.currentTimeMillis();

        if(mCurrentTrack.entities == null) return;

        // The first point of the track, after loadPoints sorted it by order, is the objective the
        // entity must not reach.
        ObjectivePoint point = mCurrentTrack.points.get(0);
        for(ChaseTrack.ChaseEntity entity : mCurrentTrack.entities) {
            if(entity.location != null) {
                // Distance allowed this tick is speed times seconds since the last move, for
                // example 2 m/s over 1.5 s gives 3 m.
                float deltaSeconds = (float) (now - entity.lastMove) / 1000.0f;
                double movement = entity.speed * deltaSeconds;

                // Move the entity along the segment, stopping when it reaches the player or the objective
                while (movement > 0 && entity.progression < mSegment.size()) {
                    Location entityLocation = entity.location;
                    Location segmentLocation = MapUtils.createLocation(mSegment.get(entity.progression));
                    double segmentDist = segmentLocation.distanceTo(entityLocation);
                    double playerDist = mCurrentLocation.distanceTo(entityLocation);
                    double pointDist = point.location.distanceTo(entityLocation);

                    // The entity stops as soon as it is within its catch distance of the player or
                    // within the objective's radius; the checks below then end the track.
                    if (playerDist <= entity.distance || pointDist <= point.distance) break;

                    // A vertex closer than the remaining distance is reached: the entity snaps to
                    // it, aims at the next vertex and spends the rest of the distance there.
                    if (segmentDist < movement) {
                        entity.location = segmentLocation;
                        entity.progression++;
                        movement -= segmentDist;
                    } else {
                        // Otherwise the entity moves toward the vertex by the fraction movement
                        // over distance of the latitude and longitude gap; for example 3 m of 10 m
                        // closes 30 percent of the gap.
                        double[] delta = new double[]{
                                entityLocation.getLatitude() - segmentLocation.getLatitude(),
                                entityLocation.getLongitude() - segmentLocation.getLongitude()
                        };
                        delta[0] *= movement / segmentDist;
                        delta[1] *= movement / segmentDist;
                        entity.location.setLatitude(entityLocation.getLatitude() - delta[0]);
                        entity.location.setLongitude(entityLocation.getLongitude() - delta[1]);
                        movement = 0;
                    }
                }
            } else {
                // First update for an entity: it starts on the first vertex and aims at the
                // second.
                entity.progression = 0;
                entity.location = MapUtils.createLocation(mSegment.get(entity.progression));
                entity.progression++;
            }

            // Updated every tick, including the first, so the next tick's movement only covers
            // time since this one.
            entity.lastMove = now;

            updateEntityMarker(entity.location);

            if(mLastEntitySound + ENTITY_SOUND_DELAY <= now) {
                mLastEntitySound = now;
                playEntitySound();
            }
            // Saves the track, including entity positions, every SNAPSHOT_DELAY while the chase
            // runs.
            if(mLastSnapshot + SNAPSHOT_DELAY <= now) {
                mLastSnapshot = now;
                DataProvider.updateTrack(mCurrentTrack);
                Log.d(TAG, "snapshot done");
            }

            double playerDist = mCurrentLocation.distanceTo(entity.location);
            double pointDist = point.location.distanceTo(entity.location);

            // The panic overlay shows while the entity is within twice its catch distance, for
            // example within 20 m for a 10 m catch distance.
            if(playerDist <= (2 * entity.distance)) {
                mPanicLayer.setVisibility(View.VISIBLE);
                if(!mPanicAnimator.isRunning()) mPanicAnimator.start();
            } else {
                mPanicLayer.setVisibility(View.GONE);
                mPanicAnimator.stop();
            }
            // The track fails when the entity has passed the last vertex, is within catch distance
            // of the player, or has reached the objective's radius.
            if (entity.progression > (mSegment.size() - 1) || (playerDist <= entity.distance || pointDist <= point.distance)) {
                handleFailure();
            }
        }
    }

    private void updateEntityMarker(Location location) {
        // Rebuilds the single entity feature at the new position with its old properties and
        // replaces the source data, which redraws the marker.
        if(entityFeature == null || entitySource == null) return;

        entityFeature = Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()), entityFeature.properties());
        entityFeature.addBooleanProperty(PROPERTY_VISIBLE, true);
        entityCollection = FeatureCollection.fromFeature(entityFeature);
        entitySource.setGeoJson(entityCollection);
    }

    private void checkObjectives() {
        // Finds the closest active point whose radius contains the current fix; with several in
        // range the nearest one wins.
        if(mValidated || mCurrentLocation == null || mCurrentTrack == null || mCurrentTrack.points == null) return;

        double minDist = Double.MAX_VALUE;
        ObjectivePoint targetPoint = null;
        for(ObjectivePoint point : mCurrentTrack.points) {
            if(!point.active || point.location == null) continue;
            double dist = mCurrentLocation.distanceTo(point.location);
            if(dist <= point.distance) {
                if(dist < minDist) {
                    minDist = dist;
                    targetPoint = point;
                }
            }
        }

        if(targetPoint == null) return;

        // Success is final: all Handler loops and pending posts are cleared before marking the
        // track decided.
        mHandler.removeCallbacksAndMessages(null);
        mValidated = true;
        mAudioPlayer.stopAll();
        if(mPanicAnimator != null) mPanicAnimator.stop();

        final String scenario = targetPoint.scenario;

        mSoundPlayer.play(R.raw.point_triggered, 1f);
        VibrationUtil.vibratePattern(this, 0, 100);

        // A reached point always scores the full maxScore, which is reported, added to the session
        // score and saved.
        mCurrentTrack.score = mCurrentTrack.maxScore;
        SessionProvider.reportTrackScoreEvent(mCurrentTrack._id, mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.addToScore(mCurrentTrack.score, mCurrentTrack.maxScore);
        DataProvider.updateTrack(mCurrentTrack);

        if(mCurrentTrack.maxScore > 0) showScore(mCurrentTrack.score, mCurrentTrack.maxScore);

        // After TRANSITION_DELAY the point's scenario opens if it has one, and this screen closes
        // either way.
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
     * Static with a weak reference, so a callback kept by the location engine does not keep a
     * destroyed activity reachable; results arriving after that are dropped.
     */
    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<ChaseTrackActivity> activityWeakReference;

        LocationChangeCallback(ChaseTrackActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            ChaseTrackActivity activity = activityWeakReference.get();

            if (activity == null) {
                return;
            }

            // Only the newest fix in the result is used, and an empty result is ignored.
            Location location = result.getLastLocation();
            if (location == null) {
                return;
            }

            activity.onLocationChanged(location);
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e(TAG, "Error getting location update", e);
        }
    }

    private Runnable mCheckTimers = new Runnable() {
        @Override
        public void run() {
            // Checks timers, then reposts itself every TIMERS_CHECK_INTERVAL until onPause removes
            // it.
            checkTimers();

            if(mHandler != null) mHandler.postDelayed(this, TIMERS_CHECK_INTERVAL);
        }
    };

    private void checkTimers() {
        // A started, untriggered timer fires once its duration in seconds has passed; for example
        // a 60 s timer started 61000 ms ago fires, is marked triggered, saved with the experience,
        // and its actions are queued and run.
        if(mCurrentExperience != null && mCurrentExperience.timers != null) {
            for (Timer timer : mCurrentExperience.timers.values()) {
                if (timer.startTime > 0 && !timer.triggered) {
                    long passedTime = (System.currentTimeMillis() - timer.startTime);
                    long remainingTime = timer.duration * 1000 - passedTime;
                    if (remainingTime > 0) continue;

                    timer.triggered = true;
                    SessionProvider.reportTimerEndedEvent(timer._id, timer.name);
                    DataProvider.setCurrentExperience(mCurrentExperience);

                    if (timer.actions != null) {
                        DataProvider.addPendingActions(timer.actions);
                        handlePendingActions();
                    }
                }
            }
        }
    }

    public void handlePendingActions() {
        // Runs queued actions in order and removes each one handled. Actions that leave the screen
        // save the rest of the queue and return at once, and any change to points rebuilds the map
        // once at the end.
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if(actions == null) actions = new LinkedList<>();

        boolean mapChanged = false;
        for(Iterator<Action> i = actions.iterator(); i.hasNext();) {
            Action action = i.next();
            // Ending the session drops every queued action, marks that play should not continue
            // and returns to the experiences list, behind a PIN screen in lock task mode.
            if("end_session".equals(action.type)) {
                DataProvider.setPendingActions(null);
                DataProvider.markShouldContinue(false);
                SessionProvider.endSession();

                if(AdminUtils.isLockTaskModeEnabled(this)) {
                    startActivities(new Intent[] {
                            ExperiencesActivity.getLaunchIntent(this),
                            PinCodeActivity.getLaunchIntent(this, Config.getInstance().getKioskPin(), false)});
                } else {
                    ExperiencesActivity.launch(this, false);
                }

                finish();
                return;
            } else if("load_scenario".equals(action.type)) {
                i.remove();
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario, action.module);
                return;
            } else if("load_module".equals(action.type)) {
                i.remove();
            } else if("add_score".equals(action.type)) {
                // Adds the score as both earned and possible points.
                DataProvider.addToScore(action.score, action.score);
                i.remove();
            } else if("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                i.remove();
                mapChanged = true;
            } else if("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                i.remove();
                mapChanged = true;
            } else if("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                i.remove();
                mapChanged = true;
            } else if("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                i.remove();
                mapChanged = true;
            } else if("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                i.remove();
                mapChanged = true;
            } else if("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                i.remove();
                mapChanged = true;
            } else if("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                i.remove();
                mapChanged = true;
            } else if("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                i.remove();
                mapChanged = true;
            } else if("stop_all_timers".equals(action.type)) {
                // Timer actions change the stored experience, so the local copy is reread for
                // checkTimers.
                DataProvider.stopAllTimers();
                mCurrentExperience = DataProvider.getCurrentExperience();
                i.remove();
            } else if("stop_timer".equals(action.type)) {
                DataProvider.stopTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                i.remove();
            } else if("start_timer".equals(action.type)) {
                DataProvider.startTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                i.remove();
            } else if("load_track".equals(action.type)) {
                // The new track becomes current and the remaining queue is saved before switching
                // screens.
                DataProvider.setCurrentTrack(action.track);
                i.remove();
                DataProvider.setPendingActions(actions);
                Track track = DataProvider.getTrack(action.track);
                if(track != null) loadTrack(track);
                return;
            } else {
                i.remove();
            }
        }
        // The shortened queue is written back, so handled actions do not run again.
        DataProvider.setPendingActions(actions);

        if(mapChanged) loadMap();
    }

    private void loadTrack(Track track) {
        // Marks the track current, reports the load and opens the screen for its type. For
        // "normal" and "chase" this screen stays, for "chase" because this same instance receives
        // onNewIntent; every other listed type closes it with RESULT_OK.
        DataProvider.setCurrentTrack(track._id);
        SessionProvider.reportTrackLoadedEvent(track);
        boolean finishCurrent = true;
        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
            finishCurrent = false;
        } else if ("qrcode_visit".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
        } else if ("chase".equals(track.type)) {
            launch(this);
            finishCurrent = false;
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }
        if(finishCurrent) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the location button is wired to this listener.
        if(id == R.id.fab_my_location) {
            onMyLocationButtonClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session is reported on every return from another screen.
        SessionProvider.reportSession();
        // For request code 10, an OK result starts beacon scanning and any other result asks for
        // Bluetooth enabling again.
        if(requestCode == 10) {
            if(resultCode == RESULT_OK) {
                try {
                    BluetoothClient.startScanning();
                } catch(Exception e) {
                    Log.e(TAG, "Error starting bluetooth scan", e);
                }
            } else {
                BluetoothClient.requestBluetoothEnabling(this);
            }
        } else if(requestCode == REQ_LOCK) {
            // A correct PIN from the exit dialog ends play and returns to the experiences list.
            if(resultCode == RESULT_OK) {
                DataProvider.markShouldContinue(false);
                ExperiencesActivity.launch(this, false);
                finish();
                return;
            }
        }

        // Timers are only checked when this screen's track is still the current one, or when no
        // track is loaded.
        if(mCurrentTrack == null || mCurrentTrack._id.equals(DataProvider.getCurrentTrack())) {
            checkTimers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and opens the exit warning instead of closing the screen, and the same
        // applies to a long press below.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            displayExitWarning();
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    private void displayExitWarning() {
        // Stopping in lock task mode asks for the kiosk PIN, handled in onActivityResult under
        // REQ_LOCK; otherwise it marks that play should not continue and opens the experiences
        // list.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(AdminUtils.isLockTaskModeEnabled(ChaseTrackActivity.this)) {
                            Intent i = PinCodeActivity.getLaunchIntent(ChaseTrackActivity.this, Config.getInstance().getKioskPin());
                            startActivityForResult(i, REQ_LOCK);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(ChaseTrackActivity.this, false);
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

        // Theme colors are applied after show(), since the dialog buttons exist only once the
        // dialog is shown.
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Orders points by ascending order value, so the point with the lowest order comes first in
     * loadPoints and becomes the chase objective in updateChase.
     */
    private static class PointOrderComparator implements Comparator<ObjectivePoint> {
        @Override
        public int compare(ObjectivePoint point1, ObjectivePoint point2) {
            return point1.order - point2.order;
        }
    }
}
