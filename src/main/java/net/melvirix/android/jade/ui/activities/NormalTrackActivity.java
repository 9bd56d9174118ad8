/*
 * Runs the map screen of a track. It reads the current experience and track from DataProvider,
 * rebuilds the map style with base maps, route lines and point markers, and keeps the user's
 * position on the map. Position fixes (optionally shifted by a test offset) and matching beacon
 * sightings pick the nearest untriggered point, select it, and may open a point-check or scenario
 * screen. Timers are polled every five seconds and events are evaluated on resume; both feed
 * DataProvider's pending-action queue, which handlePendingActions drains. mPoints, pointCollection
 * and mSelectedPoint are shared by selection, triggering and redraws, and loadMap does nothing
 * until onMapReady has stored the map.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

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
import com.mapbox.mapboxsdk.annotations.BubbleLayout;
import com.mapbox.mapboxsdk.camera.CameraPosition;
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
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.mapbox.turf.TurfMeta;

import games.explor.android.fabmenu.listeners.OnFABMenuSelectedListener;
import games.explor.android.fabmenu.listeners.OnMenuStateChangedListener;
import games.explor.android.fabmenu.model.FABMenuItem;
import games.explor.android.fabmenu.view.FABMenu;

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
import net.melvirix.android.jade.beacon.BluetoothClient;
import net.melvirix.android.jade.map.LocationComponentCompassEngine;
import net.melvirix.android.jade.map.MapScaleView;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.map.SymbolGenerator;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Event;
import net.melvirix.android.jade.models.EventCondition;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Map;
import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.MenuItem;
import net.melvirix.android.jade.models.PointFilter;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.MapTrack;
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.map.NormalFooterFragment;
import net.melvirix.android.jade.ui.fragments.map.PointFilterFragment;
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

/**
 * The activity registers itself for map clicks, camera tracking, filter changes, footer events,
 * button clicks and FAB-menu events, so all those callbacks arrive as methods of this class.
 */
public class NormalTrackActivity extends BaseActivity
        implements OnMapReadyCallback, MapboxMap.OnMapClickListener, OnCameraTrackingChangedListener,
                PointFilterFragment.Callbacks, NormalFooterFragment.Callback, View.OnClickListener,
                OnFABMenuSelectedListener, OnMenuStateChangedListener {

    private static final String TAG = NormalTrackActivity.class.getSimpleName();

    /**
     * Feature property names written by loadPoints and loadPointsIcons and read back by the symbol
     * layers' expressions, by onMapClick and by GenerateInfoWindowsTask; renaming one means
     * changing both the writer and the reader.
     */
    private static final String CALLOUT_LAYER = "callout-layer";
    private static final String PROPERTY_ICON = "icon";
    private static final String PROPERTY_ICON_OFFSET = "icon-offset";
    private static final String PROPERTY_CALLOUT_OFFSET = "callout-offset";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_POINT = "point";
    /**
     * Set by the clustered GeoJSON source on the cluster features it generates, not by this class;
     * the cluster circle and count layers filter on its presence.
     */
    private static final String PROPERTY_POINT_COUNT = "point_count";
    private static final String PROPERTY_SELECTED = "selected";
    private static final String PROPERTY_LABEL = "label";

    /**
     * Request codes that onRequestPermissionsResult and onActivityResult use to tell answers
     * apart.
     */
    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_POINT_CHECK = 4444;
    private static final int REQ_QRCODE = 5555;
    private static final int REQ_LOCK = 6666;
    /**
     * Used both as a ceiling when the camera fits or focuses on points and as a floor when the
     * my-location button is pressed.
     */
    private static final int MAP_FOCUS_ZOOM = 16;
    private static final int MAP_ANIMATION_DURATION = 1000;
    /**
     * Milliseconds between timer checks posted on mHandler.
     */
    private static final int TIMERS_CHECK_INTERVAL = 5000;
    /**
     * A route or segment width of zero or less falls back to DEFAULT_SEGMENT_WIDTH; loadRoutes
     * multiplies the chosen width by the map_polyline_width dimension and by SEGMENT_WIDTH_FACTOR.
     */
    private static final int DEFAULT_SEGMENT_WIDTH = 4;
    private static final float SEGMENT_WIDTH_FACTOR = 0.3f;

    private static final String LINE_SOURCE = "line-source";
    private static final String MARKER_SOURCE = "marker-source";
    private static final String LINE_LAYER = "line-layer";
    private static final String MARKER_LAYER = "marker-layer";
    private static final String MARKER_CLUSTER_LAYER = "marker-cluster-layer";
    private static final String MARKER_COUNT_LAYER = "marker-count-layer";
    private static final String PROPERTY_SIZE = "size";
    private static final String PROPERTY_WIDTH = "width";
    private static final String PROPERTY_COLOR = "color";
    /**
     * Clustering is switched on only when the marker source is created with at least CLUSTER_LIMIT
     * features; clusters gather points within CLUSTER_RADIUS and stop forming above zoom
     * CLUSTER_MAX_ZOOM.
     */
    private static final int CLUSTER_LIMIT = 30;
    private static final int CLUSTER_RADIUS = 10;
    private static final int CLUSTER_MAX_ZOOM = 14;


    private ViewGroup mContainer;
    private CardView mScoreCard;
    private TextView mScoreView;
    private MapView mMapView;
    private MapboxMap mMap;
    /**
     * Last insets requested through setMapInsets, applied as map padding and as compass, logo and
     * attribution margins.
     */
    private Rect mMapInsets = new Rect();
    private View mExtraUi;
    private NormalFooterFragment mFooterFragment;
    private FABMenu mMenu;
    private PointFilterFragment mFilterFragment;
    private FloatingActionButton mSingleButtonMenu;
    private FloatingActionButton mFabQRCode;
    private FloatingActionButton mFabMyLocation;
    private MapScaleView mMapScale;

    private boolean mMyLocationEnabled = false;
    private LocationEngine mLocationEngine;
    private LocationChangeCallback mLocationChangeCallback;
    /**
     * Raw fix from the location engine, kept so setupLocationProxy can re-apply a new test offset
     * to it at once.
     */
    private Location mBaseLocation = null;
    /**
     * Position actually used for triggers, session reports and the map puck: the raw fix plus
     * mLocationProxy when an offset is set.
     */
    private Location mCurrentLocation = null;
    /**
     * Set once the permission dialog has been shown, so onResume does not ask again after a
     * denial; onMapReady asks regardless of this flag.
     */
    private boolean mPermissionsRequested;
    /**
     * Latitude and longitude offset, not a position; onLocationChanged adds it to every raw fix.
     */
    private Location mLocationProxy = null;
    private LocationComponent mLocationComponent;
    /**
     * Mirrors the location component's camera mode; onCameraTrackingChanged updates it, and
     * loadMap re-applies it whenever the component is reactivated.
     */
    private int mLocationComponentCameraMode = CameraMode.NONE;
    private int mLocationComponentRenderMode = RenderMode.COMPASS;

    private Experience mCurrentExperience;
    private NormalTrack mCurrentTrack;
    /**
     * Id of the most recently triggered point; a new trigger on the same id plays no sound and
     * gives no vibration.
     */
    private String mTriggeredPoint;
    /**
     * Id of the point whose marker is enlarged and whose callout is shown; null when nothing is
     * selected.
     */
    private String mSelectedPoint;
    /**
     * Active points that have a location, keyed by id, including hidden ones so they can still be
     * triggered. It is null before the first loadPoints and while loadMap rebuilds, and trigger
     * checks do nothing while it is null.
     */
    private HashMap<String, MapPoint> mPoints;
    /**
     * Scanned QR code text mapped to the scenario id it opens, filled from the track's QR codes.
     */
    private HashMap<String, String> mQRCodes;
    /**
     * Tag filter chosen in the filter fragment; null means all points pass.
     */
    private PointFilter mFilter;
    /**
     * Visible points that have a card, in marker order; the footer fragment pages through this
     * list and selectPoint looks up its index here.
     */
    private List<MapPoint> mFooterPoints;

    /**
     * Feature collections and their GeoJSON sources as last pushed to the style. Selection changes
     * edit the features of pointCollection in place and push the collection again through
     * pointSource.
     */
    private FeatureCollection routeCollection;
    private GeoJsonSource routeSource;
    private FeatureCollection pointCollection;
    private GeoJsonSource pointSource;
    private float mCurrentHeading;

    /**
     * Runs the repeating timer check on the thread that created it; onPause and onDestroy clear
     * all of its callbacks.
     */
    private Handler mHandler;
    private SoundPlayer mSoundPlayer;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, NormalTrackActivity.class);
    }

    /**
     * SINGLE_TOP with CLEAR_TOP brings an existing instance to the front and hands the intent to
     * onNewIntent instead of stacking a second map; loadTrack relies on this to switch tracks
     * within this screen.
     */
    public static void launch(Context context) {
        Intent intent = getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_track);
        // The handler is created during onCreate, so timer checks posted to it run on the main
        // thread.
        mHandler = new Handler();
        mSoundPlayer = new SoundPlayer(getApplicationContext());
        // Location fixes come from FusedBeaconLocationEngineImpl behind a proxy engine and are
        // delivered to mLocationChangeCallback, which holds this activity only weakly.
        mLocationEngine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);
        mContainer = (ViewGroup) findViewById(R.id.container);
        mScoreCard = (CardView) findViewById(R.id.score_card);
        mScoreView = (TextView) findViewById(R.id.score);
        mMapView = (MapView) findViewById(R.id.map);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = (MapScaleView) findViewById(R.id.mapscale);
        mFabQRCode = (FloatingActionButton) findViewById(R.id.fab_qrcode);
        mMenu = findViewById(R.id.fab_menu);
        mSingleButtonMenu = findViewById(R.id.fab_menu_item);
        mFabMyLocation = (FloatingActionButton) findViewById(R.id.fab_my_location);
        mMenu.setOnFABMenuSelectedListener(this);
        mMenu.setOnMenuStateChangedListener(this);
        // MapView must receive onCreate before getMapAsync; onMapReady then stores the map and
        // performs the first loadMap.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mFilterFragment = (PointFilterFragment) getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
        // The filter bar starts hidden and loadMap shows it only when some point has tags; a
        // failing transaction is logged and does not stop startup.
        try {
            getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error hiding filter fragment", e);
        }
        mFooterFragment = (NormalFooterFragment) getSupportFragmentManager().findFragmentById(R.id.normal_footer);
        // The footer stays hidden until a point with a card is selected.
        hideFooterFragment();
        mFabQRCode.setOnClickListener(this);
        mFabMyLocation.setOnClickListener(this);

        mCurrentExperience = DataProvider.getCurrentExperience();
        // Without a current experience there is nothing to draw, so the experience list opens and
        // this screen closes before anything else is set up.
        if (mCurrentExperience == null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }
        // refreshTrack only assigns a NormalTrack, so when the stored track has another type
        // mCurrentTrack stays null and the screen closes.
        this.refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        // Theme is a shared instance; it is loaded from the experience only when its colors or
        // resources are not yet initialized, so an already themed app keeps its state.
        if (mCurrentExperience != null && mCurrentExperience.theme != null &&
                (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        // The start time is stamped and saved once, on the first visit to the track; later
        // launches keep the stored value.
        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // Example: codes A to s1 and B to s2 give a two-entry map and show the QR button; an empty
        // or missing list leaves the map empty and hides the button.
        mQRCodes = new HashMap<>();
        if (mCurrentTrack.qrcodes != null && mCurrentTrack.qrcodes.size() > 0) {
            for (MapTrack.QRCode qrcode : mCurrentTrack.qrcodes) {
                mQRCodes.put(qrcode.code, qrcode.scenario);
            }
            mFabQRCode.show();
        } else {
            mFabQRCode.hide();
        }

        SessionProvider.reportSession();
    }

    /**
     * Receives intents when launch() targets an instance already on top, as loadTrack does for
     * normal tracks. It repeats onCreate's track setup because onCreate does not run again, and
     * the onResume that follows redraws the map for the new track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }

        if (mCurrentExperience != null && mCurrentExperience.theme != null &&
                (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
            Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
        }

        if (mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        mQRCodes = new HashMap<>();
        if (mCurrentTrack.qrcodes != null && mCurrentTrack.qrcodes.size() > 0) {
            for (MapTrack.QRCode qrcode : mCurrentTrack.qrcodes) {
                mQRCodes.put(qrcode.code, qrcode.scenario);
            }
            mFabQRCode.show();
        } else {
            mFabQRCode.hide();
        }

        SessionProvider.reportSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    /**
     * Everything is reloaded from DataProvider on each return, since the scenario, point-check and
     * QR screens started for a result may have changed the experience, score, points or pending
     * actions.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCurrentExperience = DataProvider.getCurrentExperience();
        Config.getInstance().fetch();
        mMapView.onResume();
        mLocationProxy = DataProvider.getLocationProxy();
        loadScore();
        loadSounds();
        // Pending actions run with reloadMap false because loadMap is called right after; a
        // load_scenario or load_track action stops the queue early and may leave this screen.
        handlePendingActions(false);
        loadMenu();
        loadMap();
        checkEvents();
        updateInset();
        // One check runs now, then mCheckTimers keeps re-posting itself every
        // TIMERS_CHECK_INTERVAL until onPause clears the handler.
        checkTimers();
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        // Check for permissions
        if (checkPermissions()) {
            this.setMyLocationEnabled(true);
            // Stopping before starting keeps the callback registered only once across repeated
            // resumes.
            stopLocationUpdates();
            startLocationUpdates();
        } else if (!mPermissionsRequested) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // Scanning starts only when the experience lists beacons or some point of the track has a
        // beacon trigger.
        if (isBluetoothNeeded()) {
            startBluetooth();
        }
    }

    /**
     * Scanning, location updates and timer polling stop while the screen is hidden, so no trigger
     * fires and no scenario opens from the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopBluetooth();
        stopLocationUpdates();
        mMapView.onPause();
        // Passing null removes every queued runnable, including the pending timer check, which
        // ends the re-post loop.
        mHandler.removeCallbacksAndMessages(null);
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

    /**
     * Bluetooth, location updates and the handler are stopped again here before the sound player
     * is released and the MapView is destroyed.
     */
    @Override
    protected void onDestroy() {
        stopBluetooth();
        stopLocationUpdates();
        mHandler.removeCallbacksAndMessages(null);
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
        }
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mScoreCard);
        Theme.getInstance().applyForCardviewText(mScoreView);
        Theme.getInstance().applyPrimary(mFabMyLocation);
        Theme.getInstance().applyPrimary(mFabQRCode);
    }


    /**
     * A new filter rebuilds the whole map; loadPoints applies it, and the selection and footer are
     * reset.
     */
    @Override
    public void onFilterChanged(PointFilter filter) {
        mFilter = filter;
        loadMap();
    }

    /**
     * Shows an indefinite snackbar whose action asks the system to turn Bluetooth on; the answer
     * returns through onActivityResult.
     */
    private void requestBluetooth() {
        if (mContainer != null) {
            Snackbar snackbar = Snackbar.make(mContainer, R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothClient.requestBluetoothEnabling(NormalTrackActivity.this);
                }
            });
            snackbar.show();
        }
    }

    /**
     * Each permission in the answer is judged on its own: a denial shows either a rationale
     * snackbar that asks again or, when the system will no longer ask, a snackbar linking to app
     * settings; a grant restarts location updates, so granting both fine and coarse restarts them
     * twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQ_PERMISSIONS_LOCATION) {
            return;
        }
        for (int i = 0; i < permissions.length; i ++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // Permission denied, but the user can still be told why it is required.
                    Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                    showRequestPermissionsSnackbar();
                } else {
                    // Permission denied with checking "Do not ask again".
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

    /**
     * Only fine location is checked, so coarse location alone does not start updates.
     */
    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(NormalTrackActivity.this);
    }

    private void requestPermissions() {
        // Marked before asking, so the onResume that follows the permission dialog does not ask a
        // second time.
        mPermissionsRequested = true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_PERMISSIONS_LOCATION);
    }

    /**
     * The snackbar's action opens the system application-details settings screen for the package
     * in the Uri, started as a new task.
     */
    private void showLinkToSettingsSnackbar() {
        if (mContainer == null) {
            return;
        }
        Snackbar.make(mContainer, R.string.permission_location_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "games.explor.android.spincourt", null);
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
        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request the permission
                        ActivityCompat.requestPermissions(NormalTrackActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    /**
     * True as soon as one source of beacons is found: experience beacons first, then any point
     * with a beacon trigger.
     */
    private boolean isBluetoothNeeded() {
        if (mCurrentExperience != null) {
            if (mCurrentExperience.beacons != null && mCurrentExperience.beacons.size() > 0) {
                return true;
            }
        }
        if (mCurrentTrack != null) {
            if (mCurrentTrack.points != null) {
                for (MapPoint point : mCurrentTrack.points) {
                    if (point.hasBeaconTrigger()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gathers MAC addresses from two places. Experience beacons also give a position, with
     * altitude raised by the beacon's elevation, that BluetoothClient receives for positioning;
     * point beacon triggers only add their MAC to the filter. The listener is registered with a
     * filter matching those addresses, the user is prompted if Bluetooth is off, and scanning is
     * started either way.
     */
    private void startBluetooth() {
        LinkedHashMap<String, Location> beaconLocations = new LinkedHashMap<>();
        ArrayList<String> beaconsMac = new ArrayList<>();
        if (mCurrentExperience.beacons != null) {
            for (net.melvirix.android.jade.models.Beacon beacon : mCurrentExperience.beacons) {
                try {
                    // A beacon without a MAC or location is skipped, and one that throws while
                    // being read is logged and skipped without ending the loop.
                    if (!Strings.isNullOrEmpty(beacon.macAddress) && beacon.location != null) {
                        beaconsMac.add(beacon.macAddress);
                        Location location = new Location("");
                        location.setLatitude(beacon.location.getLatitude());
                        location.setLongitude(beacon.location.getLongitude());
                        location.setAltitude(beacon.location.getAltitude() + beacon.elevation);
                        beaconLocations.put(beacon.macAddress, location);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing experience beacon", e);
                }
            }
        }
        if (mCurrentTrack != null) {
            if (mCurrentTrack.points != null) {
                for (MapPoint point : mCurrentTrack.points) {
                    if (point.triggers == null) {
                        continue;
                    }
                    for (MapPoint.Trigger trigger : point.triggers) {
                        if (trigger.type.equals("beacon")) {
                            if (!Strings.isNullOrEmpty(trigger.macAddress)) {
                                beaconsMac.add(trigger.macAddress);
                            }
                        }
                    }
                }
            }
        }
        // BluetoothClient is initialized before beacon positions are handed over and before
        // scanning starts.
        BluetoothClient.initialize(getApplicationContext());
        BluetoothClient.setBeaconLocations(beaconLocations);
        try {
            MacAddressesBeaconFilter beaconFilter = new MacAddressesBeaconFilter(beaconsMac);
            beaconFilter.setMatchMacAddresses(true);
            mBeaconUpdateListener.setBeaconFilter(beaconFilter);
            BeaconManager.registerBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth beacon update listener", e);
        }
        // The prompt only shows a snackbar; onActivityResult starts scanning again once the user
        // turns Bluetooth on.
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
     * Each step has its own try, so a failure to unregister the listener still lets scanning stop.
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

    /**
     * Self re-posting runnable: each run checks timers and schedules the next, so one post in
     * onResume starts a loop that lasts until the handler's callbacks are cleared.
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
     * Registered only when the track shows a scale; loadMap removes both listeners first, so
     * repeated reloads never register them twice.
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

    /**
     * Receives only beacons that pass the MAC filter set in startBluetooth and hands each sighting
     * to checkBeaconTrigger.
     */
    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            Log.i(TAG, "mac: " + beacon.getMacAddress() + " distance: " + beacon.getDistance());
            checkBeaconTrigger(beacon);
        }
    };

    /**
     * Stores the map, enables gestures, places the compass top-left, applies current insets and
     * builds the track's style; unlike onResume it asks for location permission even when it has
     * asked before.
     */
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mMap = mapboxMap;

        mMap.addOnMapClickListener(this);
        mMap.getUiSettings().setAttributionEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassGravity(Gravity.TOP | Gravity.LEFT);
        updateInset();
        updateMapScale();

        loadMap();

        // Check for permissions
        if (checkPermissions()) {
            this.setMyLocationEnabled(true);
            stopLocationUpdates();
            startLocationUpdates();
        } else {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    /**
     * Every callback first reports battery level, then turns the raw fix into mCurrentLocation:
     * with an offset of (+0.001, −0.002), a fix at (45.000, 5.000) becomes (45.001, 4.998) with
     * provider "proxy". The result goes to the session, into the location component, which has no
     * engine of its own, and through the location trigger check.
     */
    public void onLocationChanged(Location location) {
        SessionProvider.reportBatteryLevel(this);
        if (location == null) {
            return;
        }
        mBaseLocation = location;
        if (mLocationProxy != null) {
            Location proxy = new Location(location);
            proxy.setProvider("proxy");
            proxy.setLatitude(location.getLatitude() + mLocationProxy.getLatitude());
            proxy.setLongitude(location.getLongitude() + mLocationProxy.getLongitude());
            mCurrentLocation = proxy;
        } else {
            mCurrentLocation = new Location(mBaseLocation);
        }
        SessionProvider.updateLocation(mCurrentLocation);
        if (mLocationComponent != null) {
            mLocationComponent.forceLocationUpdate(mCurrentLocation);
        }
        checkLocationTriggers();
    }

    /**
     * Requests periodic updates on the main looper with intervals from Config and a 5000 ms
     * maximum wait, then asks for the last known location so a cached fix reaches
     * onLocationChanged without waiting for the first update. Each request has its own try so one
     * failing does not block the other.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        LocationEngineRequest request = new LocationEngineRequest.Builder(Config.getInstance().getLocationRequestAccurateInterval())
                .setPriority(0)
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
     * Removes only this activity's callback from the engine; nothing happens when the engine was
     * never created.
     */
    private void stopLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    /**
     * Enable or disable the my-location button.
     * @param enabled True to enable the button; false to disable.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    /**
     * The heading icon shows while the camera is in TRACKING, the mode a press switches away from;
     * the location icon shows otherwise, and the button is hidden when disabled.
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
     * Reads the current track id from DataProvider and keeps the track only if it is a
     * NormalTrack; otherwise mCurrentTrack keeps its previous value, which is null on first use.
     */
    private void refreshTrack() {
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (track instanceof NormalTrack) {
            mCurrentTrack = (NormalTrack) track;
        }
    }

    /**
     * The transaction is committed synchronously so the footer is shown before the method returns;
     * a failure is only logged.
     */
    private void showFooterFragment() {
        if (mFooterFragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().show(mFooterFragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error showing footer fragment", e);
            }
        }
    }

    private void hideFooterFragment() {
        if (mFooterFragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().hide(mFooterFragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error hiding footer fragment", e);
            }
        }
    }

    /**
     * Full rebuild of the map for the current track. Cached collections, points and selection are
     * cleared, the track is re-read, zoom limits and camera bounds are set, every layer and source
     * of the old style is removed, and a new style is loaded from the bundled asset. Base maps,
     * routes, filter tags, markers, location component, scale and the camera fit all happen in the
     * style callback.
     */
    private void loadMap() {
        if (mMap == null) {
            return;
        }

        // Cleared before deselectPoint runs, so that call only resets mSelectedPoint and pushes
        // nothing to the outgoing source.
        pointSource = null;
        pointCollection = null;

        routeSource = null;
        routeCollection = null;

        mPoints = null;
        mFooterPoints = null;

        deselectPoint();

        this.refreshTrack();
        if (mCurrentTrack == null) {
            finish();
            return;
        }
        hideFooterFragment();
        // Limits of zero or less leave the map's current zoom preferences as they are.
        if (mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }
        if (mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }
        // A bounds error is reported to Crashlytics and to the session instead of stopping the
        // load.
        if (mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
            try {
                LatLngBounds bounds = LatLngBounds.from(mCurrentTrack.northEastBound.getLatitude(),
                        mCurrentTrack.northEastBound.getLongitude(),
                        mCurrentTrack.southWestBound.getLatitude(),
                        mCurrentTrack.southWestBound.getLongitude()
                );
                mMap.setLatLngBoundsForCameraTarget(bounds);
            } catch (Throwable e) {
                Throwable throwable = new Throwable("Track bounds error: " + e.getMessage()).fillInStackTrace();
                FirebaseCrashlytics.getInstance().recordException(throwable);
                SessionProvider.reportExceptionEvent("Track bounds error", e, false);
            }
        }

        Style currentStyle = mMap.getStyle();
        if (currentStyle != null) {
            // Every layer is removed first, then every source; image sources get an empty 1×1
            // bitmap before their source is removed.
            for (Layer layer : currentStyle.getLayers()) {
                currentStyle.removeLayer(layer);
            }
            for (Source source : currentStyle.getSources()) {
                if (source instanceof ImageSource) {
                    Bitmap empty = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                    ((ImageSource) source).setImage(empty);
                }
                currentStyle.removeSource(source);
            }
        }
        mMap.setStyle(new Style.Builder().fromUri("asset://map_style.json"), style1 -> {
            // The bundled drawable is registered first under "map_location_marker"; the
            // asynchronous load then replaces it with the track's own marker resource or, when the
            // track has none, the theme's.
            int width = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
            MapUtils.loadImage(this, style1, "map_location_marker", R.drawable.map_location_marker, width, null);
            try {
                Resource resource = null;
                if (mCurrentTrack.locationMarker != null) {
                    resource = DataProvider.getResource(mCurrentTrack.locationMarker.resource);
                }
                MapUtils.loadImageAsync(this, style1, "map_location_marker", resource != null ? resource : DataProvider.getResource(Theme.getInstance().resMapLocationMarker), width);
            } catch (Throwable e) {
                Log.e(TAG, "Error while creating location marker", e);
            }

            // Base maps are ordered by the track's integer order, ascending, with a missing order
            // counted as 0; ids unknown to the experience are skipped. Example: {sat: 2, plan: 1}
            // loads plan first, so sat ends up drawn above it.
            if (mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
                ArrayList<Pair<Map, Integer>> maps = new ArrayList<>();
                for (String mapId : mCurrentTrack.maps.keySet()) {
                    Map map = mCurrentExperience.maps.get(mapId);
                    if (map == null) {
                        continue;
                    }
                    Integer order = mCurrentTrack.maps.get(mapId);
                    if (order == null) {
                        order = 0;
                    }
                    maps.add(new Pair<>(map, order));
                }
                Collections.sort(maps, (o1, o2) -> (o1.second - o2.second));
                for (Pair<Map, Integer> mapPair : maps) {
                    loadTrackMap(style1, mapPair.first);
                }
            } else {
                // Without track maps a single raster street layer from Config's normal URL is
                // used, with 512-pixel tiles.
                style1.addSource(new RasterSource("mapbox.streets", new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
                style1.addLayer(new RasterLayer("mapbox.streets", "mapbox.streets"));
            }

            loadRoutes(style1, mCurrentTrack.routes);

            if (mCurrentTrack.points == null) {
                mCurrentTrack.points = new ArrayList<>();
            }
            // Distinct tags across all points, in first-seen order; the filter bar appears only
            // when at least one tag exists.
            ArrayList<String> tags = new ArrayList<>();
            for (MapPoint point : mCurrentTrack.points) {
                if (point.tags != null) {
                    for (String tag : point.tags) {
                        if (!tags.contains(tag)) {
                            tags.add(tag);
                        }
                    }
                }
            }
            if (mFilterFragment != null) {
                mFilterFragment.setTags(tags);
                if (tags.size() > 0) {
                    try {
                        getSupportFragmentManager().beginTransaction().show(mFilterFragment).commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e(TAG, "Error showing filter fragment", e);
                    }
                } else {
                    try {
                        getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e(TAG, "Error hiding filter fragment", e);
                    }
                }
            }
            // Runs before the location component is activated because the component's layer is
            // placed below MARKER_LAYER, which loadPoints creates.
            loadPoints();

            // The accuracy circle and default puck tints are transparent and the bearing image is
            // the map_location_marker registered above, so only that image marks the user.
            LocationComponentOptions customLocationComponentOptions = LocationComponentOptions.builder(this)
                    .elevation(0)
                    .accuracyAlpha(0f)
                    .accuracyColor(android.R.color.transparent)
                    .trackingGesturesManagement(true)
                    .enableStaleState(false)
                    .bearingName("map_location_marker")
                    .foregroundTintColor(android.R.color.transparent)
                    .backgroundTintColor(android.R.color.transparent)
                    .layerBelow(MARKER_LAYER)
                    .build();
            mLocationComponent = mMap.getLocationComponent();
            // Activate the LocationComponent.
            if (mLocationComponent.isLocationComponentActivated()) {
                mLocationComponent.setLocationComponentEnabled(false);
                LocationComponentOptions options = LocationComponentOptions.builder(this)
                        .elevation(0)
                        .layerBelow("")
                        .build();
                mLocationComponent.applyStyle(options);
            }
            // With the default engine off, positions reach the component only through
            // forceLocationUpdate from onLocationChanged, so the test offset also moves the puck.
            mLocationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, style1).locationComponentOptions(customLocationComponentOptions).useDefaultLocationEngine(false).build());
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // The custom compass engine is installed only when both system services are available.
            if (windowManager != null && sensorManager != null) {
                LocationComponentCompassEngine compassEngine = new LocationComponentCompassEngine(windowManager, sensorManager);
                mLocationComponent.setCompassEngine(compassEngine);
            }
            mLocationComponent.setLocationComponentEnabled(true);
            mLocationComponent.addOnCameraTrackingChangedListener(this);
            mLocationComponent.setMaxAnimationFps(30);
            // Camera and render modes saved from before the reload are re-applied, and the last
            // known position is pushed at once.
            mLocationComponent.setCameraMode(mLocationComponentCameraMode);
            mLocationComponent.setRenderMode(mLocationComponentRenderMode);
            mLocationComponent.forceLocationUpdate(mCurrentLocation);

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

            // Collects every coordinate of the marker and route features so the camera can frame
            // all of them.
            List<LatLng> latLngList = new ArrayList<>();

            if (pointCollection != null) {
                for (Feature feature : pointCollection.features()) {
                    List<Point> coords = TurfMeta.coordAll(feature, false);
                    for (Point point : coords) {
                        latLngList.add(new LatLng(point.latitude(), point.longitude()));
                    }
                }
            }

            if (routeCollection != null) {
                for (Feature feature : routeCollection.features()) {
                    List<Point> coords = TurfMeta.coordAll(feature, false);
                    for (Point point : coords) {
                        latLngList.add(new LatLng(point.latitude(), point.longitude()));
                    }
                }
            }


            // A lone coordinate is duplicated so the bounds builder gets two points; with none,
            // build throws, the catch leaves bounds null and the camera is not moved.
            if (latLngList.size() == 1) {
                latLngList.add(latLngList.get(0));
            }

            LatLngBounds bounds = null;
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.includes(latLngList);
                bounds = builder.build();
            } catch (Exception e) {
                // No bounds without coordinates
            }
            if (bounds == null) {
                return;
            }
            final LatLngBounds finalBounds = bounds;
            // Bounds are padded by the xlarge_margin dimension; a fit deeper than MAP_FOCUS_ZOOM,
            // such as zoom 19 for two close points, is clamped to 16.
            CameraPosition basePosition = CameraUpdateFactory.newLatLngBounds(finalBounds, getResources().getDimensionPixelSize(R.dimen.xlarge_margin)).getCameraPosition(mMap);
            CameraPosition cameraPosition = (basePosition == null || basePosition.zoom > MAP_FOCUS_ZOOM
                    ? new CameraPosition.Builder(basePosition).zoom(MAP_FOCUS_ZOOM).build()
                    : basePosition);
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        });
    }

    /**
     * Adds one base map to the style according to map.type; an unknown type adds nothing. Ground
     * images and zipped tiles load asynchronously and reserve their stacking position first with a
     * hidden placeholder layer, while online and provider tile types add their raster source and
     * layer at once.
     */
    private void loadTrackMap(Style style, Map map) {
        if (style == null) {
            return;
        }
        if (map == null) {
            return;
        }
        if ("ground".equals(map.type)) {
            if (!Strings.isNullOrEmpty(map.resource)) {
                addPlaceHolderLayer(style, map._id);
                // A resource with no available path leaves only the invisible placeholder in the
                // style.
                String resourcePath = ResourceLoader.getBestAvailableResource(NormalTrackActivity.this, DataProvider.getResource(map.resource));
                if (resourcePath != null) {
                    ResourceLoader.loadBitmap(NormalTrackActivity.this, resourcePath).setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap groundImage) {
                            // A load error is logged, recorded in Crashlytics and reported to the
                            // session, and the placeholder stays in place.
                            if (e != null) {
                                Log.e(TAG, "Error loading ground layer", e);
                                Throwable throwable = new Throwable("Ground layer not loaded: " + e.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(throwable);
                                SessionProvider.reportExceptionEvent("Ground layer not loaded", e, false);
                                return;
                            }
                            if (groundImage != null) {
                                try {
                                    // Corners go top-left, top-right, bottom-right, bottom-left:
                                    // the north-east latitude forms the top edge and the
                                    // south-west longitude the left edge.
                                    LatLngQuad quad = new LatLngQuad(
                                            new LatLng(map.northEastBound.getLatitude(), map.southWestBound.getLongitude()),
                                            new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()),
                                            new LatLng(map.southWestBound.getLatitude(), map.northEastBound.getLongitude()),
                                            new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude())
                                    );
                                    // Source and layer both use the map id, which
                                    // replacePlaceHolderLayer uses to find the matching
                                    // placeholder.
                                    style.addSource(new ImageSource(map._id, quad, groundImage));
                                    replacePlaceHolderLayer(style, new RasterLayer(map._id, map._id));
                                } catch (Exception ex) {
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
        } else if ("tiles".equals(map.type)) {
            if (!Strings.isNullOrEmpty(map.resource)) {
                addPlaceHolderLayer(style, map._id);
                String resourcePath = ResourceLoader.getBestAvailableResource(NormalTrackActivity.this, DataProvider.getResource(map.resource));
                ResourceLoader.downloadFile(NormalTrackActivity.this, resourcePath).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File tilesZip) {
                        if (e != null) {
                            Log.e(TAG, "Error loading tile layer", e);
                            Throwable throwable = new Throwable("Tile layer not loaded: " + e.getMessage()).fillInStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            SessionProvider.reportExceptionEvent("Tile layer not loaded", e, false);
                            return;
                        }
                        if (tilesZip != null) {
                            try {
                                // Extracts into a folder named after the zip without its
                                // extension, such as city.zip to city, only when that folder does
                                // not exist yet. Extraction goes to city.tmp and is renamed
                                // afterwards, so an interrupted run leaves no folder that would
                                // later be taken as complete. A file name without a dot makes
                                // substring throw, which the catch reports.
                                String filename = tilesZip.getName();
                                filename = filename.substring(0, filename.lastIndexOf('.'));
                                File folder = new File(ResourceLoader.getResourceFolder(NormalTrackActivity.this), filename);
                                if (!folder.exists()) {
                                    File tmpFolder = new File(ResourceLoader.getResourceFolder(NormalTrackActivity.this), filename + ".tmp");
                                    ZipUtils.unzip(tilesZip, tmpFolder);
                                    tmpFolder.renameTo(folder);
                                }
                                // map.url is a tile template relative to the extracted folder,
                                // defaulting to {z}/{x}/{y}.png; only a negative tileSize falls
                                // back to 256.
                                String url = map.url;
                                if (Strings.isNullOrEmpty(url)) {
                                    url = "{z}/{x}/{y}.png";
                                }
                                int tileSize = map.tileSize >= 0 ? map.tileSize : 256;
                                Uri tileUri = Uri.withAppendedPath(Uri.fromFile(folder), url);
                                if (tileUri != null) {
                                    style.addSource(new RasterSource(map._id, new TileSet("tileset", tileUri.toString()), tileSize));
                                    replacePlaceHolderLayer(style, new RasterLayer(map._id, map._id));
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error loading tile layer", ex);
                                Throwable throwable = new Throwable("Tile layer not loaded: " + ex.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(throwable);
                                SessionProvider.reportExceptionEvent("Tile layer not loaded", ex, false);
                            }
                        }
                    }
                });
            }
        } else if ("onlineTiles".equals(map.type)) {
            // Online tiles need a URL template; without one no source or layer is added.
            if (!Strings.isNullOrEmpty(map.url)) {
                int tileSize = map.tileSize >= 0 ? map.tileSize : 256;
                style.addSource(new RasterSource(map._id, new TileSet("tileset", map.url), tileSize));
                style.addLayer(new RasterLayer(map._id, map._id));
            }
        } else if ("normal".equals(map.type)) {
            // Provider map types use URLs from Config with 512-pixel tiles and are added
            // immediately, in the sorted position.
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        } else if ("hybrid".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapHybridURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        } else if ("satellite".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapSatelliteURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        } else if ("terrain".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapTerrainURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        }
    }

    /**
     * Adds an invisible background layer named after the map id with a "_placeholder" suffix on
     * top of the stack at the moment the map is requested, marking where its real layer belongs.
     */
    private void addPlaceHolderLayer(Style style, String mapId) {
        if (mMap == null) {
            return;
        }
        if (style == null) {
            return;
        }
        BackgroundLayer layer = new BackgroundLayer(mapId + "_placeholder");
        layer.setProperties(PropertyFactory.visibility(Property.NONE));
        try {
            style.addLayer(layer);
        } catch (Throwable e) {
            Log.e(TAG, "Error adding placeholder layer", e);
        }
    }

    /**
     * Inserts the real layer just below its placeholder and removes the placeholder. Example: maps
     * 1, 2, 3 reserve p1, p2, p3; if map 3 finishes first it lands between p2 and p3, and once all
     * finish the order is 1, 2, 3 whatever the download timing, still beneath the routes and
     * markers added after the placeholders.
     */
    private void replacePlaceHolderLayer(Style style, Layer layer) {
        if (mMap == null) {
            return;
        }
        if (style == null) {
            return;
        }
        if (layer == null) {
            return;
        }
        String placeHolderName = layer.getId() + "_placeholder";
        try {
            style.addLayerBelow(layer, placeHolderName);
            style.removeLayer(placeHolderName);
        } catch (Throwable e) {
            Log.e(TAG, "Error replacing placeholder layer", e);
        }
    }

    /**
     * Turns each route into a line feature from its experience segment's points, storing a color
     * and pixel width as feature properties that the single LINE_LAYER reads through expressions.
     * Routes whose segment is missing or has no usable points are skipped, and the source and
     * layer are created only when the style lacks them.
     */
    private void loadRoutes(Style style, List<Route> routes) {
        if (style == null) {
            return;
        }
        if (routes == null) {
            return;
        }
        ArrayList<Feature> features = new ArrayList<>();
        for (Route route : routes) {
            // A missing segment table is reported for each route and that route is skipped; a
            // missing segment id is reported after the lookup.
            if (mCurrentExperience.segments == null) {
                Throwable throwable = new Throwable("Route not loaded, no segment").fillInStackTrace();
                CrashlyticsManager.logException(throwable);
                SessionProvider.reportExceptionEvent("Route not loaded, no segment", throwable, false);
                continue;
            }
            Segment segment = mCurrentExperience.segments.get(route.segment);
            if (segment != null) {
                if (segment.points != null && segment.points.size() > 0) {
                    List<Point> coordinates = new ArrayList<>();
                    // If reading a point throws, the coordinates gathered so far are kept; an
                    // empty list skips the route.
                    try {
                        for (Location point : segment.points) {
                            coordinates.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error occurred parsing segment", e);
                        CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
                        SessionProvider.reportExceptionEvent("Error occurred parsing segment", e, false);
                    }
                    if (coordinates.size() == 0) {
                        continue;
                    }
                    Resources res = getResources();
                    // The route's color overrides the segment's; an empty or unparseable value
                    // leaves 0, which later becomes the theme's primary color.
                    String colorString = route.color != null ? route.color : segment.color;
                    int color = 0;
                    if (!Strings.isNullOrEmpty(colorString)) {
                        try {
                            color = Color.parseColor(colorString);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred parsing segment color", e);
                        }
                    }
                    // Example: route width 0, segment width 5, dimension 2 px gives 2 × 5 × 0.3 =
                    // 3 px; with both widths 0 the default 4 gives 2 × 4 × 0.3 = 2.4 px.
                    float width = route.width > 0 ? route.width : segment.width;
                    float polylineWidth = res.getDimension(R.dimen.map_polyline_width) * (width > 0 ? width : DEFAULT_SEGMENT_WIDTH) * SEGMENT_WIDTH_FACTOR;
                    LineString line = LineString.fromLngLats(coordinates);
                    Feature lineFeature = Feature.fromGeometry(line);
                    lineFeature.addStringProperty(PROPERTY_COLOR, ColorUtils.colorToRgbaString(color != 0 ? color : Theme.getInstance().colorPrimary));
                    lineFeature.addNumberProperty(PROPERTY_WIDTH, polylineWidth);
                    features.add(lineFeature);
                }
            } else {
                CrashlyticsManager.logException(new Throwable("Segment not found: " + route.segment).fillInStackTrace());
            }
        }
        // All route lines share one source, so the whole collection is replaced at once.
        routeCollection = FeatureCollection.fromFeatures(features);
        routeSource = (GeoJsonSource) style.getSourceAs(LINE_SOURCE);
        if (routeSource == null) {
            style.addSource(routeSource = new GeoJsonSource(LINE_SOURCE));
        }
        routeSource.setGeoJson(routeCollection);
        if (style.getLayer(LINE_LAYER) == null) {
            style.addLayer(new LineLayer(LINE_LAYER, LINE_SOURCE)
                    .withProperties(PropertyFactory.lineWidth(Expression.get(PROPERTY_WIDTH)),
                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                            PropertyFactory.lineColor(Expression.get(PROPERTY_COLOR)))
            );
        }
    }

    /**
     * First marker pass. Points are filtered, sorted and split into mPoints, mFooterPoints and the
     * visible list; each visible point becomes a feature carrying id, icon, label, offsets, size,
     * selection flag and card title. The marker source and symbol, cluster and callout layers are
     * created when missing, and two background tasks then fetch custom icons and render callouts.
     */
    private void loadPoints() {
        if (mMap == null) {
            return;
        }
        if (mCurrentTrack == null) {
            return;
        }
        if (mCurrentTrack.points == null) {
            return;
        }

        Style style = mMap.getStyle();
        if (style == null) {
            return;
        }

        // Copied before filtering and sorting so the track's own list order is left as it is.
        List<MapPoint> points = new ArrayList<>(mCurrentTrack.points);
        if (mFilter != null) {
            points = mFilter.filterPoints(points);
        }

        mPoints = new HashMap<>();
        mFooterPoints = new ArrayList<>();
        MapPoint point;
        // Sorted by order ascending; the visible list is then trimmed in one pass.
        Collections.sort(points, new PointOrderComparator());
        List<MapPoint> visiblePoints = new ArrayList<>(points);
        Iterator<MapPoint> it = visiblePoints.iterator();
        // Points that are inactive or lack a location are dropped everywhere; active hidden points
        // stay in mPoints for triggers but get no marker; visible points with a card also join
        // mFooterPoints.
        while (it.hasNext()) {
            point = it.next();
            if (!point.active || point.location == null) {
                it.remove();
            } else {
                mPoints.put(point._id, point);
                if (!point.visible) {
                    it.remove();
                } else if (point.card != null) {
                    mFooterPoints.add(point);
                }
            }
        }

        ArrayList<Feature> features = new ArrayList<>();
        HashMap<String, Resource> icons = new HashMap<>();
        // Marker size in pixels divided by screen density; 48 px at density 2 gives 24, the unit
        // used for the offsets below.
        int markerSize = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        float res = markerSize / getResources().getDisplayMetrics().density;
        // Bundled drawables are registered synchronously so markers have an image at once; the
        // asynchronous loads may then replace them with the theme's resources under the same
        // names.
        MapUtils.loadImage(this, style, "map_marker", R.drawable.map_marker, markerSize, null);
        MapUtils.loadImage(this, style, "map_checked_marker", R.drawable.map_checked_marker, markerSize, null);
        try {
            MapUtils.loadImageAsync(this, style, "map_marker", DataProvider.getResource(Theme.getInstance().resMapMarker), markerSize);
        } catch (Throwable e) {
            Log.e(TAG, "Error while creating marker", e);
        }
        try {
            MapUtils.loadImageAsync(this, style, "map_checked_marker", DataProvider.getResource(Theme.getInstance().resMapCheckedMarker), markerSize);
        } catch (Throwable e) {
            Log.e(TAG, "Error while creating marker", e);
        }
        // In this pass a marker with its own resource still uses the default image and only
        // records the resource for download; loadPointsIcons swaps in the downloaded image later.
        // A marker with only a label gets no icon and shows its text instead.
        for (MapPoint p : visiblePoints) {
            String markerImage = "map_marker";
            float markerScale = 1f;
            PointF markerAnchor = new PointF(0.5f, 1.0f);
            String markerLabel = null;
            MapMarker marker = null;
            if (p.checked) {
                markerImage = "map_checked_marker";
                if (p.markers != null) {
                    marker = p.markers.get("checked");
                }
                if (marker != null) {
                    markerScale = marker.size > 0 ? marker.size : 1;
                    if (marker.anchor != null) {
                        markerAnchor = new PointF(marker.anchor.x, marker.anchor.y);
                    }
                    if (!Strings.isNullOrEmpty(marker.resource)) {
                        Resource resource = DataProvider.getResource(marker.resource);
                        if (resource != null) {
                            icons.put(resource._id, resource);
                        }
                        markerImage = "map_checked_marker";
                        markerLabel = null;
                    } else if (!Strings.isNullOrEmpty(marker.label)) {
                        markerImage = null;
                        markerLabel = marker.label;
                    } else {
                        markerImage = "map_checked_marker";
                        markerLabel = null;
                    }
                }
            } else {
                if (p.markers != null) {
                    marker = p.markers.get("normal");
                }
                if (marker != null) {
                    markerScale = marker.size > 0 ? marker.size : 1;
                    if (!Strings.isNullOrEmpty(marker.resource)) {
                        Resource resource = DataProvider.getResource(marker.resource);
                        if (resource != null) {
                            icons.put(resource._id, resource);
                        }
                        markerImage = "map_marker";
                        markerLabel = null;
                    } else if (!Strings.isNullOrEmpty(marker.label)) {
                        markerImage = null;
                        markerLabel = marker.label;
                    } else {
                        markerImage = "map_marker";
                        markerLabel = null;
                    }
                }
            }
            Feature feature = Feature.fromGeometry(Point.fromLngLat(p.location.getLongitude(), p.location.getLatitude()));
            if (p._id.equals(mSelectedPoint)) {
                feature.addBooleanProperty(PROPERTY_SELECTED, true);
            } else {
                feature.addBooleanProperty(PROPERTY_SELECTED, false);
            }
            String cardText = p.card != null ? p.card.title : null;
            feature.addStringProperty(PROPERTY_POINT, p._id);
            if (!Strings.isNullOrEmpty(markerLabel)) {
                feature.addStringProperty(PROPERTY_LABEL, markerLabel);
            }
            feature.addStringProperty(PROPERTY_ICON, markerImage);
            // With res 24: the default anchor (0.5, 1.0) gives an icon offset of [0, 0] and a
            // callout offset of [0, −28.8]; an anchor of (0.5, 0.5) gives [0, 12] and [0, −14.4].
            JsonArray markerOffset = new JsonArray();
            markerOffset.add((float) ((0.5f - markerAnchor.x) * res));
            markerOffset.add((float) ((1f - markerAnchor.y) * res));
            feature.addProperty(PROPERTY_ICON_OFFSET, markerOffset);
            JsonArray calloutOffset = new JsonArray();
            calloutOffset.add(0);
            calloutOffset.add((float) ((-markerAnchor.y) * res * 1.2f));
            feature.addProperty(PROPERTY_CALLOUT_OFFSET, calloutOffset);
            feature.addNumberProperty(PROPERTY_SIZE, markerScale);
            // The name is the card title, so a point without a card gets no callout bitmap from
            // GenerateInfoWindowsTask.
            feature.addStringProperty(PROPERTY_NAME, cardText);
            features.add(feature);
        }

        pointCollection = FeatureCollection.fromFeatures(features);
        pointSource = ((GeoJsonSource) style.getSourceAs(MARKER_SOURCE));
        if (pointSource == null) {
            // The clustering choice is made only when the source is created; since loadMap removes
            // all sources, that happens on each full reload.
            pointSource = new GeoJsonSource(MARKER_SOURCE, new GeoJsonOptions().withCluster(features.size() >= CLUSTER_LIMIT).withClusterMaxZoom(CLUSTER_MAX_ZOOM).withClusterRadius(CLUSTER_RADIUS));
            style.addSource(pointSource);
        }
        pointSource.setGeoJson(pointCollection);
        // Selected features are drawn 1.2 times larger: a size of 1.5 becomes 1.8. The selected
        // flag is converted to a string before matching.
        if (style.getLayer(MARKER_LAYER) == null) {
            style.addLayer(new SymbolLayer(MARKER_LAYER, MARKER_SOURCE)
                    .withProperties(
                            PropertyFactory.textField(Expression.get(PROPERTY_LABEL)),
                            PropertyFactory.textIgnorePlacement(true),
                            PropertyFactory.textAllowOverlap(true),
                            PropertyFactory.textOffset(Expression.get(PROPERTY_ICON_OFFSET)),
                            PropertyFactory.iconImage(Expression.get(PROPERTY_ICON)),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconOffset(Expression.get(PROPERTY_ICON_OFFSET)),
                            PropertyFactory.iconSize(Expression.match(Expression.toString(Expression.get(PROPERTY_SELECTED)), Expression.literal("true"), Expression.product(Expression.toNumber(Expression.get(PROPERTY_SIZE)), Expression.toNumber(Expression.literal(1.2f))), Expression.get(PROPERTY_SIZE)))
                    )
            );
        }
        // Cluster circles and their counts show only for features carrying point_count, that is,
        // the ones the clustered source generated.
        if (style.getLayer(MARKER_CLUSTER_LAYER) == null) {
            CircleLayer layer = new CircleLayer(MARKER_CLUSTER_LAYER, MARKER_SOURCE);
            layer.setProperties(
                    PropertyFactory.circleColor(Theme.getInstance().colorPrimary),
                    PropertyFactory.circleRadius(18f)
            );
            Expression pointCount = Expression.toNumber(Expression.get(PROPERTY_POINT_COUNT));

            layer.setFilter(Expression.all(Expression.has(PROPERTY_POINT_COUNT)));
            style.addLayer(layer);
        }
        if (style.getLayer(MARKER_COUNT_LAYER) == null) {
            SymbolLayer layer = new SymbolLayer(MARKER_COUNT_LAYER, MARKER_SOURCE);
            layer.setProperties(
                    PropertyFactory.textField(Expression.toString(Expression.get(PROPERTY_POINT_COUNT))),
                    PropertyFactory.textSize(14f),
                    PropertyFactory.textColor(ContextCompat.getColor(this, R.color.colorWhite)),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.textAllowOverlap(true)
            );

            layer.setFilter(Expression.all(Expression.has(PROPERTY_POINT_COUNT)));
            style.addLayer(layer);
        }
        // The callout image is named after the point id, matching the bitmaps
        // GenerateInfoWindowsTask registers, and is shown only for the feature whose selected flag
        // is true.
        if (style.getLayer(CALLOUT_LAYER) == null) {
            style.addLayer(new SymbolLayer(CALLOUT_LAYER, MARKER_SOURCE)
                    .withProperties(
                            PropertyFactory.iconImage(Expression.get(PROPERTY_POINT)),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconOffset(Expression.get(PROPERTY_CALLOUT_OFFSET)),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true)
                    )
                    .withFilter(Expression.eq(Expression.get(PROPERTY_SELECTED), Expression.literal(true))));
        }

        // One task downloads the marker resources collected above and then triggers a second
        // marker pass; the other renders callout bitmaps from this collection.
        new DownloadPointsIconsTask(this).execute(icons.values().toArray(new Resource[0]));
        new GenerateInfoWindowsTask(this).execute(pointCollection);
    }

    /**
     * Second marker pass, run once custom icons are downloaded: the images are added to the style
     * under their resource ids and the features are rebuilt so markers with a downloaded resource
     * use it. It leaves mPoints and mFooterPoints as they are, and the layer definitions here only
     * take effect if the layers do not exist yet.
     */
    private void loadPointsIcons(final HashMap<String, Bitmap> icons) {
        if (mMap == null) {
            return;
        }
        mMap.getStyle(style -> {
            try {
                style.addImages(icons);

                List<MapPoint> points = new ArrayList<>(mCurrentTrack.points);
                if (mFilter != null) {
                    points = mFilter.filterPoints(points);
                }

                MapPoint point;
                Collections.sort(points, new PointOrderComparator());
                List<MapPoint> visiblePoints = new ArrayList<>(points);
                Iterator<MapPoint> it = visiblePoints.iterator();
                while (it.hasNext()) {
                    point = it.next();
                    // Same visibility rule as loadPoints, applied in one check: no location,
                    // inactive or hidden means no marker.
                    if (point.location == null || !point.active || !point.visible) {
                        it.remove();
                    }
                }

                ArrayList<Feature> features = new ArrayList<>();
                int markerSize = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
                float res = markerSize / getResources().getDisplayMetrics().density;
                MapUtils.loadImage(this, style, "map_marker", R.drawable.map_marker, markerSize, null);
                MapUtils.loadImage(this, style, "map_checked_marker", R.drawable.map_checked_marker, markerSize, null);
                try {
                    // Here the theme's marker resources are loaded synchronously, replacing the
                    // bundled images registered just above.
                    MapUtils.loadImage(this, style, "map_marker", DataProvider.getResource(Theme.getInstance().resMapMarker), markerSize);
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }
                try {
                    MapUtils.loadImage(this, style, "map_checked_marker", DataProvider.getResource(Theme.getInstance().resMapCheckedMarker), markerSize);
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }
                for (MapPoint p : visiblePoints) {
                    String markerImage = "map_marker";
                    float markerScale = 1f;
                    PointF markerAnchor = new PointF(0.5f, 1.0f);
                    String markerLabel = null;
                    MapMarker marker = null;
                    if (p.checked) {
                        markerImage = "map_checked_marker";
                        if (p.markers != null) {
                            marker = p.markers.get("checked");
                        }
                        if (marker == null) {
                            markerImage = "map_checked_marker";
                            markerLabel = null;
                            markerScale = 1f;
                        } else {
                            markerScale = marker.size > 0 ? marker.size : 1;
                            if (marker.anchor != null) {
                                markerAnchor = new PointF(marker.anchor.x, marker.anchor.y);
                            }
                            if (Strings.isNullOrEmpty(marker.resource)) {
                                if (!Strings.isNullOrEmpty(marker.label)) {
                                    markerImage = null;
                                    markerLabel = marker.label;
                                } else {
                                    markerImage = "map_checked_marker";
                                    markerLabel = null;
                                }
                            } else {
                                Resource resource = DataProvider.getResource(marker.resource);
                                // The resource id becomes the image name only when that id is
                                // among the downloaded bitmaps; otherwise the default checked
                                // image is used.
                                markerImage = resource != null && icons.containsKey(resource._id) ? resource._id : "map_checked_marker";
                                markerLabel = null;
                            }
                        }
                    } else {
                        if (p.markers != null) {
                            marker = p.markers.get("normal");
                        }
                        if (marker == null) {
                            markerImage = "map_marker";
                            markerLabel = null;
                            markerScale = 1f;
                        } else {
                            markerScale = marker.size > 0 ? marker.size : 1;
                            if (marker.anchor != null) {
                                markerAnchor = new PointF(marker.anchor.x, marker.anchor.y);
                            }
                            if (Strings.isNullOrEmpty(marker.resource)) {
                                if (!Strings.isNullOrEmpty(marker.label)) {
                                    markerImage = null;
                                    markerLabel = marker.label;
                                } else {
                                    markerImage = "map_marker";
                                    markerLabel = null;
                                }
                            } else {
                                Resource resource = DataProvider.getResource(marker.resource);
                                markerImage = resource != null && icons.containsKey(resource._id) ? resource._id : "map_marker";
                                markerLabel = null;
                            }
                        }
                    }
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(p.location.getLongitude(), p.location.getLatitude()));
                    if (p._id.equals(mSelectedPoint)) {
                        feature.addBooleanProperty(PROPERTY_SELECTED, true);
                    } else {
                        feature.addBooleanProperty(PROPERTY_SELECTED, false);
                    }
                    feature.addStringProperty(PROPERTY_POINT, p._id);
                    if (!Strings.isNullOrEmpty(markerLabel)) {
                        feature.addStringProperty(PROPERTY_LABEL, markerLabel);
                    }
                    feature.addStringProperty(PROPERTY_ICON, markerImage);
                    JsonArray markerOffset = new JsonArray();
                    markerOffset.add((float) ((0.5f - markerAnchor.x) * res));
                    markerOffset.add((float) ((1f - markerAnchor.y) * res));
                    feature.addProperty(PROPERTY_ICON_OFFSET, markerOffset);
                    JsonArray calloutOffset = new JsonArray();
                    calloutOffset.add(0);
                    calloutOffset.add((float) ((-markerAnchor.y) * res * 1.2f));
                    feature.addProperty(PROPERTY_CALLOUT_OFFSET, calloutOffset);
                    feature.addNumberProperty(PROPERTY_SIZE, markerScale);
                    feature.addStringProperty(PROPERTY_NAME, p.name);
                    features.add(feature);
                }

                // The rebuilt collection replaces the one from loadPoints, so later selection
                // changes edit these features.
                pointCollection = FeatureCollection.fromFeatures(features);
                pointSource = ((GeoJsonSource) style.getSourceAs(MARKER_SOURCE));
                if (pointSource == null) {
                    pointSource = new GeoJsonSource(MARKER_SOURCE, new GeoJsonOptions().withCluster(features.size() >= CLUSTER_LIMIT).withClusterMaxZoom(CLUSTER_MAX_ZOOM).withClusterRadius(CLUSTER_RADIUS));
                    style.addSource(pointSource);
                }
                pointSource.setGeoJson(pointCollection);
                if (style.getLayer(MARKER_LAYER) == null) {
                    style.addLayer(new SymbolLayer(MARKER_LAYER, MARKER_SOURCE)
                            .withProperties(
                                    PropertyFactory.iconOptional(true),
                                    PropertyFactory.textOptional(true),
                                    PropertyFactory.textField(Expression.get(PROPERTY_LABEL)),
                                    PropertyFactory.textIgnorePlacement(true),
                                    PropertyFactory.textAllowOverlap(true),
                                    PropertyFactory.textOffset(Expression.get(PROPERTY_ICON_OFFSET)),
                                    PropertyFactory.iconImage(Expression.get(PROPERTY_ICON)),
                                    PropertyFactory.iconAllowOverlap(true),
                                    PropertyFactory.iconIgnorePlacement(true),
                                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                                    PropertyFactory.iconOffset(Expression.get(PROPERTY_ICON_OFFSET)),
                                    PropertyFactory.iconSize(Expression.match(Expression.toString(Expression.get(PROPERTY_SELECTED)), Expression.literal("true"), Expression.product(Expression.toNumber(Expression.get(PROPERTY_SIZE)), Expression.toNumber(Expression.literal(1.2f))), Expression.get(PROPERTY_SIZE)))
                            )
                    );
                }
                if (style.getLayer(CALLOUT_LAYER) == null) {
                    style.addLayer(new SymbolLayer(CALLOUT_LAYER, MARKER_SOURCE)
                            .withProperties(
                                    PropertyFactory.textIgnorePlacement(true),
                                    PropertyFactory.textAllowOverlap(true),
                                    PropertyFactory.iconImage(Expression.get(PROPERTY_POINT)),
                                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                                    PropertyFactory.iconOffset(Expression.get(PROPERTY_CALLOUT_OFFSET)),
                                    PropertyFactory.iconAllowOverlap(true),
                                    PropertyFactory.iconIgnorePlacement(true)
                            )
                            .withFilter(Expression.eq(Expression.get(PROPERTY_SELECTED), Expression.literal(true))));
                }
            }  catch (Throwable e) {
                Log.e(TAG, "Error loading markers icons", e);
            }
        });
    }

    /**
     * Holds the activity weakly so a running download does not keep a closed screen alive; once
     * the reference is cleared the task returns null and nothing is applied.
     */
    private static class DownloadPointsIconsTask extends AsyncTask<Resource, Void, HashMap<String, Bitmap>> {

        private final WeakReference<NormalTrackActivity> activityRef;

        DownloadPointsIconsTask(NormalTrackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected HashMap<String, Bitmap> doInBackground(Resource... params) {
            final NormalTrackActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            HashMap<String, Bitmap> icons = new HashMap<>();
            int markerSize = activity.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
            // A resource without an available path, or whose bitmap fails or is null, is skipped
            // and the others continue.
            for (Resource resource : params) {
                String resourcePath = ResourceLoader.getBestAvailableResource(activity, resource);
                if (resourcePath == null) {
                    continue;
                }
                try {
                    Future<Bitmap> futureBitmap = ResourceLoader.loadBitmap(activity, resourcePath);
                    // Blocks until the bitmap is loaded; this runs on the task's background
                    // thread.
                    Bitmap bitmap = futureBitmap.get();
                    if (bitmap == null) {
                        continue;
                    }
                    // Scaled to the marker height keeping the aspect ratio: a 200×100 image with a
                    // 48 px marker becomes 96×48.
                    float scale = bitmap.getWidth() / (float) bitmap.getHeight();
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (markerSize * scale), markerSize, true);

                    icons.put(resource._id, bitmap);
                } catch (Throwable e) {
                    Log.e(TAG, "Error loading marker image", e);
                }
            }
            return icons;
        }

        @Override
        protected void onPostExecute(HashMap<String, Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            // Results are applied on the main thread only while the activity still exists.
            final NormalTrackActivity activity = activityRef.get();
            if (activity == null || bitmaps == null) {
                return;
            }
            activity.loadPointsIcons(bitmaps);
        }
    }

    /**
     * Ascending by order; points with equal order keep their list order because Collections.sort
     * is stable.
     */
    private static class PointOrderComparator implements Comparator<MapPoint> {
        @Override
        public int compare(MapPoint o1, MapPoint o2) {
            return o1.order - o2.order;
        }
    }

    /**
     * Registers the callout bitmaps in the style under point ids, the names CALLOUT_LAYER's icon
     * expression looks up.
     */
    private void loadInfoWindows(final HashMap<String, Bitmap> bitmaps) {
        if (mMap == null) {
            return;
        }
        mMap.getStyle(style -> {
            try {
                style.addImages(bitmaps);
            } catch (Throwable e) {
                Log.e(TAG, "Error loading info windows", e);
            }
        });
    }

    /**
     * Renders one callout bitmap per marker feature from the point_info_window layout, keyed by
     * point id, and hands them to loadInfoWindows; the activity is held weakly as in
     * DownloadPointsIconsTask.
     */
    private static class GenerateInfoWindowsTask extends AsyncTask<FeatureCollection, Void, HashMap<String, Bitmap>> {

        private final WeakReference<NormalTrackActivity> activityRef;

        GenerateInfoWindowsTask(NormalTrackActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected HashMap<String, Bitmap> doInBackground(FeatureCollection... params) {
            final NormalTrackActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            HashMap<String, Bitmap> bitmaps = new HashMap<>();
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Only the first collection passed in is used; a null collection ends the task with
            // nothing applied.
            FeatureCollection featureCollection = params[0];
            if (featureCollection == null) {
                return null;
            }
            for (Feature feature : featureCollection.features()) {
                String point = null;
                String title = null;
                // A new view is inflated per feature because each becomes its own bitmap.
                View infoWindow = inflater.inflate(R.layout.point_info_window, null);
                TextView titleText = (TextView) infoWindow.findViewById(R.id.title);
                try {
                    point = feature.getStringProperty(PROPERTY_POINT);
                    title = feature.getStringProperty(PROPERTY_NAME);
                } catch (Throwable e) {
                    // Features without these properties get no info window
                }
                // Features missing either the point id or the name get no callout.
                if (Strings.isNullOrEmpty(point) || Strings.isNullOrEmpty(title)) {
                    continue;
                }
                MarkdownUtils.applyMarkdown(titleText, title);
                titleText.setMovementMethod(LinkMovementMethod.getInstance());

                // The branch depends on the layout's root type: a bubble gets its arrow centred,
                // at 95 for a view measured 200 px wide; a card is themed instead.
                if (infoWindow instanceof BubbleLayout) {
                    BubbleLayout infoWindowBackground = (BubbleLayout) infoWindow;
                    int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    infoWindow.measure(measureSpec, measureSpec);
                    int measuredWidth = infoWindow.getMeasuredWidth();
                    infoWindowBackground.setArrowPosition(measuredWidth / 2 - 5);
                } else if (infoWindow instanceof CardView) {
                    CardView card = (CardView) infoWindow;
                    Theme.getInstance().apply(card);
                    Theme.getInstance().applyForCardviewText(titleText);
                }

                bitmaps.put(point, SymbolGenerator.generate(infoWindow));
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(HashMap<String, Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            final NormalTrackActivity activity = activityRef.get();
            if (activity == null || bitmaps == null) {
                return;
            }
            activity.loadInfoWindows(bitmaps);
        }
    }

    /**
     * The trigger sound is loaded on resume and unloaded on pause, so it is only held while the
     * screen is visible.
     */
    private void loadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.loadSound(R.raw.point_triggered);
        }
    }

    private void unloadSounds() {
        if (mSoundPlayer != null) {
            mSoundPlayer.unloadSound(R.raw.point_triggered);
        }
    }

    private void loadScore() {
        try {
            int score = DataProvider.getScore();
            mScoreView.setText(getString(R.string.map_score_template, score));
            // The card becomes visible once the score is positive and is not hidden here, so a
            // zero score leaves it as the layout set it.
            if (score > 0) {
                mScoreCard.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading score", e);
        }
    }

    /**
     * Resolves the topmost marker or callout under the tap to its point and focuses it with
     * triggering allowed. A tap on empty map hides the footer, clears the selection and, in test
     * mode, moves the simulated position to the tapped spot; returning false there lets other
     * click listeners see the tap.
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if (mMap == null) {
            return false;
        }
        if (mPoints == null) {
            return false;
        }
        PointF screenPoint = mMap.getProjection().toScreenLocation(point);
        List<Feature> features = mMap.queryRenderedFeatures(screenPoint, MARKER_LAYER, CALLOUT_LAYER);
        Feature feature = features.size() > 0 ? features.get(0) : null;
        if (feature == null) {
            if (PrefUtils.isTestModeEnabled(this)) {
                setupLocationProxy(MapUtils.createLocation(point));
            }
            hideFooterFragment();
            deselectPoint();
            return false;
        }
        MapPoint mapPoint = mPoints.get(feature.getStringProperty(PROPERTY_POINT));
        focusOnPoint(mapPoint, true);
        return true;
    }

    /**
     * Stores the offset between the tapped place and the last raw fix, saves it through
     * DataProvider and replays the raw fix so the shifted position applies at once. Example: raw
     * fix (45.000, 5.000), tap at (45.002, 5.001) gives an offset of (0.002, 0.001). Without a raw
     * fix the offset is cleared.
     */
    private void setupLocationProxy(Location location) {
        if (!PrefUtils.isTestModeEnabled(this)) {
            return;
        }
        mLocationProxy = null;
        if (location != null && mBaseLocation != null) {
            Location proxy = new Location("");
            proxy.setLatitude(location.getLatitude() - mBaseLocation.getLatitude());
            proxy.setLongitude(location.getLongitude() - mBaseLocation.getLongitude());
            mLocationProxy = proxy;
        }
        DataProvider.setLocationProxy(mLocationProxy);
        onLocationChanged(mBaseLocation);
    }

    /**
     * Clears the selection flag on all features and pushes the collection again so the enlarged
     * marker and callout disappear.
     */
    private void deselectPoint() {
        mSelectedPoint = null;
        if (pointCollection != null && pointSource != null) {
            for (Feature feature : pointCollection.features()) {
                feature.addBooleanProperty(PROPERTY_SELECTED, false);
            }
            pointSource.setGeoJson(pointCollection);
        }
    }

    /**
     * Expects pointCollection to be built. Flags the matching feature, animates the camera to it
     * over MAP_ANIMATION_DURATION ms keeping the current zoom unless it is deeper than 16, and
     * opens the footer at that point when it belongs to mFooterPoints; otherwise the footer is
     * hidden.
     */
    private void selectPoint(String point) {
        mSelectedPoint = point;
        Feature selectedFeature = null;
        for (Feature feature : pointCollection.features()) {
            if (point.equals(feature.getStringProperty(PROPERTY_POINT))) {
                selectedFeature = feature;
                feature.addBooleanProperty(PROPERTY_SELECTED, true);
            } else {
                feature.addBooleanProperty(PROPERTY_SELECTED, false);
            }
        }
        if (pointSource != null) {
            pointSource.setGeoJson(pointCollection);
        }
        if (selectedFeature != null && selectedFeature.geometry() instanceof Point) {
            Point p = (Point) selectedFeature.geometry();
            CameraPosition basePosition = CameraUpdateFactory.newLatLng(new LatLng(p.latitude(), p.longitude())).getCameraPosition(mMap);
            CameraPosition cameraPosition = basePosition.zoom > MAP_FOCUS_ZOOM ? new CameraPosition.Builder(basePosition).zoom(MAP_FOCUS_ZOOM).build() : basePosition;
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), MAP_ANIMATION_DURATION);
        }
        if (mFooterPoints == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < mFooterPoints.size(); i++) {
            if (point.equals(mFooterPoints.get(i)._id)) {
                index = i;
                break;
            }
        }
        if (mFooterFragment != null) {
            if (index != -1) {
                if (mFooterPoints.get(index).card != null) {
                    mFooterFragment.show(mFooterPoints, index);
                    showFooterFragment();
                } else {
                    hideFooterFragment();
                }
            } else {
                hideFooterFragment();
            }
        }

    }

    /**
     * With triggerPointLinkedAction true, acting requires the point to be already selected or to
     * have no card, and to be triggered or manually triggerable. So the first tap on a point with
     * a card only selects it and shows the card; a second tap acts. Acting opens the point check
     * when one exists and is not yet done, otherwise marks the point checked and opens its
     * scenario.
     */
    private void focusOnPoint(MapPoint point, boolean triggerPointLinkedAction) {
        if (point == null) {
            return;
        }
        if (triggerPointLinkedAction && (point._id.equals(mSelectedPoint) || point.card == null) && (point.triggered || point.hasManualTrigger())) {
            triggerPoint(point);
            if (point.check != null && !point.checked) {
                launchPointCheck(point._id);
            } else {
                DataProvider.checkPoint(point);
                launchScenario(point.scenario);
            }
        }

        // Selection happens in every case, after any screen has been requested.
        selectPoint(point._id);
    }

    /**
     * Marks the point triggered, so location and beacon checks skip it from then on, and saves the
     * whole track.
     */
    private void triggerPoint(MapPoint point) {
        mTriggeredPoint = point._id;
        point.triggered = true;
        DataProvider.updateTrack(mCurrentTrack);
    }

    /**
     * Pads only the map's bottom by the footer's measured height, leaving the extra UI's margin as
     * it is.
     */
    private void updateMapInset() {
        int newBottom = 0;

        // Footer height, when there is a footer
        if (mFooterFragment != null) {
            newBottom = mFooterFragment.getView().getMeasuredHeight();
        }

        setMapInsets(0, 0, 0, newBottom);
    }

    /**
     * The footer's measured height becomes both the bottom margin of the extra UI and the map's
     * bottom padding, so the buttons and the camera centre stay clear of the footer; the footer
     * fragment's view must exist.
     */
    private void updateInset() {
        int newBottom = 0;

        // Footer height, when there is a footer
        if (mFooterFragment != null) {
            newBottom = mFooterFragment.getView().getMeasuredHeight();
        }

        if (mExtraUi != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mExtraUi.getLayoutParams();
            params.setMargins(0, 0, 0, newBottom);
            mExtraUi.setLayoutParams(params);
        }

        setMapInsets(0, 0, 0, newBottom);
    }

    /**
     * The footer reports size changes so the insets follow its height.
     */
    @Override
    public void onFooterSizeChanged(int left, int top, int right, int bottom) {
        updateInset();
    }

    /**
     * Paging the footer moves the selection to the new point without triggering it; an inactive or
     * null point only clears the selection.
     */
    @Override
    public void onFooterPointChanged(MapPoint point) {
        deselectPoint();
        if (point != null && point.active) {
            focusOnPoint(point, false);
        }
    }

    /**
     * The trigger, check and scenario decisions are made on the point selected on the map, looked
     * up through mSelectedPoint; nothing happens when no point is selected or when it is neither
     * triggered nor manually triggerable.
     */
    @Override
    public void onFooterPointButtonClicked(MapPoint point) {
        if (point == null) {
            return;
        }
        MapPoint selected = mPoints.get(mSelectedPoint);
        if (selected == null) {
            return;
        }
        if (selected.triggered || selected.hasManualTrigger()) {
            triggerPoint(selected);
            if (selected.check != null && !selected.checked) {
                launchPointCheck(selected._id);
            } else {
                DataProvider.checkPoint(point);
                launchScenario(selected.scenario);
            }
        }
    }

    /**
     * Applies the map insets as map padding and moves the compass, logo and attribution accordingly.
     *
     * @param top the new top map inset, in pixels
     * @param bottom the new bottom map inset, in pixels
     */
    public void setMapInsets(int left, int top, int right, int bottom) {
        mMapInsets.set(left, top, right, bottom);
        if (mMap != null) {
            int[] padding = mMap.getPadding();
            // All work is skipped when the map's padding already equals the request; compass
            // margins follow left and top, logo and attribution margins follow left and bottom.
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
     * Rect variant with the same skip and margin rules.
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
     * The scale bar depends on the zoom and on the latitude of the camera target.
     */
    private void updateMapScale() {
        if (mMap == null) {
            return;
        }
        if (mMapScale == null) {
            return;
        }
        CameraPosition position = mMap.getCameraPosition();
        mMapScale.update((float) position.zoom, position.target.getLatitude());
    }

    /**
     * Called when the my-location button is clicked.
     */
    public void onMyLocationButtonClick() {
        if (mMap == null) {
            return;
        }
        if (mLocationComponent == null) {
            return;
        }

        // The camera jumps to MAP_FOCUS_ZOOM on the current position only when it is further out
        // and a position is known. Then TRACKING switches to TRACKING_COMPASS and any other mode
        // goes to TRACKING; the field itself is updated later by onCameraTrackingChanged.
        if (mMap.getCameraPosition().zoom < MAP_FOCUS_ZOOM && mCurrentLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation), MAP_FOCUS_ZOOM));
        }
        if (mLocationComponentCameraMode == CameraMode.TRACKING) {
            mLocationComponent.setCameraMode(CameraMode.TRACKING_COMPASS);
        } else {
            mLocationComponent.setCameraMode(CameraMode.TRACKING);
        }

        updateMyLocationButton();
    }

    /**
     * Called by the location component when its camera mode changes, keeping the field and the
     * button icon in step with it.
     */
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
     * Empty ids are ignored; the check screen answers under REQ_POINT_CHECK, and the onResume that
     * follows refreshes points and the map.
     */
    private void launchPointCheck(String point) {
        if (Strings.isNullOrEmpty(point)) {
            return;
        }
        startActivityForResult(PointCheckActivity.getLaunchIntent(NormalTrackActivity.this, point), REQ_POINT_CHECK);
    }

    private void launchScenario(String scenario) {
        launchScenario(scenario, null);
    }

    /**
     * Does nothing for an empty scenario id, so a point without a scenario is only marked checked.
     */
    private void launchScenario(String scenario, String module) {
        if (Strings.isNullOrEmpty(scenario)) {
            return;
        }
        startActivityForResult(ScenarioActivity.getLaunchIntent(NormalTrackActivity.this, scenario, module), REQ_SCENARIO);
    }

    /**
     * Among untriggered points, finds the nearest one whose location trigger radius contains the
     * current position. Example: points 30 m and 80 m away with radii 50 and 100 both qualify, and
     * the 30 m one wins. The winner plays the sound and vibrates unless it was the last triggered
     * point, is triggered and selected, and, when it has no card, opens its check or scenario
     * right away.
     */
    private void checkLocationTriggers() {
        if (mCurrentLocation == null) {
            return;
        }
        if (mPoints == null) {
            return;
        }
        double distance, closest = Double.MAX_VALUE;
        MapPoint closestPoint = null;
        for (MapPoint point : mPoints.values()) {
            if (point.triggered) {
                continue;
            }
            if (point.triggers == null) {
                continue;
            }
            for (MapPoint.Trigger trigger : point.triggers) {
                if ("location".equals(trigger.type)) {
                    // Distance in metres, as Location.distanceTo returns, from the possibly
                    // shifted position to the point's location.
                    distance = mCurrentLocation.distanceTo(point.location);
                    if (distance <= trigger.distance && distance < closest) {
                        closest = distance;
                        closestPoint = point;
                    }
                }
            }
        }
        if (closestPoint != null) {
            if (mTriggeredPoint == null || !mTriggeredPoint.equals(closestPoint._id)) {
                mSoundPlayer.play(R.raw.point_triggered, 1f);
                VibrationUtil.vibratePattern(NormalTrackActivity.this, 0L, 100L);
            }
            triggerPoint(closestPoint);
            focusOnPoint(closestPoint, false);
            // A point with a card waits for a tap on its selected marker or footer button instead
            // of launching anything.
            if (closestPoint.card == null) {
                if (closestPoint.check != null && !closestPoint.checked) {
                    launchPointCheck(closestPoint._id);
                } else {
                    DataProvider.checkPoint(closestPoint);
                    launchScenario(closestPoint.scenario);
                }
            }
        }
    }

    /**
     * Same selection as location triggers, but for the one beacon just seen: points whose beacon
     * trigger names this MAC compete on the beacon's reported distance, and a trigger distance of
     * 0 accepts any range.
     */
    private void checkBeaconTrigger(final Beacon beacon) {
        if (beacon == null) {
            return;
        }
        if (mPoints == null) {
            return;
        }
        double distance, closest = Double.MAX_VALUE;
        MapPoint closestPoint = null;
        for (MapPoint point : mPoints.values()) {
            if (point.triggered) {
                continue;
            }
            if (!point.hasBeaconTrigger()) {
                continue;
            }
            for (MapPoint.Trigger trigger : point.triggers) {
                if ("beacon".equals(trigger.type)) {
                    if (beacon.getMacAddress().equals(trigger.macAddress)) {
                        distance = beacon.getDistance();
                        if ((trigger.distance == 0 || distance <= trigger.distance) && (distance < closest)) {
                            closest = distance;
                            closestPoint = point;
                        }
                    }
                }
            }
        }
        if (closestPoint != null) {
            if (mTriggeredPoint == null || !mTriggeredPoint.equals(closestPoint._id)) {
                mSoundPlayer.play(R.raw.point_triggered, 1f);
                VibrationUtil.vibratePattern(NormalTrackActivity.this, 0L, 100L);
            }
            triggerPoint(closestPoint);
            focusOnPoint(closestPoint, false);
            if (closestPoint.card == null) {
                if (closestPoint.check != null && !closestPoint.checked) {
                    launchPointCheck(closestPoint._id);
                } else {
                    DataProvider.checkPoint(closestPoint);
                    launchScenario(closestPoint.scenario);
                }
            }
        }
    }

    /**
     * Fires each started, not yet triggered timer whose duration in seconds has elapsed since its
     * start time in milliseconds. Example: duration 60 s, started 61000 ms ago: 60000 − 61000 =
     * −1000 ≤ 0, so it fires. Firing marks it, reports it, saves the experience and queues and
     * runs its actions.
     */
    private void checkTimers() {
        if (mCurrentExperience == null) {
            return;
        }
        if (mCurrentExperience.timers == null) {
            return;
        }
        long now;
        for (Timer timer : mCurrentExperience.timers.values()) {
            if (timer.startTime > 0 && !timer.triggered) {
                now = System.currentTimeMillis();
                if ((timer.duration * 1000 - (now - timer.startTime)) <= 0) {
                    timer.triggered = true;
                    SessionProvider.reportTimerEndedEvent(timer._id, timer.name);
                    // Saving the triggered flag keeps the timer from firing again on later checks
                    // or after a restart.
                    DataProvider.setCurrentExperience(mCurrentExperience);
                    if (timer.actions != null) {
                        DataProvider.addPendingActions(timer.actions);
                        handlePendingActions();
                    }
                }
            }
        }
    }

    /**
     * Counts checked points once, then evaluates each active event that has not fired or may
     * repeat. Only points_checked conditions can hold an event back: with 3 points checked, a
     * condition of 5 keeps it waiting. A repeatable event whose conditions hold fires on every
     * evaluation. A fired event is saved and its actions queued and run.
     */
    private void checkEvents() {
        if (mCurrentTrack == null) {
            return;
        }
        if (mCurrentTrack.events == null) {
            return;
        }
        boolean triggered;
        int checked = 0;
        if (mCurrentTrack.points != null) {
            for (MapPoint point : mCurrentTrack.points) {
                if (point.checked) {
                    checked ++;
                }
            }
        }
        for (Event event : mCurrentTrack.events) {
            if (!event.active) {
                continue;
            }
            if (event.triggered && !event.repeat) {
                continue;
            }
            triggered = true;
            if (event.conditions != null) {
                for (EventCondition condition : event.conditions) {
                    if ("points_checked".equals(condition.type)) {
                        if (checked < condition.number) {
                            triggered = false;
                            break;
                        }
                    }
                }
            }
            if (!triggered) {
                continue;
            }
            event.triggered = true;
            SessionProvider.reportEventTriggeredEvent(event._id, event.name);
            DataProvider.updateTrack(mCurrentTrack);
            if (event.actions != null) {
                DataProvider.addPendingActions(event.actions);
                this.handlePendingActions();
            }
        }
    }

    /**
     * Variant that redraws the map when an action changed points.
     */
    public void handlePendingActions() {
        handlePendingActions(true);
    }

    /**
     * Drains DataProvider's action queue in order, removing each handled action. end_session
     * clears the queue, ends the session and opens the experience list, behind the PIN screen in
     * lock-task mode. load_scenario and load_track save the rest of the queue and stop, so the
     * remainder runs on the next resume. Point actions set mapChanged, timer actions refresh
     * mCurrentExperience, and load_module and unknown types are dropped.
     */
    public void handlePendingActions(boolean reloadMap) {
        boolean mapChanged = false;
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if (actions == null) {
            actions = new LinkedList<>();
        }
        Iterator<Action> i = actions.iterator();
        while (i.hasNext()) {
            Action action = i.next();
            if ("end_session".equals(action.type)) {
                // Reset state
                DataProvider.setPendingActions(null);
                DataProvider.markShouldContinue(false);
                SessionProvider.endSession();
                if (AdminUtils.isLockTaskModeEnabled(this)) {
                    Intent[] intents = new Intent[2];
                    intents[0] = ExperiencesActivity.getLaunchIntent(this);
                    intents[1] = PinCodeActivity.getLaunchIntent(this, Config.getInstance().getKioskPin(), false);
                    this.startActivities(intents);
                } else {
                    ExperiencesActivity.launch(this, false);
                }
                finish();
                return;
            } else if ("load_scenario".equals(action.type)) {
                i.remove();
                // The queue is saved before the scenario opens, so onResume after the scenario
                // returns continues with the remaining actions.
                DataProvider.setPendingActions(actions);
                this.launchScenario(action.scenario, action.module);
                return;
            } else if ("load_module".equals(action.type)) {
                i.remove();
            } else if ("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score, action.score);
                i.remove();
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                i.remove();
                mapChanged = true;
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                i.remove();
                mapChanged = true;
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                i.remove();
                mapChanged = true;
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                i.remove();
                mapChanged = true;
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                i.remove();
                mapChanged = true;
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                i.remove();
                mapChanged = true;
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                i.remove();
                mapChanged = true;
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                i.remove();
                mapChanged = true;
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                mCurrentExperience = DataProvider.getCurrentExperience();
                i.remove();
            } else if ("stop_timer".equals(action.type)) {
                DataProvider.stopTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                i.remove();
            } else if ("start_timer".equals(action.type)) {
                DataProvider.startTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                i.remove();
            } else if ("load_track".equals(action.type)) {
                DataProvider.setCurrentTrack(action.track);
                i.remove();
                DataProvider.setPendingActions(actions);
                // The track is switched through loadTrack only when DataProvider knows its id; the
                // current track id is stored either way.
                Track track = DataProvider.getTrack(action.track);
                if (track != null) {
                    loadTrack(track);
                }
                return;
            } else {
                i.remove();
            }
        }
        DataProvider.setPendingActions(actions);
        // With reloadMap false the caller redraws the map itself, as onResume does right after.
        if (reloadMap && mapChanged) {
            loadMap();
        }
    }

    /**
     * Switches to the given track. normal and qrcode_visit tracks reuse this activity through
     * launch(), which reaches onNewIntent; the other known types open their own activity and this
     * one finishes with RESULT_OK. An unknown type only finishes.
     */
    private void loadTrack(Track track) {
        DataProvider.setCurrentTrack(track._id);
        boolean finish = false;
        SessionProvider.reportTrackLoadedEvent(track);
        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(track.type)) {
            NormalTrackActivity.launch(this);
            finish = false;
        } else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
            finish = true;
        } else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
            finish = true;
        } else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
            finish = true;
        } else if ("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
            finish = true;
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
            finish = true;
        } else {
            finish = true;
        }
        if (finish) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    /**
     * Passes the known codes to the scanner, or null when the track has none; the scanned text
     * comes back as result_code under REQ_QRCODE.
     */
    private void launchQRCodeActivity() {
        startActivityForResult(QRCodeActivity.getLaunchIntent(this, mQRCodes != null && mQRCodes.size() > 0 ? new ArrayList<>(mQRCodes.keySet()) : null), REQ_QRCODE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        } else if (view.getId() == R.id.fab_qrcode) {
            launchQRCodeActivity();
        }
    }

    /**
     * Rebuilds the floating menu from the track: no items hides both the menu and the button; one
     * item makes the button run that item's action directly; several items fill the FAB menu
     * anchored to the button. Icons download asynchronously and replace the default menu icon when
     * they arrive, with tinting removed so their own colors show.
     */
    private void loadMenu() {
        try {
            if (mMenu.isShowing()) {
                mMenu.closeMenu();
            }
            mMenu.setMenuItems(new ArrayList<>());
            if (mCurrentTrack.menu == null || mCurrentTrack.menu.size() <= 0) {
                mMenu.setVisibility(View.GONE);
                mSingleButtonMenu.hide();
            } else {
                Theme.getInstance().apply(mSingleButtonMenu);
                if (mCurrentTrack.menu.size() == 1) {
                    final MenuItem item = mCurrentTrack.menu.get(0);
                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
                    String resourceLink = !Strings.isNullOrEmpty(item.icon) ? item.icon : Theme.getInstance().resIconMenu;
                    if (!Strings.isNullOrEmpty(resourceLink)) {
                        try {
                            String resourcePath = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resourceLink));
                            if (resourcePath != null) {
                                ResourceLoader.downloadFile(this, resourcePath).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File icon) {
                                        if (icon != null) {
                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), icon.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(drawable);
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading menu icon", e);
                        }
                    }
                    mSingleButtonMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.action != null) {
                                LinkedList<Action> actions = DataProvider.getPendingActions();
                                if (actions == null) {
                                    actions = new LinkedList<>();
                                }
                                // Menu actions go to the front of the queue, so they run before
                                // any actions already waiting.
                                actions.addFirst(item.action);
                                DataProvider.setPendingActions(actions);
                                handlePendingActions();
                            }
                        }
                    });
                    mSingleButtonMenu.show();
                    mMenu.setVisibility(View.GONE);
                } else {
                    ArrayList<FABMenuItem> items = new ArrayList<>();
                    for (int i = 0; i < mCurrentTrack.menu.size(); i++) {
                        items.add(generateMenuFab(mCurrentTrack.menu.get(i), i));
                    }
                    mMenu.setMenuItems(items);
                    mMenu.setVisibility(View.VISIBLE);
                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
                    mSingleButtonMenu.show();
                    if (!Strings.isNullOrEmpty(Theme.getInstance().resIconMenu)) {
                        try {
                            String resourcePath = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(Theme.getInstance().resIconMenu));
                            if (resourcePath != null) {
                                ResourceLoader.downloadFile(this, resourcePath).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File icon) {
                                        if (icon != null) {
                                            BitmapDrawable drawable = new BitmapDrawable(getResources(), icon.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(drawable);
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading menu icon", e);
                        }
                    }
                    mMenu.bindAnchorView(mSingleButtonMenu);
                    mMenu.setMenuBackgroundColor(Theme.getInstance().colorAccent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading menu", e);
        }
    }

    /**
     * Opening the menu hides the footer card.
     */
    @Override
    public void onExpand() {
        hideFooterFragment();
    }

    @Override
    public void onCollapse() {

    }

    /**
     * The id is the item's index in the track menu, which lets onMenuItemSelected map a position
     * back to the item; the icon falls back to the theme's menu icon, and the default drawable
     * stays if no download arrives.
     */
    private FABMenuItem generateMenuFab(MenuItem item, int id) {
        final FABMenuItem button = new FABMenuItem(id, item.label, ContextCompat.getDrawable(this, R.drawable.ic_menu));
        String resourceLink = !Strings.isNullOrEmpty(item.icon) ? item.icon : Theme.getInstance().resIconMenu;
        if (!Strings.isNullOrEmpty(resourceLink)) {
            try {
                String resourcePath = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(resourceLink));
                if (resourcePath != null) {
                    ResourceLoader.downloadFile(this, resourcePath).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File icon) {
                            if (icon != null) {
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), icon.getAbsolutePath());
                                button.setIconDrawable(drawable);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while loading menu icon", e);
            }
        }
        return button;
    }

    /**
     * Same queue-first handling as the single menu button, for the item at the selected position.
     */
    @Override
    public void onMenuItemSelected(View view, int position) {
        MenuItem item = mCurrentTrack.menu.get(position);
        if (item != null && item.action != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if (actions == null) {
                actions = new LinkedList<>();
            }
            actions.addFirst(item.action);
            DataProvider.setPendingActions(actions);
            handlePendingActions();
        }
    }

    /**
     * Every result reports the session first. A scanned QR code opens the scenario mapped to it
     * and unknown codes do nothing; a successful PIN entry under REQ_LOCK ends the run and opens
     * the experience list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();
        if (requestCode == REQ_QRCODE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("result_code")) {
                    String code = data.getStringExtra("result_code");
                    String scenarioId = null;
                    if (mQRCodes != null) {
                        scenarioId = mQRCodes.get(code);
                    }
                    if (scenarioId != null) {
                        launchScenario(scenarioId);
                    }
                }
            }
        } else if (requestCode == 10) {
            // Result of the bluetooth enabling request
            if (resultCode == RESULT_OK) {
                try {
                    BluetoothClient.startScanning();
                } catch (Exception e) {
                    Log.e(TAG, "Error starting bluetooth scan", e);
                }
            } else {
                // Declining the Bluetooth prompt asks again.
                BluetoothClient.requestBluetoothEnabling(this);
            }
        } else if (requestCode == REQ_LOCK && resultCode == RESULT_OK) {
            DataProvider.markShouldContinue(false);
            ExperiencesActivity.launch(this, false);
            finish();
        }
    }

    /**
     * Back never leaves directly: it closes an open menu or asks for confirmation; a long press
     * behaves the same way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
                return true;
            }
            displayExitWarning();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
                return true;
            }
            displayExitWarning();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Stop, in lock-task mode, first requires the kiosk PIN, whose result arrives under REQ_LOCK;
     * otherwise it marks the run as not to be continued and opens the experience list without
     * finishing this activity itself.
     */
    private void displayExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (AdminUtils.isLockTaskModeEnabled(NormalTrackActivity.this)) {
                                    Intent intent = PinCodeActivity.getLaunchIntent(NormalTrackActivity.this, Config.getInstance().getKioskPin());
                                    startActivityForResult(intent, REQ_LOCK);
                                } else {
                                    DataProvider.markShouldContinue(false);
                                    ExperiencesActivity.launch(NormalTrackActivity.this, false);
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.i(TAG, "User dismissed exit warning dialog");
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // Dialog buttons exist only after show(), so they are themed afterwards.
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Static with a weak reference so the location engine's hold on the callback does not keep the
     * activity alive; results arriving after the activity is gone, or without a location, are
     * dropped, and failures are only logged.
     */
    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<NormalTrackActivity> activityWeakReference;

        LocationChangeCallback(NormalTrackActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            NormalTrackActivity activity = activityWeakReference.get();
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
}
