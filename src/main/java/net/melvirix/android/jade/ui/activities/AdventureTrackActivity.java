/*
 * Runs the map screen of an adventure-style track. It loads the current experience and track from
 * DataProvider, draws their base maps, routes and point markers on a Mapbox map, and follows the
 * player's position from a fused location engine and from Bluetooth beacons. Location and beacon
 * readings are matched against point triggers; a triggered point is selected, announced with a
 * sound and a vibration, and leads to a point check or a scenario screen. Actions queued in
 * DataProvider by timers, events, menu buttons or other screens are drained by
 * handlePendingActions, which can change points, timers or the track and then redraw through
 * loadMap. Drawing has to wait for onMapReady, and loadMap rebuilds the whole style, so the point
 * and route collections and mPoints are only valid once its style callback has run.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.drawable.Drawable;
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
import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.MenuItem;
import net.melvirix.android.jade.models.PointFilter;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.tracks.AdventureTrack;
import net.melvirix.android.jade.models.tracks.MapTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.map.PointFilterFragment;
import net.melvirix.android.jade.ui.fragments.track.AdventureFooterFragment;
import net.melvirix.android.jade.ui.fragments.track.AdventureHeaderFragment;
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
 * The activity is its own listener for map readiness, map taps, location camera tracking changes,
 * tag filter changes, footer events, button clicks and FAB menu selections. All of these callbacks
 * read and write the same fields declared below.
 */
public class AdventureTrackActivity extends BaseActivity
        implements OnMapReadyCallback,
        MapboxMap.OnMapClickListener,
        OnCameraTrackingChangedListener,
        PointFilterFragment.Callbacks,
        AdventureFooterFragment.Callback,
        View.OnClickListener,
        OnFABMenuSelectedListener {
    private static final String TAG = "AdventureTrackActivity";
    /**
     * Request codes for startActivityForResult and the permission request. onActivityResult tests
     * REQ_QRCODE and REQ_LOCK, and onRequestPermissionsResult tests REQ_PERMISSIONS_LOCATION.
     * Results under REQ_SCENARIO and REQ_POINT_CHECK only get the general session report there.
     */
    private static final int REQ_LOCK = 6666;
    private static final int REQ_QRCODE = 5555;
    private static final int REQ_SCENARIO = 3333;
    private static final int REQ_POINT_CHECK = 4444;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_PERMISSIONS_LOCATION = 1111;

    /**
     * A route's line width is the map_polyline_width dimension times the route or segment width,
     * or DEFAULT_SEGMENT_WIDTH when neither is positive, times SEGMENT_WIDTH_FACTOR. For example,
     * a 10 px dimension with no width set gives 10 × 4 × 0.3 = 12 px.
     */
    private static final int DEFAULT_SEGMENT_WIDTH = 4;
    private static final float SEGMENT_WIDTH_FACTOR = 0.3f;

    /**
     * MAP_FOCUS_ZOOM is the zoom the camera is capped at or jumps to when focusing.
     * MAP_ANIMATION_DURATION is the length in milliseconds of the animated move to a selected
     * point. TIMERS_CHECK_INTERVAL is the period in milliseconds of the timer check runnable.
     */
    private static final int MAP_FOCUS_ZOOM = 16;
    private static final int MAP_ANIMATION_DURATION = 1000;
    private static final int TIMERS_CHECK_INTERVAL = 5 * 1000;

    /**
     * Clustering is switched on only when the marker source is created with at least CLUSTER_LIMIT
     * features. Clusters then form up to zoom CLUSTER_MAX_ZOOM, using CLUSTER_RADIUS as the merge
     * radius.
     */
    private static final int CLUSTER_MAX_ZOOM = 14;
    private static final int CLUSTER_RADIUS = 10;
    private static final int CLUSTER_LIMIT = 30;

    /**
     * Identifiers of the GeoJSON sources and style layers. The existence checks before each
     * addLayer and the feature query in onMapClick depend on these names matching.
     */
    private static final String MARKER_SOURCE = "marker-source";
    private static final String LINE_SOURCE = "line-source";
    private static final String MARKER_LAYER = "marker-layer";
    private static final String LINE_LAYER = "line-layer";
    private static final String CALLOUT_LAYER = "callout-layer";
    private static final String MARKER_CLUSTER_LAYER = "marker-cluster-layer";
    private static final String MARKER_COUNT_LAYER = "marker-count-layer";

    /**
     * Feature property keys, written in loadPoints and loadRoutes and read back by style
     * expressions. point_count is the key a clustering GeoJSON source puts on the cluster features
     * it generates, so layers filtered on it draw only clusters.
     */
    private static final String PROPERTY_POINT = "point";
    private static final String PROPERTY_SIZE = "size";
    private static final String PROPERTY_COLOR = "color";
    private static final String PROPERTY_WIDTH = "width";
    private static final String PROPERTY_ICON = "icon";
    private static final String PROPERTY_LABEL = "label";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_SELECTED = "selected";
    private static final String PROPERTY_ICON_OFFSET = "icon-offset";
    private static final String PROPERTY_CALLOUT_OFFSET = "callout-offset";
    private static final String PROPERTY_POINT_COUNT = "point_count";

    private Experience mCurrentExperience;
    private AdventureTrack mCurrentTrack;
    private PointFilter mFilter;
    /**
     * Last requested map padding. setMapInsets records it even while mMap is still null, but it is
     * only applied to the map once the map exists.
     */
    private Rect mMapInsets = new Rect();
    /**
     * Maps each QR code value of the track to the scenario it opens. It is rebuilt in onCreate and
     * onNewIntent and looked up when QRCodeActivity returns a scanned code.
     */
    private HashMap<String, String> mQRCodes;
    private MapView mMapView;
    private MapboxMap mMap;
    private View mExtraUi;
    private ViewGroup mContainer;
    private boolean mMyLocationEnabled = false;
    /**
     * mBaseLocation holds the raw fix from the location engine. mCurrentLocation is the position
     * actually used for display, session reports and triggers: the base fix plus mLocationProxy
     * when a test-mode offset is set.
     */
    private Location mBaseLocation = null;
    private Location mCurrentLocation = null;
    private boolean mPermissionsRequested;
    /**
     * Holds a latitude and longitude offset, not an absolute position, and is added to every base
     * fix. Null means no offset. The value is stored in DataProvider and reread on each resume.
     */
    private Location mLocationProxy = null;
    private LocationComponent mLocationComponent;
    /**
     * Mirrors the camera mode the location component last reported through
     * onCameraTrackingChanged. It starts as NONE and is reapplied, together with the render mode,
     * each time loadMap activates the component again.
     */
    private int mLocationComponentCameraMode = CameraMode.NONE;
    private int mLocationComponentRenderMode = RenderMode.COMPASS;
    private float mCurrentHeading;

    private Handler mHandler;
    private AdventureHeaderFragment mHeaderFragment;
    private AdventureFooterFragment mFooterFragment;
    private PointFilterFragment mFilterFragment;
    /**
     * Holds points that have a location and are visible, in point order, for the footer. Unlike
     * mPoints it includes inactive points. selectPoint uses it to find the footer index of a
     * selected point.
     */
    private List<MapPoint> mFooterPoints;
    private MapScaleView mMapScale;
    /**
     * Feature collection and source behind the marker layers. loadPoints sets them and
     * loadPointsIcons replaces them. loadMap nulls both first, so selection code must check for
     * null before using them.
     */
    private FeatureCollection pointCollection;
    private GeoJsonSource pointSource;
    private FeatureCollection routeCollection;
    private GeoJsonSource routeSource;
    /**
     * Id of the highlighted point, or null. When markers are rebuilt, features whose point id
     * equals it get selected=true, which enlarges the icon and shows its callout.
     */
    private String mSelectedPoint;
    /**
     * Active points that have a location, keyed by id. Hidden ones are included, so they still
     * respond to location and beacon triggers and to taps on their features.
     */
    private HashMap<String, MapPoint> mPoints;
    /**
     * Id of the last triggered point. Triggering the same point again skips the sound and
     * vibration but still runs the rest of the trigger handling.
     */
    private String mTriggeredPoint;

    private FloatingActionButton mFabMyLocation;
    private FloatingActionButton mFabQRCode;
    private SoundPlayer mSoundPlayer;
    private FABMenu mMenu;
    private FloatingActionButton mSingleButtonMenu;

    private LocationEngine mLocationEngine;
    private LocationChangeCallback mLocationChangeCallback;

    public static Intent getLaunchIntent(Context ctx) {
        return new Intent(ctx, AdventureTrackActivity.class);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP makes an instance already at the top receive onNewIntent instead
     * of a second copy being stacked. loadTrack relies on this when it switches to another
     * adventure track.
     */
    public static void launch(Context ctx) {
        Intent intent = getLaunchIntent(ctx);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adventure_track);
        mHandler = new Handler();
        mSoundPlayer = new SoundPlayer(getApplicationContext());
        // Location comes from the project's fused beacon engine wrapped in a proxy. The callback
        // holds the activity only weakly, so a registered request does not keep a destroyed
        // activity reachable.
        mLocationEngine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mMapView = (MapView)findViewById(R.id.map);
        mExtraUi = findViewById(R.id.extra_ui);
        mMapScale = (MapScaleView)findViewById(R.id.mapscale);
        mFabQRCode = (FloatingActionButton)findViewById(R.id.fab_qrcode);
        mMenu = (FABMenu)findViewById(R.id.fab_menu);
        mSingleButtonMenu = (FloatingActionButton)findViewById(R.id.fab_menu_item);
        mFabMyLocation = (FloatingActionButton)findViewById(R.id.fab_my_location);
        mMenu.setOnFABMenuSelectedListener(this);
        
        mHeaderFragment = (AdventureHeaderFragment)getSupportFragmentManager().findFragmentById(R.id.adventure_header);

        // MapView lifecycle calls are forwarded from each activity callback. getMapAsync later
        // calls onMapReady, which is where drawing really starts, because loadMap returns early
        // while mMap is null.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        mFilterFragment = (PointFilterFragment)getSupportFragmentManager().findFragmentById(R.id.filter_fragment);
        // The tag filter starts hidden; loadMap shows it only when some point has tags. The
        // state-loss commit avoids an exception when instance state has already been saved.
        try {
            getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error hiding filter fragment", e);
        }

        mFooterFragment = (AdventureFooterFragment)getSupportFragmentManager().findFragmentById(R.id.adventure_footer);
        hideFooterFragment();

        mFabQRCode.setOnClickListener(this);
        mFabMyLocation.setOnClickListener(this);

        // Without a current experience there is nothing to show, so the experience list opens and
        // this screen closes. The return keeps the setup below from running on null data.
        mCurrentExperience = DataProvider.getCurrentExperience();
        if(mCurrentExperience==null) {
            ExperiencesActivity.launch(this, false);
            finish();
            return;
        }

        // refreshTrack leaves mCurrentTrack untouched when the current track is missing or is not
        // an AdventureTrack. On first creation it therefore stays null, and the activity finishes.
        refreshTrack();
        if(mCurrentTrack==null) {
            finish();
            return;
        }

        // The shared Theme is loaded from the experience only if its colours or resources are not
        // yet initialised, so a theme that is already loaded is kept.
        if(mCurrentExperience != null && mCurrentExperience.theme != null) {
            if(!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        // The track's start time is stamped and saved only on the first open. Later opens keep the
        // original value because it is already positive.
        if(mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        // If two entries share a code value, the later one overwrites the earlier in the map. The
        // QR button appears only when the track defines at least one code.
        mQRCodes = new HashMap<>();
        if(mCurrentTrack.qrcodes != null && mCurrentTrack.qrcodes.size() > 0) {
            for(MapTrack.QRCode code : mCurrentTrack.qrcodes) {
                mQRCodes.put(code.code, code.scenario);
            }
            mFabQRCode.show();
        } else {
            mFabQRCode.hide();
        }

        initHeader();

        SessionProvider.reportSession();
    }

    /**
     * Repeats the onCreate track setup when a running instance is relaunched with SINGLE_TOP, for
     * example after loadTrack switches to another adventure track. The map itself is rebuilt by
     * loadMap in the onResume that follows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        refreshTrack();
        if(mCurrentTrack==null) {
            finish();
            return;
        }

        if(mCurrentExperience != null && mCurrentExperience.theme  != null) {
            if(!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(mCurrentExperience.theme.colors);
                Theme.getInstance().loadRes(mCurrentExperience.theme.assets);
            }
        }

        if(mCurrentTrack.startTime <= 0) {
            mCurrentTrack.startTime = System.currentTimeMillis();
            DataProvider.updateTrack(mCurrentTrack);
        }

        mQRCodes = new HashMap<>();
        if(mCurrentTrack.qrcodes != null && mCurrentTrack.qrcodes.size() > 0) {
            for(MapTrack.QRCode code : mCurrentTrack.qrcodes) {
                mQRCodes.put(code.code, code.scenario);
            }
            mFabQRCode.show();
        } else {
            mFabQRCode.hide();
        }

        initHeader();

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

        // Config is fetched again on each resume. The location request intervals and the tile URLs
        // used further on are read from it.
        Config.getInstance().fetch();

        mMapView.onResume();

        // Force refresh of current location proxy.
        mLocationProxy = DataProvider.getLocationProxy();

        // Pending actions are handled before loadMap with updateTrack false, since loadMap runs
        // right after anyway. checkEvents then sees the point state those actions may have
        // changed, and the header shows the result.
        loadSounds();
        handlePendingActions(false);
        loadMenu();
        loadMap();
        checkEvents();
        updateHeader();
        updateInset();

        // Timers are checked once immediately, then every TIMERS_CHECK_INTERVAL by mCheckTimers,
        // which reposts itself until onPause clears the handler.
        checkTimers();
        mHandler.postDelayed(mCheckTimers, TIMERS_CHECK_INTERVAL);

        // Updates are stopped before being started, so repeated resumes do not stack registrations
        // of the same callback. Once requestPermissions has set mPermissionsRequested, this path
        // does not ask again.
        if (checkPermissions()) {
            setMyLocationEnabled(true);
            stopLocationUpdates();
            startLocationUpdates();
        } else if (!mPermissionsRequested) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }

        // Beacon scanning runs only when the experience lists beacons or a point has a beacon
        // trigger. onPause stops it again.
        if(isBluetoothNeeded()) {
            startBluetooth();
        }
    }

    @Override
    protected void onPause() {
        // Tears down what onResume started: beacon scanning, location updates, the timer runnable
        // together with every other posted callback, and the loaded sound.
        super.onPause();
        stopBluetooth();
        stopLocationUpdates();
        mMapView.onPause();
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

    @Override
    protected void onDestroy() {
        // Stops scanning, location updates and handler callbacks as onPause does, then releases
        // the sound player. The MapView is destroyed after the superclass call.
        stopBluetooth();
        stopLocationUpdates();
        mHandler.removeCallbacksAndMessages(null);

        if(mSoundPlayer != null) {
            mSoundPlayer.release();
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
        Theme.getInstance().applyPrimary(mFabMyLocation);
        Theme.getInstance().applyPrimary(mFabQRCode);
    }

    @Override
    public void onFilterChanged(PointFilter filter) {
        // A new tag filter only changes which points are drawn, but loadMap rebuilds the whole
        // style, base maps and routes included.
        mFilter = filter;
        loadMap();
    }

    /**
     * Shows an indefinite snackbar whose button asks BluetoothClient to prompt for enabling
     * Bluetooth. Nothing is shown when the container view is missing.
     */
    private void requestBluetooth() {
        if(mContainer != null) {
            Snackbar snackbar = Snackbar
                    .make(mContainer, R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.bluetooth_enable_label, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothClient.requestBluetoothEnabling(AdventureTrackActivity.this);
                }
            });
            snackbar.show();
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each permission in the result is handled on its own. A denial that still allows a
        // rationale offers the request again, a permanent denial points to the app settings, and
        // each granted entry restarts location updates. Granting both fine and coarse therefore
        // restarts them twice.
        if (requestCode == REQ_PERMISSIONS_LOCATION) {

            for (int idx = 0; idx < permissions.length; idx++) {
                String permission = permissions[idx];

                int grantResult = grantResults[idx];

                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        // Permission denied without 'NEVER ASK AGAIN'.
                        Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                        showRequestPermissionsSnackbar();
                    } else {
                        // Permission denied with 'NEVER ASK AGAIN'.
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
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location is checked, although both fine and coarse location are requested.
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        // Marks the request as made before asking, so onResume does not ask again. onMapReady and
        // the rationale snackbar can still ask.
        mPermissionsRequested = true;
        ActivityCompat.requestPermissions(this,
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQ_PERMISSIONS_LOCATION);
    }

    /**
     * Shows user a Snackbar to grant permissions via the Settings screen.
     * For use when user has denied a permission with 'Never ask again'
     */
    private void showLinkToSettingsSnackbar() {
        // Used after a denial with "never ask again", when the system dialog can no longer appear
        // and the permission has to be granted by hand in the app settings.
        if(mContainer == null) return;
        Snackbar.make(mContainer,
                R.string.permission_location_denied_explanation,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                "games.explor.android.spincourt", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Shows user a Snackbar explanation and displays system permission dialog
     */
    private void showRequestPermissionsSnackbar() {
        // After a denial that allows a rationale, a snackbar button brings the system permission
        // dialog back.
        if(mContainer == null) return;
        Snackbar.make(mContainer,
                R.string.permission_location_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Request permission.
                        ActivityCompat.requestPermissions(AdventureTrackActivity.this,
                                new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                },
                                REQ_PERMISSIONS_LOCATION);
                    }
                })
                .show();
    }

    /**
     * Returns true as soon as the experience has at least one beacon or any track point has a
     * beacon trigger. Missing or empty lists of both give false.
     */
    private boolean isBluetoothNeeded() {
        if(mCurrentExperience != null &&
                mCurrentExperience.beacons != null &&
                mCurrentExperience.beacons.size() > 0) {
            return true;
        }

        if(mCurrentTrack != null && mCurrentTrack.points != null) {
            for(MapPoint point : mCurrentTrack.points) {
                if(point.hasBeaconTrigger()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void startBluetooth() {
        // beacons maps a MAC address to a position for the experience's positioning beacons.
        // macAddresses collects every address to listen for, including trigger beacons that have
        // no position; an address found twice is added twice.
        LinkedHashMap<String, Location> beacons = new LinkedHashMap<>();
        ArrayList<String> macAddresses = new ArrayList<>();

        if(mCurrentExperience.beacons != null) {
            for(net.melvirix.android.jade.models.Beacon beacon : mCurrentExperience.beacons) {
                try {
                    if (!Strings.isNullOrEmpty(beacon.macAddress) &&
                            beacon.location != null) {
                        macAddresses.add(beacon.macAddress);

                        // A beacon's altitude is its location's altitude raised by its elevation.
                        // Entries missing a MAC address or a location are skipped, and a malformed
                        // entry is logged without stopping the loop.
                        Location beaconLocation = new Location("");
                        beaconLocation.setLatitude(beacon.location.getLatitude());
                        beaconLocation.setLongitude(beacon.location.getLongitude());
                        beaconLocation.setAltitude(beacon.location.getAltitude() + beacon.elevation);

                        beacons.put(beacon.macAddress, beaconLocation);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing experience beacon", e);
                }
            }
        }

        // Listing beacons linked to points triggers.
        if(mCurrentTrack != null && mCurrentTrack.points != null) {
            for(MapPoint point : mCurrentTrack.points) {
                // Skip points without triggers.
                if(point.triggers == null) continue;

                // Only beacon triggers that carry a MAC address add to the scan filter; other
                // trigger types are ignored here.
                for (MapPoint.Trigger trigger : point.triggers) {
                    if (trigger.type.equals("beacon") &&
                            !Strings.isNullOrEmpty(trigger.macAddress)) {
                        macAddresses.add(trigger.macAddress);
                    }
                }
            }
        }

        // Initialize the BluetoothClient
        BluetoothClient.initialize(getApplicationContext());
        // The client gets the beacon positions before scanning starts. The filter below limits
        // updates delivered to mBeaconUpdateListener to the collected addresses, and each of those
        // updates reaches checkBeaconTrigger.
        BluetoothClient.setBeaconLocations(beacons);

        // Register ble beacon update listener.
        try {
            MacAddressesBeaconFilter beaconFilter = new MacAddressesBeaconFilter<>(macAddresses);
            beaconFilter.setMatchMacAddresses(true);
            mBeaconUpdateListener.setBeaconFilter(beaconFilter);
            BeaconManager.registerBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error registering bluetooth beacon update listener", e);
        }

        // Request ble enabling if not already enabled.
        if (!BluetoothClient.isBluetoothEnabled()) {
            // If Bluetooth is off the user is prompted, but a scan is still attempted right away;
            // a failure is only logged.
            requestBluetooth();
        }

        // Start ble beacon scan.
        try {
            BluetoothClient.startScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error starting bluetooth scan", e);
        }
    }

    private void stopBluetooth() {
        try {
            // Unregister beacon scans listener.
            BeaconManager.unregisterBeaconUpdateListener(mBeaconUpdateListener);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering bluetooth beacon update listener", e);
        }

        try {
            // Stop ble beacon scan.
            BluetoothClient.stopScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping bluetooth scan", e);
        }
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Runs once the map object exists. Everything that needs mMap is deferred to here: insets,
        // scale and the style load in loadMap.
        mMap = mapboxMap;
        mMap.addOnMapClickListener(this);

        mMap.getUiSettings().setAttributionEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassGravity(Gravity.TOP | Gravity.LEFT);
        updateInset();
        updateMapScale();
        loadMap();

        // Location is started here as well as in onResume because the map may become ready after
        // the resume. Unlike onResume, this path asks for permission even if it was asked for
        // before.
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
     * A static nested class with a weak reference, so the engine's hold on the callback does not
     * keep the activity reachable. Results that arrive after the activity is gone are dropped, as
     * are results without a last location.
     */
    private static class LocationChangeCallback
            implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<AdventureTrackActivity> activityWeakReference;

        LocationChangeCallback(AdventureTrackActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * Forwards the last known location of the result to the activity, if both are still available.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            AdventureTrackActivity activity = activityWeakReference.get();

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
     * Battery level is reported on every call, even with a null location. A real fix then becomes
     * mBaseLocation and, shifted by any proxy offset, mCurrentLocation, which drives the session
     * report, the location puck and trigger checks.
     */
    private void onLocationChanged(Location loc) {
        SessionProvider.reportBatteryLevel(this);
        if (loc == null) return;

        mBaseLocation = loc;
        // For example, a base latitude of 45.0000 with a proxy offset of +0.0010 gives a displayed
        // and triggering latitude of 45.0010. The copy keeps the base fix's other fields, such as
        // accuracy and time.
        if (mLocationProxy != null) {
            Location proxiedLoc = new Location(mBaseLocation);
            proxiedLoc.setProvider("proxy");
            proxiedLoc.setLatitude(mBaseLocation.getLatitude() + mLocationProxy.getLatitude());
            proxiedLoc.setLongitude(mBaseLocation.getLongitude() + mLocationProxy.getLongitude());
            mCurrentLocation = proxiedLoc;
        } else {
            mCurrentLocation = new Location(mBaseLocation);
        }
        SessionProvider.updateLocation(mCurrentLocation);

        // The component is activated with useDefaultLocationEngine false, so it moves only when
        // fixes are fed to it here or in loadMap.
        if(mLocationComponent != null) {
            mLocationComponent.forceLocationUpdate(mCurrentLocation);
        }

        checkLocationTriggers();
    }

    @SuppressWarnings({"MissingPermission"})
    private void startLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        // Interval and fastest interval come from Config. Updates may be batched for up to 5000
        // ms, and priority 0 is passed unchanged to the engine request.
        LocationEngineRequest request = new LocationEngineRequest.Builder(Config.getInstance().getLocationRequestAccurateInterval())
                .setPriority(0)
                .setFastestInterval(Config.getInstance().getLocationRequestAccurateIntervalFastest())
                .setMaxWaitTime(5 * 1000)
                .build();

        try {
            mLocationEngine.requestLocationUpdates(
                    request,
                    mLocationChangeCallback,
                    getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "Error requesting location updates", e);
        }

        // The last known location is also requested, so a fix can arrive before the first interval
        // ends. Both calls deliver to the same callback.
        try {
            mLocationEngine.getLastLocation(mLocationChangeCallback);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting last location", e);
        }
    }

    private void stopLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }

        // Unregisters the shared callback. Callers use it before every start so that updates are
        // not doubled.
        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Stores the flag and refreshes the button, which stays hidden while the flag is false.
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    private void updateMyLocationButton() {
        if(mMyLocationEnabled) {
            // The heading icon shows while the camera is in plain TRACKING mode, since
            // onMyLocationButtonClick switches from TRACKING to TRACKING_COMPASS on the next
            // press. In every other mode the location icon shows.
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
        // Reads the current track id from DataProvider. A missing track, or one of another type,
        // leaves the previous mCurrentTrack in place instead of clearing it.
        Track track = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if(track instanceof AdventureTrack) {
            mCurrentTrack = (AdventureTrack)track;
        }
    }

    private void showFooterFragment() {
        if(mFooterFragment != null) {
            try {
                // commitNow applies the change synchronously, and the state-loss variant avoids an
                // exception after instance state has been saved. Failures are only logged.
                getSupportFragmentManager().beginTransaction().show(mFooterFragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error showing footer fragment", e);
            }
        }
    }

    private void hideFooterFragment() {
        if(mFooterFragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().hide(mFooterFragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error hiding footer fragment", e);
            }
        }
    }

    private void loadMap() {
        // Rebuilds the map from scratch. Cached sources, collections and mPoints are cleared
        // first, so nothing uses data tied to the old style while the new one loads
        // asynchronously.
        if(mMap == null) return;
        pointSource = null;
        pointCollection = null;
        routeSource = null;
        routeCollection = null;
        mPoints = null;

        // The track is read again because actions may have replaced or changed it. If it is still
        // null the screen closes.
        refreshTrack();
        if(mCurrentTrack==null) {
            finish();
            return;
        }

        hideFooterFragment();

        // Zero or negative limits leave the map's current zoom preferences unchanged.
        if(mCurrentTrack.minZoom > 0) {
            mMap.setMinZoomPreference(mCurrentTrack.minZoom);
        }
        if(mCurrentTrack.maxZoom > 0) {
            mMap.setMaxZoomPreference(mCurrentTrack.maxZoom);
        }

        // Keeps the camera target inside the track bounds. Invalid bounds are reported to
        // Crashlytics and the session instead of crashing, and the camera is then not restricted
        // by this call.
        if(mCurrentTrack.northEastBound != null && mCurrentTrack.southWestBound != null) {
            try {
                LatLngBounds bounds = LatLngBounds.from(
                        mCurrentTrack.northEastBound.getLatitude(),
                        mCurrentTrack.northEastBound.getLongitude(),
                        mCurrentTrack.southWestBound.getLatitude(),
                        mCurrentTrack.southWestBound.getLongitude());
                mMap.setLatLngBoundsForCameraTarget(bounds);
            } catch (Throwable e) {
                Throwable exception = new Throwable("Track bounds error: " + e.getMessage()).fillInStackTrace();
                FirebaseCrashlytics.getInstance().recordException(exception);
                SessionProvider.reportExceptionEvent("Track bounds error", e, false);
            }
        }

        // All layers and sources of the old style are removed before the new style loads. Each
        // image source first gets a 1 by 1 bitmap in place of its image before it is removed.
        Style currentStyle = mMap.getStyle();
        if(currentStyle != null) {
            for(Layer layer : currentStyle.getLayers()) {
                currentStyle.removeLayer(layer);
            }
            for(Source source : currentStyle.getSources()) {
                if(source instanceof ImageSource) {
                    ((ImageSource)source).setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                }
                currentStyle.removeSource(source);
            }
        }

        // Everything in this callback runs after the bundled asset style has loaded, possibly
        // after loadMap has returned. Until then the fields cleared above stay null.
        mMap.setStyle(new Style.Builder().fromUri("asset://map_style.json"), style -> {

            int markerDimension = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
            // The built-in drawable is registered under map_location_marker first. It is then
            // replaced by the track's own marker resource, or the theme's, when that loads; a
            // failure keeps the built-in image.
            MapUtils.loadImage(this, style, "map_location_marker", R.drawable.map_location_marker, markerDimension, null);
            try {
                Resource markerResource = null;
                if(mCurrentTrack.locationMarker != null) {
                    markerResource = DataProvider.getResource(mCurrentTrack.locationMarker.resource);
                }
                MapUtils.loadImage(this, style, "map_location_marker", (markerResource != null) ? markerResource : DataProvider.getResource(Theme.getInstance().resMapLocationMarker), markerDimension);
            } catch (Throwable e) {
                Log.e(TAG, "Error while creating location marker", e);
            }

            // Only map ids that also exist in the experience's map table are drawn. Each takes its
            // order value from the track, 0 when missing, and maps are added in ascending order,
            // so later ones stack on top.
            if(mCurrentTrack.maps != null && mCurrentTrack.maps.size() > 0) {
                ArrayList<Pair<net.melvirix.android.jade.models.Map, Integer>> maps = new ArrayList<>();
                for(String mapId : mCurrentTrack.maps.keySet()) {
                    net.melvirix.android.jade.models.Map map = mCurrentExperience.maps.get(mapId);
                    if(map == null) {
                        continue;
                    }
                    Integer order = mCurrentTrack.maps.get(mapId);
                    if(order == null) order = 0;
                    maps.add(new Pair<>(map, order));
                }
                // For example, orders 2, 0 and 5 load as 0, 2, 5, so the map with order 5 is added
                // last and drawn above the others.
                Collections.sort(maps, (o1, o2) -> o1.second - o2.second);

                for(Pair<net.melvirix.android.jade.models.Map, Integer> pair : maps) {
                    loadTrackMap(style, pair.first);
                }
            } else {
                // A track without maps falls back to the normal raster tiles from Config with
                // 512-pixel tiles.
                style.addSource(new RasterSource("mapbox.streets", new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
                style.addLayer(new RasterLayer("mapbox.streets", "mapbox.streets"));
            }

            // Routes are added before points, so the line layer sits below the marker layers.
            loadRoutes(style, mCurrentTrack.routes);
            if (mCurrentTrack.points == null) {
                mCurrentTrack.points = new ArrayList<>();
            }

            // Distinct tags across all points, in first-seen order, feed the filter. The filter
            // panel shows only when at least one tag exists.
            ArrayList<String> tags = new ArrayList<>();
            for(MapPoint point : mCurrentTrack.points) {
                if(point.tags != null) {
                    for(String tag : point.tags) {
                        if(!tags.contains(tag)) tags.add(tag);
                    }
                }
            }
            if(mFilterFragment != null) {
                mFilterFragment.setTags(tags);
                if(tags.size() > 0) {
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

            // loadPoints reads mMap.getStyle, which is now this new style because the callback
            // runs only after it has loaded.
            loadPoints();

            // The puck uses the map_location_marker image as its bearing image, with the accuracy
            // circle and the tints made transparent. It is placed below the marker layer so point
            // markers draw above it.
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
            // A component already activated on the previous style is disabled and given a plain
            // style, then activated again against the new style.
            if(mLocationComponent.isLocationComponentActivated()) {
                mLocationComponent.setLocationComponentEnabled(false);
                mLocationComponent.applyStyle(LocationComponentOptions.builder(this)
                    .elevation(0)
                    .layerBelow("")
                    .build());
            }

            mLocationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, style)
                    .locationComponentOptions(options)
                    .useDefaultLocationEngine(false)
                    .build());

            WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            if (windowManager != null && sensorManager != null) {
                mLocationComponent.setCompassEngine(new LocationComponentCompassEngine(windowManager, sensorManager));
            }

            mLocationComponent.setLocationComponentEnabled(true);
            mLocationComponent.addOnCameraTrackingChangedListener(this);
            mLocationComponent.setMaxAnimationFps(30);
            mLocationComponent.setCameraMode(mLocationComponentCameraMode);
            mLocationComponent.setRenderMode(mLocationComponentRenderMode);
            // Pushes the last known position at once, so the puck appears without waiting for the
            // next fix. The camera and render modes are restored from the saved fields just
            // before.
            mLocationComponent.forceLocationUpdate(mCurrentLocation);

            // Listeners are removed before the optional re-add, so repeated loadMap calls do not
            // stack duplicate scale listeners.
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

            // Collects every point and route coordinate so the camera can be fitted around the
            // track's content.
            List<LatLng> coords = new ArrayList<>();

            if(pointCollection!=null) {
                for(Feature feature : pointCollection.features()) {
                    for(Point point : TurfMeta.coordAll(feature, false)) {
                        coords.add(new LatLng(point.latitude(), point.longitude()));
                    }
                }
            }
            if(routeCollection!=null) {
                for(Feature feature : routeCollection.features()) {
                    for(Point point : TurfMeta.coordAll(feature, false)) {
                        coords.add(new LatLng(point.latitude(), point.longitude()));
                    }
                }
            }

            // A single coordinate is added twice, so the bounds builder receives two points and
            // produces a zero-size box around it.
            if(coords.size() == 1) coords.add(coords.get(0));

            LatLngBounds latLngBounds = null;
            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.includes(coords);
                latLngBounds = builder.build();
            } catch (Exception ignored) {
            }

            // If building threw, the exception was swallowed and latLngBounds is still null, so
            // the camera keeps its position.
            if(latLngBounds == null) return;

            // Computes the fitting camera with an extra-large margin, then caps it at
            // MAP_FOCUS_ZOOM. A single point or a tight group is therefore not shown closer than
            // zoom 16.
            CameraPosition position = CameraUpdateFactory.newLatLngBounds(latLngBounds, getResources().getDimensionPixelSize(R.dimen.xlarge_margin)).getCameraPosition(mMap);
            if(position == null || position.zoom > MAP_FOCUS_ZOOM) {
                position = new CameraPosition.Builder(position).zoom(MAP_FOCUS_ZOOM).build();
            }
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        });
    }

    /**
     * Adds one base map according to its type. Ground images and zipped tile sets load
     * asynchronously into a placeholder slot, while online and predefined tile types add their
     * raster source and layer at once. Unknown types, or a null style or map, add nothing.
     */
    private void loadTrackMap(Style style, net.melvirix.android.jade.models.Map map) {
        if(style == null) return;
        if(map == null) return;

        // A ground map is one image stretched over the map's bounds. The placeholder holds its
        // place in the layer stack until the bitmap arrives; load failures are logged and
        // reported.
        if("ground".equals(map.type)) {
            if(!Strings.isNullOrEmpty(map.resource)) {
                addPlaceHolderLayer(style, map._id);
                String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
                if(resource != null) {
                    ResourceLoader.loadBitmap(this, resource).setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            if(e != null) {
                                Log.e(TAG, "Error loading ground layer", e);
                                Throwable exception = new Throwable("Ground layer not loaded: " + e.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(exception);
                                SessionProvider.reportExceptionEvent("Ground layer not loaded", e, false);
                            } else if(bitmap != null) {
                                try {
                                    // Corners are given in the order top-left, top-right,
                                    // bottom-right, bottom-left, built from the north-east and
                                    // south-west bounds.
                                    LatLngQuad imageLatLngQuad = new LatLngQuad(
                                            new LatLng(map.northEastBound.getLatitude(), map.southWestBound.getLongitude()),
                                            new LatLng(map.northEastBound.getLatitude(), map.northEastBound.getLongitude()),
                                            new LatLng(map.southWestBound.getLatitude(), map.northEastBound.getLongitude()),
                                            new LatLng(map.southWestBound.getLatitude(), map.southWestBound.getLongitude()));

                                    ImageSource imageSource = new ImageSource(map._id, imageLatLngQuad, bitmap);
                                    style.addSource(imageSource);
                                    replacePlaceHolderLayer(style, new RasterLayer(map._id, map._id));
                                } catch (Exception e1) {
                                    Log.e(TAG, "Error loading ground layer", e1);
                                    Throwable exception = new Throwable("Ground layer not loaded: " + e1.getMessage()).fillInStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(exception);
                                    SessionProvider.reportExceptionEvent("Ground layer not loaded", e1, false);
                                }
                            }
                        }
                    });
                }
            }
        } else if("tiles".equals(map.type)) {
            // A tiles map is a zip of tile images that is downloaded and unpacked into the
            // resource folder. The raster source then reads its tiles through a file URI.
            if(!Strings.isNullOrEmpty(map.resource)) {
                addPlaceHolderLayer(style, map._id);
                String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(map.resource));
                ResourceLoader.downloadFile(this, resource).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if(e != null) {
                            Log.e(TAG, "Error loading tile layer", e);
                            Throwable exception = new Throwable("Tile layer not loaded: " + e.getMessage()).fillInStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exception);
                            SessionProvider.reportExceptionEvent("Tile layer not loaded", e, false);
                        } else if(file != null) {
                            try {
                                String fileName = file.getName();
                                // The folder is named after the zip file without its extension:
                                // park.zip gives park. A name without a dot makes substring throw,
                                // and that case ends in the catch below.
                                String folderName = fileName.substring(0, fileName.lastIndexOf('.'));
                                File folder = new File(ResourceLoader.getResourceFolder(AdventureTrackActivity.this), folderName);
                                // Unzipping into a .tmp folder and renaming it afterwards means
                                // the final folder exists only once fully unpacked. An interrupted
                                // unzip is therefore redone on the next load rather than reused.
                                if (!folder.exists()) {
                                    File tmp = new File(ResourceLoader.getResourceFolder(AdventureTrackActivity.this), folderName + ".tmp");
                                    ZipUtils.unzip(file, tmp);
                                    tmp.renameTo(folder);
                                }

                                String pattern = map.url;
                                if(Strings.isNullOrEmpty(pattern)) pattern = "{z}/{x}/{y}.png";
                                // A negative tile size falls back to 256; zero is passed through
                                // unchanged.
                                int tileSize = map.tileSize >= 0 ? map.tileSize : 256;

                                // Appends the tile pattern, {z}/{x}/{y}.png by default, to the
                                // folder's file URI; the renderer fills in the placeholders for
                                // each tile.
                                Uri url = Uri.withAppendedPath(Uri.fromFile(folder), pattern);
                                if(url != null) {
                                    TileSet tileSet = new TileSet("tileset", url.toString());
                                    style.addSource(new RasterSource(map._id, tileSet, tileSize));
                                    replacePlaceHolderLayer(style, new RasterLayer(map._id, map._id));
                                }
                            } catch (Exception e1) {
                                Log.e(TAG, "Error loading tile layer", e1);
                                Throwable exception = new Throwable("Tile layer not loaded: " + e1.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(exception);
                                SessionProvider.reportExceptionEvent("Tile layer not loaded", e1, false);
                            }
                        }
                    }
                });
            }
        } else if("onlineTiles".equals(map.type)) {
            // Online tiles use the map's own URL template and tile size (256 when negative) and
            // are added synchronously without a placeholder, since nothing has to be downloaded
            // first.
            if(!Strings.isNullOrEmpty(map.url)) {
                int tileSize = map.tileSize >= 0 ? map.tileSize : 256;

                TileSet tileSet = new TileSet("tileset", map.url);
                style.addSource(new RasterSource(map._id, tileSet, tileSize));
                style.addLayer(new RasterLayer(map._id, map._id));
            }
        } else if("normal".equals(map.type)) {
            // The predefined map types take their tile URLs from Config, use 512-pixel tiles and
            // are added synchronously.
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        } else if("hybrid".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapHybridURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        } else if("satellite".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapSatelliteURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        } else if("terrain".equals(map.type)) {
            style.addSource(new RasterSource(map._id, new TileSet("tileset", Config.getInstance().getMapTerrainURL()), 512));
            style.addLayer(new RasterLayer(map._id, map._id));
        }
    }

    /**
     * Adds an invisible background layer named after the map id plus _placeholder. It fixes the
     * map's place in the layer stack before the map's data has loaded.
     */
    private void addPlaceHolderLayer(Style style, String layerId) {
        if(mMap == null || style == null) {
            return;
        }

        BackgroundLayer layer = new BackgroundLayer(layerId + "_placeholder");
        layer.setProperties(PropertyFactory.visibility(Property.NONE));
        try {
            style.addLayer(layer);
        } catch (Throwable e) {
            Log.e(TAG, "Error adding placeholder layer", e);
        }
    }

    /**
     * Inserts the real layer just below its placeholder, then removes the placeholder. An
     * asynchronously loaded map thus lands at the position it was requested in, even when
     * downloads finish in another order.
     */
    private void replacePlaceHolderLayer(Style style, Layer layer) {
        if(mMap == null || style == null || layer == null) {
            return;
        }
        String placeHolderId = layer.getId() + "_placeholder";
        try {
            style.addLayerBelow(layer, placeHolderId);
            style.removeLayer(placeHolderId);
        } catch (Throwable e) {
            Log.e(TAG, "Error replacing placeholder layer", e);
        }
    }

    /**
     *  Add routes on the map
     */
    private void loadRoutes(Style style, List<Route> routes) {
        // Builds one line feature per route from its segment's points, sets a colour and width on
        // each feature, and writes the collection to the line source.
        if(style == null || routes == null) return;

        ArrayList<Feature> features = new ArrayList<>();
        for(Route route : routes) {
            // A route cannot be drawn when the experience has no segment table or the route's
            // segment is unknown. These routes are reported and skipped, as are segments without
            // points.
            if (mCurrentExperience.segments == null) {
                Throwable exception = new Throwable("Route not loaded, no segment").fillInStackTrace();
                CrashlyticsManager.logException(exception);
                SessionProvider.reportExceptionEvent("Route not loaded, no segment", exception, false);
                continue;
            }
            Segment segment = mCurrentExperience.segments.get(route.segment);
            if (segment == null) {
                CrashlyticsManager.logException(new Throwable("Segment not found: " + route.segment).fillInStackTrace());
                continue;
            }

            if (!(segment.points != null && segment.points.size() > 0)) {
                continue;
            }

            // A bad point stops the loop but keeps the points parsed so far; a segment that yields
            // none is skipped.
            List<Point> points = new ArrayList<>();
            try {
                for (Location point : segment.points) {
                    points.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing segment", e);
                CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
                SessionProvider.reportExceptionEvent("Error occurred parsing segment", e, false);
            }
            if (points.size() == 0) {
                continue;
            }

            Resources res = getResources();
            // The route's colour wins over the segment's. A missing or unparsable colour leaves 0,
            // which falls back to the theme's primary colour below, so a colour that parses to 0
            // also gets the theme colour.
            String colorString = (route.color != null) ? route.color : segment.color;
            int colorCode = 0;
            if(!Strings.isNullOrEmpty(colorString)) {
                try {
                    colorCode = Color.parseColor(colorString);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing segment color", e);
                }
            }
            float width = (route.width > 0) ? route.width : segment.width;
            // Width uses the same precedence, route before segment, and counts only positive
            // values; the formula is worked through at the constants.
            float lineWidth = res.getDimension(R.dimen.map_polyline_width) * ((width > 0) ? width : DEFAULT_SEGMENT_WIDTH) * SEGMENT_WIDTH_FACTOR;

            Feature feature = Feature.fromGeometry(LineString.fromLngLats(points));
            feature.addStringProperty(PROPERTY_COLOR, ColorUtils.colorToRgbaString((colorCode != 0) ? colorCode : Theme.getInstance().colorPrimary));
            feature.addNumberProperty(PROPERTY_WIDTH, lineWidth);
            features.add(feature);
        }

        routeCollection = FeatureCollection.fromFeatures(features);

        // The line source and layer are created once per style and reused after that. Because
        // loadMap starts a fresh style, they are recreated on each rebuild.
        routeSource = style.getSourceAs(LINE_SOURCE);
        if(routeSource == null) {
            routeSource = new GeoJsonSource(LINE_SOURCE);
            style.addSource(routeSource);
        }
        routeSource.setGeoJson(routeCollection);

        if(style.getLayer(LINE_LAYER) == null) {
            style.addLayer(new LineLayer(LINE_LAYER, LINE_SOURCE).withProperties(
                    PropertyFactory.lineWidth(Expression.get(PROPERTY_WIDTH)),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineColor(Expression.get(PROPERTY_COLOR))
            ));
        }
    }

    /**
     * Add points on the map
     */
    private void loadPoints() {
        // First pass at drawing markers. It builds features with default or label markers,
        // registers the fallback marker images, and adds the marker, cluster, count and callout
        // layers. It then starts background tasks that load custom icons and render callouts.
        if(mMap == null || mCurrentTrack == null || mCurrentTrack.points == null) return;
        Style style = mMap.getStyle();
        if(style == null) return;

        // The tag filter applies before sorting. Sorting works on a copy, so the track's own point
        // list is not reordered.
        List<MapPoint> pointsToLoad = new ArrayList<>(mCurrentTrack.points);
        if(mFilter != null) pointsToLoad = mFilter.filterPoints(pointsToLoad);

        mPoints = new HashMap<>();
        mFooterPoints = new ArrayList<>();
        Collections.sort(pointsToLoad, new PointOrderComparator());
        List<MapPoint> displayedPoints = new ArrayList<>(pointsToLoad);
        Iterator<MapPoint> iterator = displayedPoints.iterator();

        // Points without a location are dropped entirely. Visible ones go to the footer even when
        // inactive. Inactive ones get neither a marker nor an entry in mPoints. Active hidden ones
        // stay in mPoints for triggers but get no marker.
        while(iterator.hasNext()) {
            MapPoint point = iterator.next();
            if(point.location == null) {
                iterator.remove();
                continue;
            }
            if(point.visible) {
                mFooterPoints.add(point);
            }
            if(!point.active) {
                iterator.remove();
                continue;
            }
            mPoints.put(point._id, point);
            if(!point.visible) {
                iterator.remove();
            }
        }

        // The footer opens on the first point. When no point qualifies it stays hidden, as loadMap
        // left it.
        if(mFooterPoints.size() > 0 && mFooterFragment != null) {
            mFooterFragment.show(mFooterPoints, 0);
            showFooterFragment();
        }

        ArrayList<Feature> features = new ArrayList<>();
        HashMap<String, Resource> icons = new HashMap<>();

        int markerDimension = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        // Icon offsets are given in density-independent units, so the marker size is converted
        // from pixels: 96 px at density 2 gives 48.
        float markerIconSize = markerDimension / getResources().getDisplayMetrics().density;

        // Built-in drawables are registered first, then overwritten by the theme's marker images
        // when those load; a failure keeps the built-in image.
        MapUtils.loadImage(this, style, "map_marker", R.drawable.map_marker, markerDimension, null);
        MapUtils.loadImage(this, style, "map_checked_marker", R.drawable.map_checked_marker, markerDimension, null);

        try {
            MapUtils.loadImage(this, style, "map_marker", DataProvider.getResource(Theme.getInstance().resMapMarker), markerDimension);
        } catch (Throwable e) {
            Log.e(TAG, "Error while creating marker", e);
        }
        try {
            MapUtils.loadImage(this, style, "map_checked_marker", DataProvider.getResource(Theme.getInstance().resMapCheckedMarker), markerDimension);
        } catch (Throwable e) {
            Log.e(TAG, "Error while creating marker", e);
        }

        for (MapPoint point : displayedPoints) {

            float iconWidth = 1f;
            PointF markerIconAnchor = new PointF(0.5f, 1.0f);
            String markerIcon = "map_marker";
            String markerLabel = null;

            // Checked points use their checked marker settings, other points their normal ones. In
            // this pass a custom resource is only queued for download, and the point keeps the
            // default icon until loadPointsIcons rebuilds the features. A label with no resource
            // replaces the icon with text.
            if(point.checked) {
                markerIcon = "map_checked_marker";

                MapMarker marker = (point.markers != null) ? point.markers.get("checked") : null;
                if(marker != null) {
                    iconWidth = (marker.size > 0) ? marker.size : 1f;
                    if(marker.anchor != null) markerIconAnchor = new PointF(marker.anchor.x, marker.anchor.y);
                    if(!Strings.isNullOrEmpty(marker.resource)) {
                        Resource resource = DataProvider.getResource(marker.resource);
                        if(resource != null) {
                            icons.put(resource._id, resource);
                        }
                    } else if(!Strings.isNullOrEmpty(marker.label)) {
                        markerIcon = null;
                        markerLabel = marker.label;
                    }
                }
            } else {
                MapMarker marker = (point.markers != null) ? point.markers.get("normal") : null;
                if(marker != null) {
                    iconWidth = (marker.size > 0) ? marker.size : 1f;
                    if(!Strings.isNullOrEmpty(marker.resource)) {
                        Resource resource = DataProvider.getResource(marker.resource);
                        if(resource != null) {
                            icons.put(resource._id, resource);
                        }
                    } else if(!Strings.isNullOrEmpty(marker.label)) {
                        markerIcon = null;
                        markerLabel = marker.label;
                    }
                }
            }

            Feature feature = Feature.fromGeometry(Point.fromLngLat(point.location.getLongitude(), point.location.getLatitude()));
            if(point._id.equals(mSelectedPoint)) {
                feature.addBooleanProperty(PROPERTY_SELECTED, true);
            } else {
                feature.addBooleanProperty(PROPERTY_SELECTED, false);
            }
            feature.addStringProperty(PROPERTY_POINT, point._id);
            if(!Strings.isNullOrEmpty(markerLabel)) {
                feature.addStringProperty(PROPERTY_LABEL, markerLabel);
            }
            feature.addStringProperty(PROPERTY_ICON, markerIcon);
            JsonArray iconOffset = new JsonArray();
            // With the default anchor (0.5, 1) the offset is (0, 0). An anchor of (0.5, 0.5) on a
            // 48-unit icon gives (0, 24), moving the bottom-anchored icon down so its centre sits
            // on the point.
            iconOffset.add((0.5f - markerIconAnchor.x) * markerIconSize);
            iconOffset.add((1f - markerIconAnchor.y) * markerIconSize);
            feature.addProperty(PROPERTY_ICON_OFFSET, iconOffset);
            JsonArray calloutOffset = new JsonArray();
            calloutOffset.add(0);
            // Lifts the callout by 1.2 times the anchor height of the icon. For the default anchor
            // and a 48-unit icon that is −57.6.
            calloutOffset.add(-markerIconAnchor.y * markerIconSize * 1.2f);
            feature.addProperty(PROPERTY_CALLOUT_OFFSET, calloutOffset);
            feature.addNumberProperty(PROPERTY_SIZE, iconWidth);
            feature.addStringProperty(PROPERTY_NAME, point.name);
            features.add(feature);
        }

        pointCollection = FeatureCollection.fromFeatures(features);
        pointSource = style.getSourceAs(MARKER_SOURCE);
        if(pointSource == null) {
            // Clustering is decided only when the source is first created for this style. With 30
            // or more features, nearby points merge into clusters up to zoom 14.
            pointSource = new GeoJsonSource(MARKER_SOURCE, new GeoJsonOptions().withCluster(features.size() >= CLUSTER_LIMIT).withClusterMaxZoom(CLUSTER_MAX_ZOOM).withClusterRadius(CLUSTER_RADIUS));
            style.addSource(pointSource);
        }
        pointSource.setGeoJson(pointCollection);

        // The marker layer draws either the image named by the icon property or the label text,
        // and allows overlap so no marker is dropped. A selected feature is drawn at 1.2 times its
        // size, e.g. size 1 becomes 1.2.
        if(style.getLayer(MARKER_LAYER) == null) {
            style.addLayer(new SymbolLayer(MARKER_LAYER, MARKER_SOURCE).withProperties(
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
            ));
        }

        // Cluster circles and count labels are filtered to features that carry point_count, so
        // they draw only the clusters the source generates.
        if(style.getLayer(MARKER_CLUSTER_LAYER) == null) {
            CircleLayer clusterLayer = new CircleLayer(MARKER_CLUSTER_LAYER, MARKER_SOURCE);

            clusterLayer.setProperties(
                    PropertyFactory.circleColor(Theme.getInstance().colorPrimary),
                    PropertyFactory.circleRadius(18f)
            );

            Expression pointCount = Expression.toNumber(Expression.get(PROPERTY_POINT_COUNT));
            clusterLayer.setFilter(Expression.all(Expression.has(PROPERTY_POINT_COUNT)));
            style.addLayer(clusterLayer);
        }

        if(style.getLayer(MARKER_COUNT_LAYER) == null) {
            SymbolLayer unclustered = new SymbolLayer(MARKER_COUNT_LAYER, MARKER_SOURCE);

            unclustered.setProperties(
                    PropertyFactory.textField(Expression.toString(Expression.get(PROPERTY_POINT_COUNT))),
                    PropertyFactory.textSize(14f),
                    PropertyFactory.textColor(ContextCompat.getColor(this, R.color.colorWhite)),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.textAllowOverlap(true)
            );

            unclustered.setFilter(Expression.all(Expression.has(PROPERTY_POINT_COUNT)));
            style.addLayer(unclustered);
        }

        // The callout layer shows only the selected feature. It uses the image
        // GenerateInfoWindowsTask registered under that feature's point id, lifted by the callout
        // offset.
        if(style.getLayer(CALLOUT_LAYER) == null) {
            SymbolLayer callout = new SymbolLayer(CALLOUT_LAYER, MARKER_SOURCE)
                    .withProperties(
                            PropertyFactory.textIgnorePlacement(true),
                            PropertyFactory.textAllowOverlap(true),
                            PropertyFactory.iconImage(Expression.get(PROPERTY_POINT)),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconOffset(Expression.get(PROPERTY_CALLOUT_OFFSET)),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true));
            callout.withFilter(Expression.eq((Expression.get(PROPERTY_SELECTED)), Expression.literal(true)));
            style.addLayer(callout);
        }

        // Each custom resource is downloaded once, since the resources were collected in a map
        // keyed by resource id. The info window task renders one callout per feature of the
        // collection just published.
        new DownloadPointsIconsTask(this).execute(icons.values().toArray(new Resource[0]));
        new GenerateInfoWindowsTask(this).execute(pointCollection);
    }

    /**
     * Second pass, run after the custom icons have downloaded. It adds the bitmaps to the style
     * and rebuilds every marker feature, so a point whose resource arrived uses it and any other
     * point keeps its default marker. Layers that already exist are reused.
     */
    private void loadPointsIcons(HashMap<String, Bitmap> icons) {
        if(mMap == null) return;
        mMap.getStyle(style -> {
            try {
                style.addImages(icons);

                // The point selection is recomputed from mCurrentTrack and mFilter as they are
                // now. It can differ from what loadPoints saw if either changed in between.
                List<MapPoint> pointsToLoad = new ArrayList<>(mCurrentTrack.points);
                if (mFilter != null)
                    pointsToLoad = mFilter.filterPoints(pointsToLoad);

                Collections.sort(pointsToLoad, new PointOrderComparator());
                List<MapPoint> displayedPoints = new ArrayList<>(pointsToLoad);
                Iterator<MapPoint> iterator = displayedPoints.iterator();

                while (iterator.hasNext()) {
                    MapPoint point = iterator.next();
                    if (point.location == null || !point.active || !point.visible) {
                        iterator.remove();
                    }
                }

                ArrayList<Feature> features = new ArrayList<>();

                int markerDimension = getResources().getDimensionPixelSize(R.dimen.map_marker_size);
                float markerIconSize = markerDimension / getResources().getDisplayMetrics().density;

                MapUtils.loadImage(this, style, "map_marker", R.drawable.map_marker, markerDimension, null);
                MapUtils.loadImage(this, style, "map_checked_marker", R.drawable.map_checked_marker, markerDimension, null);

                try {
                    MapUtils.loadImage(this, style, "map_marker", DataProvider.getResource(Theme.getInstance().resMapMarker), markerDimension);
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }
                try {
                    MapUtils.loadImage(this, style, "map_checked_marker", DataProvider.getResource(Theme.getInstance().resMapCheckedMarker), markerDimension);
                } catch (Throwable e) {
                    Log.e(TAG, "Error while creating marker", e);
                }

                for (MapPoint point : displayedPoints) {

                    float iconWidth = 1f;
                    PointF markerIconAnchor = new PointF(0.5f, 1.0f);
                    String markerIcon = "map_marker";
                    String markerLabel = null;

                    if (point.checked) {
                        MapMarker marker = (point.markers != null) ? point.markers.get("checked") : null;
                        if (marker != null) {
                            iconWidth = (marker.size > 0) ? marker.size : 1f;
                            if (marker.anchor != null)
                                markerIconAnchor = new PointF(marker.anchor.x, marker.anchor.y);
                            if (!Strings.isNullOrEmpty(marker.resource)) {
                                Resource resource = DataProvider.getResource(marker.resource);
                                // The resource id becomes the icon name only when its bitmap
                                // arrived; a failed download leaves the point on the default
                                // marker.
                                if (resource != null && icons.containsKey(resource._id)) {
                                    markerIcon = resource._id;
                                } else {
                                    markerIcon = "map_checked_marker";
                                }
                            } else if (!Strings.isNullOrEmpty(marker.label)) {
                                markerIcon = null;
                                markerLabel = marker.label;
                            } else {
                                markerIcon = "map_checked_marker";
                            }
                        } else {
                            markerIcon = "map_checked_marker";
                        }
                    } else {
                        MapMarker marker = (point.markers != null) ? point.markers.get("normal") : null;
                        if (marker != null) {
                            iconWidth = (marker.size > 0) ? marker.size : 1f;
                            if (marker.anchor != null)
                                markerIconAnchor = new PointF(marker.anchor.x, marker.anchor.y);
                            if (!Strings.isNullOrEmpty(marker.resource)) {
                                Resource resource = DataProvider.getResource(marker.resource);
                                if (resource != null && icons.containsKey(resource._id)) {
                                    markerIcon = resource._id;
                                } else {
                                    markerIcon = "map_marker";
                                }
                            } else if (!Strings.isNullOrEmpty(marker.label)) {
                                markerIcon = null;
                                markerLabel = marker.label;
                            } else {
                                markerIcon = "map_marker";
                            }
                        } else {
                            markerIcon = "map_marker";
                        }
                    }

                    Feature feature = Feature.fromGeometry(Point.fromLngLat(point.location.getLongitude(), point.location.getLatitude()));
                    if (point._id.equals(mSelectedPoint)) {
                        feature.addBooleanProperty(PROPERTY_SELECTED, true);
                    } else {
                        feature.addBooleanProperty(PROPERTY_SELECTED, false);
                    }
                    feature.addStringProperty(PROPERTY_POINT, point._id);
                    if (!Strings.isNullOrEmpty(markerLabel)) {
                        feature.addStringProperty(PROPERTY_LABEL, markerLabel);
                    }
                    feature.addStringProperty(PROPERTY_ICON, markerIcon);
                    JsonArray iconOffset = new JsonArray();
                    iconOffset.add((0.5f - markerIconAnchor.x) * markerIconSize);
                    iconOffset.add((1f - markerIconAnchor.y) * markerIconSize);
                    feature.addProperty(PROPERTY_ICON_OFFSET, iconOffset);
                    JsonArray calloutOffset = new JsonArray();
                    calloutOffset.add(0);
                    calloutOffset.add(-markerIconAnchor.y * markerIconSize * 1.2f);
                    feature.addProperty(PROPERTY_CALLOUT_OFFSET, calloutOffset);
                    feature.addNumberProperty(PROPERTY_SIZE, iconWidth);
                    feature.addStringProperty(PROPERTY_NAME, point.name);
                    features.add(feature);
                }

                // Replaces the collection that selection and the callout images refer to.
                // Selection flags are set again from mSelectedPoint.
                pointCollection = FeatureCollection.fromFeatures(features);
                pointSource = style.getSourceAs(MARKER_SOURCE);
                if (pointSource == null) {
                    pointSource = new GeoJsonSource(MARKER_SOURCE, new GeoJsonOptions().withCluster(features.size() >= CLUSTER_LIMIT).withClusterMaxZoom(CLUSTER_MAX_ZOOM).withClusterRadius(CLUSTER_RADIUS));
                    style.addSource(pointSource);
                }
                pointSource.setGeoJson(pointCollection);

                if (style.getLayer(MARKER_LAYER) == null) {
                    style.addLayer(new SymbolLayer(MARKER_LAYER, MARKER_SOURCE).withProperties(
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
                    ));
                }

                if (style.getLayer(CALLOUT_LAYER) == null) {
                    SymbolLayer callout = new SymbolLayer(CALLOUT_LAYER, MARKER_SOURCE)
                            .withProperties(
                                    PropertyFactory.textIgnorePlacement(true),
                                    PropertyFactory.textAllowOverlap(true),
                                    PropertyFactory.iconImage(Expression.get(PROPERTY_POINT)),
                                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                                    PropertyFactory.iconOffset(Expression.get(PROPERTY_CALLOUT_OFFSET)),
                                    PropertyFactory.iconAllowOverlap(true),
                                    PropertyFactory.iconIgnorePlacement(true));
                    callout.withFilter(Expression.eq((Expression.get(PROPERTY_SELECTED)), Expression.literal(true)));
                    style.addLayer(callout);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Error loading markers icons", e);
            }
        });
    }

    /**
     * Registers the rendered callout bitmaps under their point ids. The callout layer looks them
     * up through each feature's point property.
     */
    private void loadInfoWindows(HashMap<String, Bitmap> infoWindows) {
        if(mMap == null) return;
        mMap.getStyle(style -> {
            try {
                style.addImages(infoWindows);
            } catch (Throwable e) {
                Log.e(TAG, "Error loading info windows", e);
            }
        });
    }

    private void loadSounds() {
        if(mSoundPlayer != null) {
            mSoundPlayer.loadSound(R.raw.point_triggered);
        }
    }

    private void unloadSounds() {
        if(mSoundPlayer != null) {
            mSoundPlayer.unloadSound(R.raw.point_triggered);
        }
    }

    /**
     * Sets the header's progress background, timer icon and score icon from track resources. Each
     * one is skipped when the track gives no id for it.
     */
    private void initHeader() {
        if(mCurrentTrack == null || mHeaderFragment == null) return;

        if(!Strings.isNullOrEmpty(mCurrentTrack.progressBackground)) {
            Resource resource = DataProvider.getResource(mCurrentTrack.progressBackground);
            mHeaderFragment.setProgressBackground(resource);
        }
        if(!Strings.isNullOrEmpty(mCurrentTrack.timerIcon)) {
            Resource resource = DataProvider.getResource(mCurrentTrack.timerIcon);
            mHeaderFragment.setTimerIcon(resource);
        }
        if(!Strings.isNullOrEmpty(mCurrentTrack.scoreIcon)) {
            Resource resource = DataProvider.getResource(mCurrentTrack.scoreIcon);
            mHeaderFragment.setScoreIcon(resource);
        }
    }

    /**
     * Refreshes the objective count, timer and score in the header. The experience is read again
     * first because timers may have been started or stopped through DataProvider.
     */
    private void updateHeader() {
        if(mHeaderFragment == null) return;

        mCurrentExperience = DataProvider.getCurrentExperience();
        if(mCurrentTrack != null) {
            // The objective count is the number of checked points across all track points, active
            // or not.
            int objectives = 0;
            if(mCurrentTrack.points != null) {
                for(MapPoint point : mCurrentTrack.points) {
                    if(point.checked) objectives++;
                }
            }
            mHeaderFragment.setObjectives(objectives);

            // Once the track's own timer has started, the header uses it with its duration as the
            // limit. Otherwise the header counts from the experience start with no limit.
            Timer timer = null;
            if(!Strings.isNullOrEmpty(mCurrentTrack.timer) && mCurrentExperience != null) {
                timer = mCurrentExperience.timers.get(mCurrentTrack.timer);
            }
            if(timer != null && timer.startTime > 0) {
                mHeaderFragment.setStartTime(timer.startTime);
                mHeaderFragment.setTimeLimit(timer.duration);
            } else {
                mHeaderFragment.setStartTime((mCurrentExperience != null) ? mCurrentExperience.startTime : 0);
                mHeaderFragment.setTimeLimit(0);
            }
        }

        mHeaderFragment.setScore(DataProvider.getScore());
    }

    /**
     * Returns true when a marker or callout was tapped, which consumes the click. A tap anywhere
     * else deselects the current point and returns false.
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if(mMap == null || mPoints == null) return false;

        PointF screenPosition = mMap.getProjection().toScreenLocation(point);
        List<Feature> features = mMap.queryRenderedFeatures(screenPosition, MARKER_LAYER, CALLOUT_LAYER);

        Feature feature = null;
        if(features.size() > 0) {
            feature = features.get(0);
        }

        // A tap on empty map moves the simulated position there in test mode. Outside test mode
        // setupLocationProxy returns at once.
        if(feature == null) {
            setupLocationProxy(MapUtils.createLocation(point));
            deselectPoint();
            return false;
        }

        // The first feature under the tap decides. focusOnPoint ignores an id that is no longer in
        // mPoints, because the lookup then returns null.
        focusOnPoint(mPoints.get(feature.getStringProperty(PROPERTY_POINT)), true);
        return true;
    }

    /**
     * Stores the offset between the tapped spot and the current raw fix, so later raw fixes are
     * shifted by the same amount. For example, tapping latitude 45.0010 while the fix is at
     * 45.0000 stores +0.0010. A null location, or no fix yet, clears the offset.
     */
    private void setupLocationProxy(Location location) {
        if(!PrefUtils.isTestModeEnabled(this)) {
            return;
        }

        mLocationProxy = null;
        if(location != null && mBaseLocation != null) {
            Location proxiedLocation = new Location("");
            proxiedLocation.setLatitude(location.getLatitude() - mBaseLocation.getLatitude());
            proxiedLocation.setLongitude(location.getLongitude() - mBaseLocation.getLongitude());
            mLocationProxy = proxiedLocation;
        }

        DataProvider.setLocationProxy(mLocationProxy);
        // The current fix is passed through onLocationChanged at once, so the puck and the
        // triggers reflect the new offset without waiting for the engine.
        onLocationChanged(mBaseLocation);
    }

    /**
     * Sets the selection flag to false on every feature and republishes the collection, which
     * hides the callout and returns icons to normal size.
     */
    private void deselectPoint() {
        mSelectedPoint = null;
        if(pointCollection == null || pointSource == null) return;

        for(Feature feature : pointCollection.features()) {
            feature.addBooleanProperty(PROPERTY_SELECTED, false);
        }

        pointSource.setGeoJson(pointCollection);
    }

    /**
     * Marks only the matching feature as selected and republishes the source. It then eases the
     * camera to the point at no more than zoom 16 and moves the footer to the point if the footer
     * lists it. pointCollection must be set.
     */
    private void selectPoint(String point) {
        mSelectedPoint = point;
        Feature feature = null;
        for(Feature f : pointCollection.features()) {
            if(point.equals(f.getStringProperty(PROPERTY_POINT))) {
                feature = f;
                f.addBooleanProperty(PROPERTY_SELECTED, true);
            } else {
                f.addBooleanProperty(PROPERTY_SELECTED, false);
            }
        }

        if(pointSource != null) {
            pointSource.setGeoJson(pointCollection);
        }

        if(feature != null && feature.geometry() instanceof Point) {
            Point geometry = (Point)feature.geometry();
            // newLatLng keeps the current zoom; only a zoom above MAP_FOCUS_ZOOM is lowered.
            CameraPosition position = CameraUpdateFactory.newLatLng(new LatLng(geometry.latitude(), geometry.longitude())).getCameraPosition(mMap);
            if(position.zoom > MAP_FOCUS_ZOOM) {
                position = new CameraPosition.Builder(position).zoom(MAP_FOCUS_ZOOM).build();
            }
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), MAP_ANIMATION_DURATION);
        }

        // A selected point that is missing from the footer list, such as a hidden one, leaves the
        // footer as it is.
        if(mFooterPoints != null) {
            int index = -1;
            for (int i = 0; i < mFooterPoints.size(); i++) {
                if(point.equals(mFooterPoints.get(i)._id)) {
                    index = i;
                    break;
                }
            }
            if(mFooterFragment != null && index != -1) {
                mFooterFragment.show(mFooterPoints, index);
                showFooterFragment();
            }
        }
    }

    /**
     * Selects a point. When tryScenario is set, the point is already selected, and it is triggered
     * or can be triggered manually, it first runs the point's check or scenario. A first tap
     * therefore selects, and a second tap on the same point opens it.
     */
    private void focusOnPoint(MapPoint point, boolean tryScenario) {
        if(point == null) return;
        // An unchecked point that has a check opens the point check. Otherwise the point is marked
        // checked and its scenario launched; launchScenario does nothing when the scenario is
        // empty.
        if(tryScenario && point._id.equals(mSelectedPoint) && (point.triggered || point.hasManualTrigger())) {
            triggerPoint(point);
            if(point.check != null && !point.checked) {
                launchPointCheck(point._id);
            } else {
                DataProvider.checkPoint(point);
                launchScenario(point.scenario);
            }
        }
        selectPoint(point._id);
    }
    
    /**
     * Records the point as the last triggered one and saves the triggered flag on the track.
     * checkLocationTriggers and checkBeaconTrigger skip points with that flag.
     */
    private void triggerPoint(MapPoint point) {
        mTriggeredPoint = point._id;
        point.triggered = true;
        DataProvider.updateTrack(mCurrentTrack);
    }

    /**
     * Pads the map by the measured heights of the header and footer, so the camera centre and
     * controls sit in the visible area. Before layout these heights can still be 0.
     */
    private void updateInset() {
        int top = 0;
        if(mHeaderFragment != null) {
            top = mHeaderFragment.getView().getMeasuredHeight();
        }
        int bottom = 0;
        if(mFooterFragment != null) {
            bottom = mFooterFragment.getView().getMeasuredHeight();
        }
        if(mExtraUi != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)mExtraUi.getLayoutParams();
            params.setMargins(0, 0, 0, bottom);
            mExtraUi.setLayoutParams(params);
        }
        setMapInsets(0, top, 0, bottom);
    }

    @Override
    public void onFooterSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        updateInset();
    }

    @Override
    public void onFooterPointClicked(MapPoint point) {
        if(point == null) return;
        if(point.active) {
            focusOnPoint(point, true);
        }
    }

    /**
     * Stores the insets and applies them as map padding and as compass, logo and attribution
     * margins. Nothing is reapplied when the map already has exactly this padding.
     */
    public void setMapInsets(int left, int top, int right, int bottom) {
        mMapInsets.set(left, top, right, bottom);

        if(mMap == null) {
            return;
        }

        int[] padding = mMap.getPadding();
        if(left == padding[0] && top == padding[1] && right == padding[2] && bottom == padding[3]) {
            return;
        }

        mMap.setPadding(
                mMapInsets.left,
                mMapInsets.top,
                mMapInsets.right,
                mMapInsets.bottom);

        mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
        mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
    }

    /**
     * Same as the four-argument form, with the values taken from a Rect.
     */
    public void setMapInsets(Rect insets) {
        mMapInsets.set(insets.left, insets.top, insets.right, insets.bottom);

        if(mMap == null) {
            return;
        }

        int[] padding = mMap.getPadding();
        if(insets.left == padding[0] && insets.top == padding[1] && insets.right == padding[2] && insets.bottom == padding[3]) {
            return;
        }

        mMap.setPadding(
                mMapInsets.left,
                mMapInsets.top,
                mMapInsets.right,
                mMapInsets.bottom);

        mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
        mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
    }

    /**
     * The scale bar depends on both zoom and latitude, because ground scale varies with latitude.
     * It is recomputed from the camera while it moves and again when it settles.
     */
    private void updateMapScale() {
        if(mMap == null || mMapScale == null) {
            return;
        }

        CameraPosition position = mMap.getCameraPosition();
        mMapScale.update((float)position.zoom, position.target.getLatitude());
    }

    private final MapboxMap.OnCameraMoveListener mScaleCameraMoveListener  = new MapboxMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            updateMapScale();
        }
    };

    private final MapboxMap.OnCameraIdleListener mScaleCameraIdleListener  = new MapboxMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            updateMapScale();
        }
    };

    /**
     * Zooms to the current fix at zoom 16 when the camera is further out, then toggles the
     * tracking mode: TRACKING becomes TRACKING_COMPASS, any other mode becomes TRACKING. The
     * stored mode and the icon catch up when the component reports the change.
     */
    public void onMyLocationButtonClick() {
        if(mMap != null && mLocationComponent != null) {
            CameraPosition position = mMap.getCameraPosition();
            if(position.zoom < MAP_FOCUS_ZOOM) {
                if(mCurrentLocation != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation), MAP_FOCUS_ZOOM));
                }
            }
            if(mLocationComponentCameraMode == CameraMode.TRACKING) {
                mLocationComponent.setCameraMode(CameraMode.TRACKING_COMPASS);
            } else {
                mLocationComponent.setCameraMode(CameraMode.TRACKING);
            }
            updateMyLocationButton();
        }
    }

    /**
     * The component reports mode changes here, including when a gesture ends tracking. This keeps
     * the stored mode and the button icon in step with the map.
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
     * Its result returns under REQ_POINT_CHECK, which onActivityResult does not test. onResume
     * runs handlePendingActions, so any actions left in DataProvider are processed on return.
     */
    private void launchPointCheck(String point) {
        if(Strings.isNullOrEmpty(point)) return;
        startActivityForResult(PointCheckActivity.getLaunchIntent(this, point), REQ_POINT_CHECK);
    }

    private void launchScenario(String scenario) {
        launchScenario(scenario, null);
    }

    private void launchScenario(String scenario, String module) {
        if(Strings.isNullOrEmpty(scenario)) return;
        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenario, module), REQ_SCENARIO);
    }

    /**
     * Finds the nearest untriggered active point whose location trigger radius contains the
     * current position, then triggers it. With radii 30 and 50 and distances 20 and 10, both
     * points are in range and the second wins because 10 is closer.
     */
    private void checkLocationTriggers() {
        if(mCurrentLocation == null || mPoints == null) return;
        MapPoint point = null;
        double shortestDistance = Double.MAX_VALUE;
        for(MapPoint mapPoint : mPoints.values()) {
            if(mapPoint.triggered || mapPoint.triggers == null) {
                continue;
            }
            for(MapPoint.Trigger trigger : mapPoint.triggers) {
                if("location".equals(trigger.type)) {
                    double distance = mCurrentLocation.distanceTo(mapPoint.location);
                    // distanceTo returns metres, so trigger.distance is compared in metres. A
                    // point with several location triggers counts if any one of them matches.
                    if(distance <= trigger.distance && distance < shortestDistance) {
                        point = mapPoint;
                        shortestDistance = distance;
                    }
                }
            }
        }
        if(point == null) return;
        // The sound and vibration play only when the triggered point differs from the last one
        // triggered.
        if(mTriggeredPoint == null || !mTriggeredPoint.equals(point._id)) {
            mSoundPlayer.play(R.raw.point_triggered, 1f);
            VibrationUtil.vibratePattern(this, 0L, 100L);
        }
        triggerPoint(point);
        focusOnPoint(point, false);
        // A point with a card is only selected. Any other point immediately runs its check or
        // scenario, the same steps focusOnPoint takes on a second tap.
        if(point.card == null) {
            if(point.check != null && !point.checked) {
                launchPointCheck(point._id);
            } else {
                DataProvider.checkPoint(point);
                launchScenario(point.scenario);
            }
        }
    }

    /**
     * Beacon version of checkLocationTriggers. Among untriggered active points with a trigger for
     * this beacon's MAC address, the one with the smallest accepted distance wins, and it then
     * goes through the same trigger steps.
     */
    private void checkBeaconTrigger(Beacon beacon) {
        if(beacon == null || mPoints == null) return;
        MapPoint point = null;
        double shortestDistance = Double.MAX_VALUE;
        for(MapPoint mapPoint : mPoints.values()) {
            if(mapPoint.triggered || !mapPoint.hasBeaconTrigger()) {
                continue;
            }
            for(MapPoint.Trigger trigger : mapPoint.triggers) {
                if ("beacon".equals(trigger.type) && beacon.getMacAddress().equals(trigger.macAddress)) {
                    double distance = beacon.getDistance();
                    // A trigger distance of 0 accepts the beacon at any distance. Otherwise the
                    // estimated distance must fall within the trigger distance.
                    if (trigger.distance == 0 || distance <= trigger.distance) {
                        if (distance < shortestDistance) {
                            point = mapPoint;
                            shortestDistance = distance;
                        }
                    }
                }
            }
        }
        if(point == null) return;
        if(mTriggeredPoint == null || !mTriggeredPoint.equals(point._id)) {
            mSoundPlayer.play(R.raw.point_triggered, 1f);
            VibrationUtil.vibratePattern(this, 0L, 100L);
        }
        triggerPoint(point);
        focusOnPoint(point, false);
        if(point.card == null) {
            if(point.check != null && !point.checked) {
                launchPointCheck(point._id);
            } else {
                DataProvider.checkPoint(point);
                launchScenario(point.scenario);
            }
        }
    }

    /**
     * Fires each started timer that has not yet fired once its duration in seconds has passed.
     * Firing saves the experience and queues the timer's actions.
     */
    private void checkTimers() {
        if(mCurrentExperience != null && mCurrentExperience.timers != null) {
            for(Timer timer : mCurrentExperience.timers.values()) {
                if(timer.startTime <= 0 || timer.triggered) continue;
                // For example, a duration of 60 and a start 61 000 ms ago gives 60 000 − 61 000 =
                // −1 000, so the timer fires. Timers with a start time of 0 or less have not
                // started and are skipped.
                long elapsed = (System.currentTimeMillis() - timer.startTime);
                if(timer.duration * 1000 - elapsed <= 0) {
                    timer.triggered = true;
                    SessionProvider.reportTimerEndedEvent(timer._id, timer.name);
                    DataProvider.setCurrentExperience(mCurrentExperience);
                    if(timer.actions != null) {
                        DataProvider.addPendingActions(timer.actions);
                        handlePendingActions();
                    }
                }
            }
        }
    }

    /**
     * Fires active events whose conditions all hold. A non-repeating event fires once; a repeating
     * one fires each time this runs, which is on every resume.
     */
    private void checkEvents() {
        if(mCurrentTrack != null && mCurrentTrack.events != null) {
            int checkedPoints = 0;
            if (mCurrentTrack.points != null) {
                for (MapPoint point : mCurrentTrack.points) {
                    if (point.checked) checkedPoints++;
                }
            }

            for(Event event : mCurrentTrack.events) {
                if(!event.active || (event.triggered && !event.repeat)) continue;
                boolean triggered = true;
                if(event.conditions != null) {
                    for(EventCondition condition : event.conditions) {
                        if("points_checked".equals(condition.type)) {
                            // A points_checked condition needs at least condition.number checked
                            // points: with 2 checked and 3 required, the event waits. Condition
                            // types other than points_checked do not block an event.
                            if (checkedPoints < condition.number) {
                                triggered = false;
                                break;
                            }
                        }
                    }
                }
                if(!triggered) continue;
                event.triggered = true;
                SessionProvider.reportEventTriggeredEvent(event._id, event.name);
                DataProvider.updateTrack(mCurrentTrack);
                if(event.actions != null) {
                    DataProvider.addPendingActions(event.actions);
                    handlePendingActions();
                }
            }
        }
    }
    
    /**
     * Reposts itself after each run, giving a fixed-period check. onPause removes it along with
     * all other handler callbacks.
     */
    private Runnable mCheckTimers = new Runnable() {
        @Override
        public void run() {
            checkTimers();
            if(mHandler != null) {
                mHandler.postDelayed(this, TIMERS_CHECK_INTERVAL);
            }
        }
    };

    /**
     * Receives updates already narrowed to the MAC addresses collected in startBluetooth.
     */
    private FilteredBeaconUpdateListener mBeaconUpdateListener = new FilteredBeaconUpdateListener() {
        @Override
        public void onMatchingBeaconUpdated(Beacon beacon) {
            Log.i(TAG, "mac: " + beacon.getMacAddress() + " distance: " + beacon.getDistance());
            checkBeaconTrigger(beacon);
        }
    };

    public void handlePendingActions() {
        handlePendingActions(true);
    }

    /**
     * Drains the pending action queue from DataProvider in order. Actions that open another screen
     * stop the loop and save the rest, which are handled on the next resume. Other actions are
     * applied and removed, and unknown types are discarded. If points changed and updateTrack is
     * true, the map is rebuilt once at the end.
     */
    public void handlePendingActions(boolean updateTrack) {
        LinkedList<Action> actions = DataProvider.getPendingActions();
        if(actions == null) actions = new LinkedList<>();
        Iterator<Action> iterator = actions.iterator();
        boolean trackUpdated = false;

        while (iterator.hasNext()) {
            Action action = iterator.next();
            // end_session clears the queue, ends the session and returns to the experience list,
            // behind a PIN screen when lock task mode is on.
            if("end_session".equals(action.type)) {
                DataProvider.setPendingActions(null);
                DataProvider.markShouldContinue(false);
                SessionProvider.endSession();
                if(AdminUtils.isLockTaskModeEnabled(this)) {
                    startActivities(new Intent[] {
                            ExperiencesActivity.getLaunchIntent(this),
                            PinCodeActivity.getLaunchIntent(this, Config.getInstance().getKioskPin(), false)
                    });
                } else {
                    ExperiencesActivity.launch(this, false);
                }
                finish();
                return;
            } else if("load_scenario".equals(action.type)) {
                iterator.remove();
                DataProvider.setPendingActions(actions);
                launchScenario(action.scenario, action.module);
                return;
            } else if("load_module".equals(action.type)) {
                iterator.remove();
            } else if("add_score".equals(action.type)) {
                DataProvider.addToScore(action.score, action.score);
                iterator.remove();
            } else if("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                iterator.remove();
                trackUpdated = true;
            } else if("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                iterator.remove();
                trackUpdated = true;
            } else if("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                iterator.remove();
                trackUpdated = true;
            } else if("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                iterator.remove();
                trackUpdated = true;
            } else if("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                iterator.remove();
                trackUpdated = true;
            } else if("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                iterator.remove();
                trackUpdated = true;
            } else if("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                iterator.remove();
                trackUpdated = true;
            } else if("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                iterator.remove();
                trackUpdated = true;
            } else if("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                // Timer actions read the experience again, so later timer checks and header
                // updates see the changed timers.
                mCurrentExperience = DataProvider.getCurrentExperience();
                iterator.remove();
            } else if("stop_timer".equals(action.type)) {
                DataProvider.stopTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                iterator.remove();
            } else if("start_timer".equals(action.type)) {
                DataProvider.startTimer(action.timer);
                mCurrentExperience = DataProvider.getCurrentExperience();
                iterator.remove();
            } else if("load_track".equals(action.type)) {
                DataProvider.setCurrentTrack(action.track);
                iterator.remove();

                DataProvider.setPendingActions(actions);
                Track track = DataProvider.getTrack(action.track);
                if(track != null) {
                    loadTrack(track);
                }

                return;
            } else {
                iterator.remove();
            }
        }

        // After a full pass every action has been removed, so an empty list is stored.
        DataProvider.setPendingActions(actions);
        if(updateTrack && trackUpdated) {
            loadMap();
        }
    }

    /**
     * Makes the given track current, reports it, and opens the matching track activity. For
     * another adventure track this activity is reused through launch's SINGLE_TOP flags and stays
     * open; otherwise it finishes with RESULT_OK. An unknown type opens nothing but still
     * finishes.
     */
    private void loadTrack(Track track) {
        DataProvider.setCurrentTrack(track._id);
        SessionProvider.reportTrackLoadedEvent(track);
        boolean closeActivity = true;
        if("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if("qrcode_visit".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
            closeActivity = false;
        } else if("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        } else if("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
        } else if("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
        } else if("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }

        if(closeActivity) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * The scanner receives the list of known codes, or null when the track defines none.
     */
    private void launchQRCodeActivity() {
        Intent intent = QRCodeActivity.getLaunchIntent(this,
                (mQRCodes != null && mQRCodes.size() > 0) ?
                        new ArrayList<>(mQRCodes.keySet()) :
                        null
        );
        startActivityForResult(intent, REQ_QRCODE);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.fab_my_location) {
            onMyLocationButtonClick();
        } else if(view.getId() == R.id.fab_qrcode) {
            launchQRCodeActivity();
        }
    }

    /**
     * Rebuilds the action menu from the track. With no items both views are hidden; with one item
     * the single button runs that item's action directly; with several items they fill the
     * expandable menu anchored to that button. Errors are logged, leaving the menu as far as it
     * got.
     */
    private void loadMenu() {
        try {
            if(mMenu.isShowing()) {
                mMenu.closeMenu();
            }

            mMenu.setMenuItems(new ArrayList<>());
            if(mCurrentTrack.menu != null && mCurrentTrack.menu.size() > 0) {

                Theme.getInstance().apply(mSingleButtonMenu);

                // A single menu item takes its own icon, falling back to the theme's menu icon,
                // and the button runs the item's action with no menu opening.
                if(mCurrentTrack.menu.size() == 1) {
                    final MenuItem item = mCurrentTrack.menu.get(0);

                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);

                    String icon = (!Strings.isNullOrEmpty(item.icon)) ? item.icon : Theme.getInstance().resIconMenu;
                    if(!Strings.isNullOrEmpty(icon)) {
                        try {
                            String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(icon));
                            if (resource != null) {
                                ResourceLoader.downloadFile(this, resource).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File resource) {
                                        if (resource != null) {
                                            Drawable icon = new BitmapDrawable(getResources(), resource.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(icon);
                                            // The tint is cleared so the downloaded icon keeps its
                                            // own colours instead of the theme tint.
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading menu icon", e);
                        }
                    }

                    // The item's action goes to the front of the pending queue, so it runs before
                    // anything already waiting.
                    mSingleButtonMenu.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if(item.action != null) {
                                LinkedList<Action> actions = DataProvider.getPendingActions();
                                if(actions == null) actions = new LinkedList<>();
                                actions.addFirst(item.action);
                                DataProvider.setPendingActions(actions);
                                handlePendingActions();
                            }
                        }
                    });
                    mSingleButtonMenu.show();
                    mMenu.setVisibility(View.GONE);
                } else {
                    ArrayList<FABMenuItem> menuItems = new ArrayList<>();
                    for (int i = 0; i < mCurrentTrack.menu.size(); i++) {
                        menuItems.add(generateMenuFab(mCurrentTrack.menu.get(i), i));
                    }

                    mMenu.setMenuItems(menuItems);
                    mMenu.setVisibility(View.VISIBLE);
                    mSingleButtonMenu.setImageResource(R.drawable.ic_menu);
                    mSingleButtonMenu.show();

                    String icon = Theme.getInstance().resIconMenu;
                    if(!Strings.isNullOrEmpty(icon)) {
                        try {
                            String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(icon));
                            if (resource != null) {
                                ResourceLoader.downloadFile(this, resource).setCallback(new FutureCallback<File>() {
                                    @Override
                                    public void onCompleted(Exception e, File resource) {
                                        if (resource != null) {
                                            Drawable icon = new BitmapDrawable(getResources(), resource.getAbsolutePath());
                                            mSingleButtonMenu.setImageDrawable(icon);
                                            ImageViewCompat.setImageTintList(mSingleButtonMenu, null);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error while loading menu icon", e);
                        }
                    }

                    // The menu opens from the single button, which shows the default menu icon
                    // until the theme's icon, if any, has downloaded.
                    mMenu.bindAnchorView(mSingleButtonMenu);
                    mMenu.setMenuBackgroundColor(Theme.getInstance().colorAccent);
                }
            } else {
                mMenu.setVisibility(View.GONE);
                mSingleButtonMenu.hide();
            }
        } catch(Exception e) {
            Log.e(TAG, "Error loading menu", e);
        }
    }

    /**
     * Creates a menu entry with the default icon, then swaps in the item's icon, or the theme's,
     * once its file has downloaded. The position given here is what onMenuItemSelected receives.
     */
    private FABMenuItem generateMenuFab(MenuItem item, int position) {
        final FABMenuItem button = new FABMenuItem(position, item.label, ContextCompat.getDrawable(this, R.drawable.ic_menu));
        String icon = (!Strings.isNullOrEmpty(item.icon)) ? item.icon : Theme.getInstance().resIconMenu;
        if(!Strings.isNullOrEmpty(icon)) {
            try {
                String resource = ResourceLoader.getBestAvailableResource(this, DataProvider.getResource(icon));
                if (resource != null) {
                    ResourceLoader.downloadFile(this, resource).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File resource) {
                            if (resource != null) {
                                Drawable icon = new BitmapDrawable(getResources(), resource.getAbsolutePath());
                                button.setIconDrawable(icon);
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
     * Looks the item up by the position set in generateMenuFab and puts its action at the front of
     * the queue, as the single-button case does.
     */
    @Override
    public void onMenuItemSelected(View anchor, int position) {
        MenuItem item = mCurrentTrack.menu.get(position);
        if(item != null && item.action != null) {
            LinkedList<Action> actions = DataProvider.getPendingActions();
            if(actions == null) actions = new LinkedList<>();
            actions.addFirst(item.action);
            DataProvider.setPendingActions(actions);
            handlePendingActions();
        }
    }

    /**
     * Every return reports the session. A scanned QR code that matches a track code opens its
     * scenario; unknown codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionProvider.reportSession();
        if (requestCode == REQ_QRCODE && resultCode == Activity.RESULT_OK) {
            if(data != null && data.hasExtra("result_code")) {
                String code = data.getStringExtra("result_code");
                if (mQRCodes != null) {
                    String scenario = mQRCodes.get(code);
                    if (scenario != null) {
                        launchScenario(scenario);
                    }
                }
            }
        } else if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                // Start ble beacon scan.
                try {
                    BluetoothClient.startScanning();
                } catch (Exception e) {
                    Log.e(TAG, "Error starting bluetooth scan", e);
                }
            } else {
                BluetoothClient.requestBluetoothEnabling(this);
            }
        } else if (requestCode == REQ_LOCK && resultCode == Activity.RESULT_OK) {
            DataProvider.markShouldContinue(false);
            ExperiencesActivity.launch(this, false);
            finish();
        }
    }

    /**
     * The back key does not leave the screen directly. It closes an open menu or asks for
     * confirmation, and the event is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
            } else {
                displayExitWarning();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mMenu != null && mMenu.isShowing()) {
                mMenu.closeMenu();
            } else {
                displayExitWarning();
            }
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Stopping asks for the kiosk PIN in lock task mode, with the result handled under REQ_LOCK.
     * Otherwise it marks the experience as not to be continued and opens the list directly.
     */
    private void displayExitWarning() {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.experience_exit_warning_title)
                .setMessage(R.string.experience_exit_warning_message)
                .setPositiveButton(R.string.experience_exit_warning_action_stop, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (AdminUtils.isLockTaskModeEnabled(AdventureTrackActivity.this)) {
                            Intent intent = PinCodeActivity.getLaunchIntent(AdventureTrackActivity.this, Config.getInstance().getKioskPin());
                            startActivityForResult(intent, REQ_LOCK);
                        } else {
                            DataProvider.markShouldContinue(false);
                            ExperiencesActivity.launch(AdventureTrackActivity.this, false);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "User dismissed exit warning dialog");
                    }
                });
        AlertDialog dialog = build.create();
        dialog.show();

        // Buttons are themed after show, because getButton returns them only once the dialog has
        // been created.
        Theme.getInstance().apply(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        Theme.getInstance().apply(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Download and scale points marker icons in a separate thread.
     */
    private static class DownloadPointsIconsTask extends AsyncTask<Resource, Void, HashMap<String, Bitmap>> {

        private final WeakReference<AdventureTrackActivity> activityRef;

        DownloadPointsIconsTask(AdventureTrackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs off the main thread and returns a map from resource id to bitmap. If the activity
         * is gone it returns null, which onPostExecute ignores.
         */
        @Override
        protected HashMap<String, Bitmap> doInBackground(Resource... params) {
            final AdventureTrackActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            HashMap<String, Bitmap> symbols = new HashMap<>();
            int size = activity.getResources().getDimensionPixelSize(R.dimen.map_marker_size);

            for(Resource resource : params) {
                String best = ResourceLoader.getBestAvailableResource(activity, resource);
                if(best != null) {
                    try {
                        // get() blocks this background thread until the image has loaded. A
                        // failing resource is logged and left out of the map.
                        Bitmap bitmap = ResourceLoader.loadBitmap(activity, best).get();
                        if(bitmap != null) {
                            // Scales each icon to the marker height and keeps its aspect ratio:
                            // with a 96-px marker size, a 200×100 image becomes 192×96.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int)((float)size * ((float)bitmap.getWidth() / (float)bitmap.getHeight())), size, true);
                            symbols.put(resource._id, bitmap);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Error loading marker image", e);
                    }
                }
            }

            return symbols;
        }

        /**
         * Back on the main thread, the bitmaps go to loadPointsIcons unless the activity is gone.
         */
        @Override
        protected void onPostExecute(HashMap<String, Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            final AdventureTrackActivity activity = activityRef.get();
            if (activity == null || bitmaps == null) {
                return;
            }

            activity.loadPointsIcons(bitmaps);
        }
    }

    /**
     * Generate maps symbols in a separate thread.
     */
    private static class GenerateInfoWindowsTask extends AsyncTask<FeatureCollection, Void, HashMap<String, Bitmap>> {

        private final WeakReference<AdventureTrackActivity> activityRef;

        GenerateInfoWindowsTask(AdventureTrackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Renders one callout bitmap per feature that has both a point id and a name, using the
         * point_info_window layout, and keys each bitmap by point id.
         */
        @Override
        protected HashMap<String, Bitmap> doInBackground(FeatureCollection... params) {
            final AdventureTrackActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            HashMap<String, Bitmap> infoWindows = new HashMap<>();
            LayoutInflater infalInflater = LayoutInflater.from(activity);

            FeatureCollection markerCollection = params[0];
            if (markerCollection == null) {
                return null;
            }

            for (Feature feature : markerCollection.features()) {

                // Views are inflated and measured on the worker thread; they are not attached to a
                // window here, only turned into bitmaps.
                View infoWindow = infalInflater.inflate(R.layout.point_info_window, null);
                TextView name = infoWindow.findViewById(R.id.title);

                String pointId = null;
                String markerName = null;
                try {
                    pointId = feature.getStringProperty(PROPERTY_POINT);
                    markerName = feature.getStringProperty(PROPERTY_NAME);
                } catch (Throwable throwable) {}

                if (!Strings.isNullOrEmpty(pointId) && !Strings.isNullOrEmpty(markerName)) {
                    MarkdownUtils.applyMarkdown(name, markerName);
                    name.setMovementMethod(LinkMovementMethod.getInstance());

                    if(infoWindow instanceof BubbleLayout) {
                        BubbleLayout layout = (BubbleLayout)infoWindow;
                        // Unspecified measure specs let the bubble size itself to its text, and
                        // the arrow is then centred: a bubble 200 px wide gets its arrow at 95.
                        int pw = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int ph = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        infoWindow.measure(pw, ph);
                        layout.setArrowPosition(infoWindow.getMeasuredWidth() / 2 - 5);
                    } else if(infoWindow instanceof CardView) {
                        CardView card = (CardView)infoWindow;
                        Theme.getInstance().apply(card);
                        Theme.getInstance().applyForCardviewText(name);
                    }

                    // The key matches the point property that the callout layer uses as its image
                    // name.
                    Bitmap bitmap = SymbolGenerator.generate(infoWindow);
                    infoWindows.put(pointId, bitmap);
                }
            }

            return infoWindows;
        }

        @Override
        protected void onPostExecute(HashMap<String, Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            final AdventureTrackActivity activity = activityRef.get();
            if (activity == null || bitmaps == null) {
                return;
            }

            activity.loadInfoWindows(bitmaps);
        }
    }

    private static class PointOrderComparator implements Comparator<MapPoint> {

        @Override
        public int compare(MapPoint lhs, MapPoint rhs) {
            // Sorts by ascending order value: orders 3, 1 and 2 come out as 1, 2, 3. Points with
            // equal orders keep their relative order because Collections.sort is stable.
            return lhs.order - rhs.order;
        }
    }
}
