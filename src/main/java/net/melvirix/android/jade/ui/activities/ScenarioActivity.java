package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.modules.AugmentedRealityModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.AutomatonModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ChoiceModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.CompassModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ConversationModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DiaporamaModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesPhotosphereModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DragDropModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.GalleryModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ImageMCQModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MCQModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.MarkdownModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.Object3DModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PhotoModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PhotosphereModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PictureSliderModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PuzzleModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntLevelModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.QuizzModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.RatingModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SatellitesModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScoreConversationModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScoreDiaporamaModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScratchModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SessionModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ShakeContestModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SilenceModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SlasherModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SonometerModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.VideoModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.VideosphereModuleFragment;
import net.melvirix.android.jade.util.AdminUtils;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.location.core.FusedBeaconLocationEngineImpl;
import net.melvirix.android.location.core.LocationEngine;
import net.melvirix.android.location.core.LocationEngineCallback;
import net.melvirix.android.location.core.LocationEngineProxy;
import net.melvirix.android.location.core.LocationEngineRequest;
import net.melvirix.android.location.core.LocationEngineResult;

public class ScenarioActivity extends BaseActivity implements ModuleFragment.Callbacks {
    private static final String TAG = ScenarioActivity.class.getSimpleName();

    private static final int REQ_PERMISSIONS_LOCATION = 1111;
    private static final int REQ_LOCATION_SETTINGS = 2222;
    private static final int REQ_SCENARIO = 3333;

    public static final String EXTRA_SCENARIO = "scenario";
    public static final String EXTRA_MODULE = "module";

    private Toolbar mToolbar;
    private ViewGroup mContainer;

    private String mScenarioId;
    private String mModuleId;
    private Scenario mScenario;

    private LocationEngine mLocationEngine;
    private LocationChangeCallback mLocationChangeCallback;

    private Location mBaseLocation = null;
    private Location mCurrentLocation = null;
    private boolean mPermissionsRequested;
    private Location mLocationProxy = null;

    private boolean ended = false;

    @Override
    protected void applyTheme() {
        super.applyTheme();
    }

    public static Intent getLaunchIntent(Context c, String scenarioId) {
        return getLaunchIntent(c, scenarioId, null);
    }

    /**
     * The module extra is omitted when null or empty, so the scenario starts at its first module.
     */
    public static Intent getLaunchIntent(Context c, String scenarioId, String moduleId) {
        Intent i = new Intent(c, ScenarioActivity.class);
        i.putExtra(EXTRA_SCENARIO, scenarioId);
        if (!Strings.isNullOrEmpty(moduleId)) {
            i.putExtra(EXTRA_MODULE, moduleId);
        }
        return i;
    }

    public static void launch(Context c, String scenarioId) {
        Intent i = getLaunchIntent(c, scenarioId);
        c.startActivity(i);
    }

    public static void launch(Context c, String scenarioId, String moduleId) {
        Intent i = getLaunchIntent(c, scenarioId, moduleId);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenario);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The screen stays on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mContainer = findViewById(R.id.container);

        System.gc();

        mLocationEngine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);

        String moduleId = null;
        Intent i = getIntent();
        // The scenario is looked up, tagged and reported before the null check. A missing scenario
        // is logged as a non-fatal exception, and the activity then finishes.
        if (i != null && i.hasExtra(EXTRA_SCENARIO)) {
            mScenarioId = i.getStringExtra(EXTRA_SCENARIO);
            mScenario = DataProvider.getScenario(mScenarioId);
            moduleId = i.getStringExtra(EXTRA_MODULE);
            CrashlyticsManager.setScenarioId(mScenarioId);
            CrashlyticsManager.setModuleId(moduleId);
            SessionProvider.reportScenarioStartedEvent(mScenario);
            if (mScenario == null) {
                Throwable t = new Throwable("Scenario not found: " + mScenarioId);
                CrashlyticsManager.logException(t.fillInStackTrace());
            }
        }
        if (mScenario == null) {
            finish();
            return;
        }

        ended = false;
        Experience e = DataProvider.getCurrentExperience();
        if (e != null && e.theme != null) {
            // Theme is a process-wide singleton. It is loaded from the current experience only
            // while its colors or resources are not initialized.
            if (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(e.theme.colors);
                Theme.getInstance().loadRes(e.theme.assets);
            }
        }

        // Sorts the shared model list in place by ascending order. Next-module lookup and both
        // score sums walk the list by index and depend on this order.
        if (mScenario.modules != null) {
            Collections.sort(mScenario.modules, (m1, m2) -> m1.order - m2.order);
        }
        net.melvirix.android.jade.models.modules.Module m = null;
        // A requested module is shown directly. If it is missing, loadNextModule starts at the
        // first module. If its type has no fragment, mModuleId already points at it, so loading
        // continues after it.
        if (!Strings.isNullOrEmpty(moduleId)) {
            if (mScenario.modules != null && mScenario.modules.size() > 0) {
                for (int index = 0; index < mScenario.modules.size(); index++) {
                    net.melvirix.android.jade.models.modules.Module mod = mScenario.modules.get(index);
                    if (mod._id.equals(moduleId)) {
                        m = mod;
                        break;
                    }
                }
            }
            if (m != null) {
                if (loadModule(m)) {
                    return;
                }
            }
        }

        Log.i(TAG, "loadNextModule from create");
        loadNextModule();
    }

    /**
     * Reuses this activity for a new scenario. Unlike onCreate, a missing or unsupported module
     * finishes the activity instead of advancing. Without a module id it starts at the first
     * module.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.gc();
        FragmentManager fm = getSupportFragmentManager();
        // Drops every module fragment of the previous scenario, so back navigation cannot return
        // into it.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ModuleFragment mf = getCurrentFragment();
        if (mf != null) {
            try {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(mf)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error removing module fragment", e);
            }
        }

        String moduleId = null;
        Intent i = intent;
        if (i != null && i.hasExtra(ScenarioActivity.EXTRA_SCENARIO)) {
            mScenarioId = i.getStringExtra(ScenarioActivity.EXTRA_SCENARIO);
            mScenario = DataProvider.getScenario(mScenarioId);
            moduleId = i.getStringExtra(ScenarioActivity.EXTRA_MODULE);
            CrashlyticsManager.setScenarioId(mScenarioId);
            CrashlyticsManager.setModuleId(moduleId);
            SessionProvider.reportScenarioStartedEvent(mScenario);
            if (mScenario == null) {
                Throwable t = new Throwable("Scenario not found: " + mScenarioId);
                CrashlyticsManager.logException(t.fillInStackTrace());
            }
        }

        if (mScenario == null) {
            finish();
            return;
        }

        Experience e = DataProvider.getCurrentExperience();
        if (e != null && e.theme != null) {
            if (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized) {
                Theme.getInstance().init(this);
                Theme.getInstance().loadColors(e.theme.colors);
                Theme.getInstance().loadRes(e.theme.assets);
            }
        }

        if (mScenario.modules != null && mScenario.modules.size() > 0) {
            Collections.sort(mScenario.modules, (m1, m2) -> m1.order - m2.order);

            if (Strings.isNullOrEmpty(moduleId)) {
                moduleId = mScenario.modules.get(0)._id;
            }
            net.melvirix.android.jade.models.modules.Module m = null;
            if (mScenario.modules != null && mScenario.modules.size() > 0) {
                for (int index = 0; index < mScenario.modules.size(); index++) {
                    net.melvirix.android.jade.models.modules.Module mod = mScenario.modules.get(index);
                    if (mod._id.equals(moduleId)) {
                        m = mod;
                        break;
                    }
                }
            }
            if (m != null && loadModule(m)) {
                return;
            }
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Config.getInstance().fetch();

        CrashlyticsManager.setScenarioId(mScenario != null ? mScenario._id : null);
        CrashlyticsManager.setModuleId(mModuleId);
        // Reread on every resume so a changed offset applies to the next fix.
        mLocationProxy = DataProvider.getLocationProxy();
        if (checkPermissions()) {
            startLocationUpdates();
        } else if (!mPermissionsRequested) {
            Log.i(TAG, "Requesting permissions needed for this app.");
            requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        // Updates run only between onResume and onPause. onDestroy stops them again in case the
        // activity is destroyed without a pause.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS_LOCATION:
                // Each permission is handled on its own. With fine and coarse both requested,
                // location updates may be started once per granted permission, and a denial shows
                // one snackbar per denied permission.
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        // A denied permission with no rationale to show means the user chose not
                        // to be asked again, so only the settings screen can grant it.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            Log.i(TAG, "Permission denied without 'NEVER ASK AGAIN': " + permission);
                            showRequestPermissionsSnackbar();
                        } else {
                            Log.i(TAG, "Permission denied with 'NEVER ASK AGAIN': " + permission);
                            showLinkToSettingsSnackbar();
                        }
                    } else {
                        Log.i(TAG, "Permission granted, building GoogleApiClient");
                        startLocationUpdates();
                    }
                }
                break;
        }
    }

    private boolean checkPermissions() {
        return PermissionUtils.checkFineLocationPermission(this);
    }

    private void requestPermissions() {
        mPermissionsRequested = true;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQ_PERMISSIONS_LOCATION);
    }

    private void showLinkToSettingsSnackbar() {
        if (mContainer == null) {
            return;
        }
        // Snackbar to link to device settings
        Snackbar.make(mContainer, R.string.permission_location_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }).show();
    }

    private void showRequestPermissionsSnackbar() {
        if (mContainer == null) {
            return;
        }
        Snackbar.make(mContainer, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(ScenarioActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQ_PERMISSIONS_LOCATION);
                    }
                }).show();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }
        // Asks for a fix every 1000 ms, delivered no later than 5000 ms.
        LocationEngineRequest request = new LocationEngineRequest.Builder(1000L)
                .setPriority(0)
                .setMaxWaitTime(5000L)
                .build();
        try {
            // Callbacks run on the main looper, so onLocationChanged can update activity fields
            // directly.
            mLocationEngine.requestLocationUpdates(request, mLocationChangeCallback, getMainLooper());
        } catch (Exception e) {
            Log.e(TAG, "Error requesting location updates", e);
        }
        try {
            // Delivers the last known fix through the same callback, so the session gets a
            // position before the first update.
            mLocationEngine.getLastLocation(mLocationChangeCallback);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting last location", e);
        }
    }

    private void stopLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }
        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    /**
     * Holds the activity weakly, so the location engine keeping this callback does not keep a
     * destroyed activity alive.
     */
    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<ScenarioActivity> activityWeakReference;

        LocationChangeCallback(ScenarioActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult locationEngineResult) {
            ScenarioActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            Location location = locationEngineResult.getLastLocation();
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

    public void onLocationChanged(Location location) {
        // Battery level is reported on every callback, including ones without a location.
        SessionProvider.reportBatteryLevel(this);

        if (location == null) {
            return;
        }

        // The proxy offset is added in degrees with no wrapping or clamping. Example: base
        // 48.8566, 2.3522 with proxy 0.001, -0.002 gives 48.8576, 2.3502. All other fields are
        // copied from the base fix.
        mBaseLocation = location;
        if (mLocationProxy != null) {
            Location newLocation = new Location(mBaseLocation);
            newLocation.setProvider("proxy");
            newLocation.setLatitude(mBaseLocation.getLatitude() + mLocationProxy.getLatitude());
            newLocation.setLongitude(mBaseLocation.getLongitude() + mLocationProxy.getLongitude());
            mCurrentLocation = newLocation;
        } else {
            mCurrentLocation = new Location(mBaseLocation);
        }

        SessionProvider.updateLocation(mCurrentLocation);
    }

    /**
     * Sums score and maxScore over the sorted modules up to and including the current one. The
     * running totals restart after each score_conversation or score_diaporama module, so a score
     * module reports only what was earned since the previous score module. Example with A (3/5),
     * score module S (0/0) and B (2/4): current S gives (3, 5) and current B gives (2, 4).
     */
    @Override
    public Pair<Integer, Integer> getScore() {
        int score = 0;
        int maxScore = 0;

        if (mScenario != null && mScenario.modules != null && mModuleId != null) {
            for (int index = 0; index < mScenario.modules.size(); index++) {
                Module m = mScenario.modules.get(index);
                score += m.score;
                maxScore += m.maxScore;
                if (m._id.equals(mModuleId)) {
                    return new Pair<>(score, maxScore);
                }
                // Score modules restart the count for the modules after them
                if ("score_conversation".equals(m.type) || "score_diaporama".equals(m.type)) {
                    score = 0;
                    maxScore = 0;
                }
            }
        }

        return new Pair<>(score, maxScore);
    }

    /**
     * Cumulative sum with no restarts. With A (3/5), S (0/0) and B (2/4) and current B, this gives
     * (5, 9). If the current id is not in the list, the totals of every module are returned. With
     * no current module it returns (0, 0).
     */
    @Override
    public Pair<Integer, Integer> getTotalScore() {
        int score = 0;
        int maxScore = 0;

        if (mScenario != null && mScenario.modules != null && mModuleId != null) {
            for (int index = 0; index < mScenario.modules.size(); index++) {
                Module m = mScenario.modules.get(index);
                score += m.score;
                maxScore += m.maxScore;
                if (!m._id.equals(mModuleId)) {
                    continue;
                }
                return new Pair<>(score, maxScore);
            }
        }

        return new Pair<>(score, maxScore);
    }

    @Override
    public void loadNextModule() {
        ModuleFragment mf = getCurrentFragment();
        if (mf != null && mf.module != null) {
            mModuleId = mf.module._id;
        }
        loadModuleAfterCurrent();
    }

    /**
     * Picks the module after mModuleId in the sorted list, or the first when none is current. If
     * the current module is last or not in the list, m stays null and the scenario ends.
     */
    private void loadModuleAfterCurrent() {
        Module m = null;
        if (mScenario.modules != null && mScenario.modules.size() > 0) {
            if (mModuleId == null) {
                m = mScenario.modules.get(0);
            } else {
                for (int index = 0; index < mScenario.modules.size(); index++) {
                    Module mod = mScenario.modules.get(index);
                    if (!mod._id.equals(mModuleId)) {
                        continue;
                    }
                    if (index < mScenario.modules.size() - 1) {
                        m = mScenario.modules.get(index + 1);
                    }
                    break;
                }
            }
        }

        if (m == null) {
            // A parent ScenarioActivity that started this one with REQ_SCENARIO continues its
            // pending actions only on RESULT_OK.
            setResult(RESULT_OK);
            CrashlyticsManager.setScenarioId(null);
            CrashlyticsManager.setModuleId(null);
            // The ended flag makes the score update, onEnd actions and end event run once. Running
            // past the last module, launchModule("end") and loadTrack can each reach the end.
            if (!ended) {
                ended = true;
                handleScenarioEnd();
                SessionProvider.reportScenarioEndedEvent(mScenario);
            }
            if (!isFinishing()) {
                finish();
            }
            return;
        } else if (!loadModule(m)) {
            loadModuleAfterCurrent();
        }
    }

    /**
     * Returns false only for null or a type with no fragment, and returns true even when the
     * commit below throws. mModuleId and the crash keys are updated before the type check, so a
     * rejected module still becomes current.
     */
    protected boolean loadModule(net.melvirix.android.jade.models.modules.Module m) {
        if (m == null) {
            return false;
        }

        mModuleId = m._id;
        CrashlyticsManager.setScenarioId(mScenarioId);
        CrashlyticsManager.setModuleId(mModuleId);


        ModuleFragment fragment = null;

        if ("augmented_reality".equals(m.type)) {
            fragment = AugmentedRealityModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("choice".equals(m.type)) {
            fragment = ChoiceModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("compass".equals(m.type)) {
            fragment = CompassModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("conversation".equals(m.type)) {
            fragment = ConversationModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("differences".equals(m.type)) {
            fragment = DifferencesModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("dragdrop".equals(m.type)) {
            fragment = DragDropModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("markdown".equals(m.type)) {
            fragment = MarkdownModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("gallery".equals(m.type)) {
            fragment = GalleryModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("diaporama".equals(m.type)) {
            fragment = DiaporamaModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("video".equals(m.type)) {
            fragment = VideoModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("image_mcq".equals(m.type)) {
            fragment = ImageMCQModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("mcq".equals(m.type)) {
            fragment = MCQModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("object3d".equals(m.type)) {
            fragment = Object3DModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("picture_slider".equals(m.type)) {
            fragment = PictureSliderModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("photo".equals(m.type)) {
            fragment = PhotoModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("photosphere".equals(m.type)) {
            fragment = PhotosphereModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("puzzle".equals(m.type)) {
            fragment = PuzzleModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("differences_photosphere".equals(m.type)) {
            fragment = DifferencesPhotosphereModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("qrcode_hunt".equals(m.type)) {
            fragment = QRCodeHuntModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("level".equals(m.type)) {
            // For level, shake_contest, silence, slasher and sonometer the model must be a
            // MultiplayerModule, or the cast throws. people falls back to 1 when there is no
            // session.
            MultiplayerModule mm = (MultiplayerModule) m;
            if (mm.multiplayer) {
                Session s = SessionProvider.getInstance();
                int people = 1;
                if (s != null) {
                    people = s.people;
                }
                fragment = QRCodeHuntLevelModuleFragment.newInstance(mScenarioId, mModuleId, people);
            } else {
                fragment = QRCodeHuntLevelModuleFragment.newInstance(mScenarioId, mModuleId);
            }
        } else if ("quizz".equals(m.type)) {
            fragment = QuizzModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("rating".equals(m.type)) {
            fragment = RatingModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("automaton".equals(m.type)) {
            fragment = AutomatonModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("satellites".equals(m.type)) {
            fragment = SatellitesModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("score_conversation".equals(m.type)) {
            fragment = ScoreConversationModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("score_diaporama".equals(m.type)) {
            fragment = ScoreDiaporamaModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("scratch".equals(m.type)) {
            fragment = ScratchModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("selfie".equals(m.type)) {
            fragment = PhotoModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("session".equals(m.type)) {
            fragment = SessionModuleFragment.newInstance(mScenarioId, mModuleId);
        } else if ("shake_contest".equals(m.type)) {
            MultiplayerModule mm = (MultiplayerModule) m;
            if (mm.multiplayer) {
                Session s = SessionProvider.getInstance();
                int people = 1;
                if (s != null) {
                    people = s.people;
                }
                fragment = ShakeContestModuleFragment.newInstance(mScenarioId, mModuleId, people);
            } else {
                fragment = ShakeContestModuleFragment.newInstance(mScenarioId, mModuleId);
            }
        } else if ("silence".equals(m.type)) {
            MultiplayerModule mm = (MultiplayerModule) m;
            if (mm.multiplayer) {
                Session s = SessionProvider.getInstance();
                int people = 1;
                if (s != null) {
                    people = s.people;
                }
                fragment = SilenceModuleFragment.newInstance(mScenarioId, mModuleId, people);
            } else {
                fragment = SilenceModuleFragment.newInstance(mScenarioId, mModuleId);
            }
        } else if ("slasher".equals(m.type)) {
            MultiplayerModule mm = (MultiplayerModule) m;
            if (mm.multiplayer) {
                Session s = SessionProvider.getInstance();
                int people = 1;
                if (s != null) {
                    people = s.people;
                }
                fragment = SlasherModuleFragment.newInstance(mScenarioId, mModuleId, people);
            } else {
                fragment = SlasherModuleFragment.newInstance(mScenarioId, mModuleId);
            }
        } else if ("sonometer".equals(m.type)) {
            MultiplayerModule mm = (MultiplayerModule) m;
            if (mm.multiplayer) {
                Session s = SessionProvider.getInstance();
                int people = 1;
                if (s != null) {
                    people = s.people;
                }
                fragment = SonometerModuleFragment.newInstance(mScenarioId, mModuleId, people);
            } else {
                fragment = SonometerModuleFragment.newInstance(mScenarioId, mModuleId);
            }
        } else if ("videosphere".equals(m.type)) {
            fragment = VideosphereModuleFragment.newInstance(mScenarioId, mModuleId);
        }

        if (fragment == null) {
            return false;
        }

        // Only a replacement of an existing module goes on the back stack, so the first module
        // shown has no entry to pop.
        boolean addToBackStack = getCurrentFragment() != null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        try {
            // Allows the transaction after state has been saved, for example when a module
            // completes while the activity is stopped. The change may then be lost if the activity
            // is recreated.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading module fragment", e);
        }

        return true;
    }

    private void handleScenarioEnd() {
        // mModuleId is the last loaded module here, so the total covers every module up to it.
        // Only the earned part is added to the track; both parts go to the global score.
        Pair<Integer, Integer> scenarioScore = getTotalScore();
        Track currentTrack = DataProvider.getTrack(DataProvider.getCurrentTrack());
        if (currentTrack != null) {
            currentTrack.score += scenarioScore.first;
            DataProvider.updateTrack(currentTrack);
        }
        DataProvider.addToScore(scenarioScore.first, scenarioScore.second);

        if (mScenario.onEnd != null) {
            DataProvider.addPendingActions(mScenario.onEnd);
            handlePendingActions();
        }
    }

    /**
     * Runs the shared pending queue in order, removing each action it handles and writing the
     * remainder back. Null entries and unknown types are dropped. load_scenario, load_track and
     * end_session stop the loop, because control moves elsewhere.
     */
    @Override
    public void handlePendingActions() {
        LinkedList<Action> pendingActions = DataProvider.getPendingActions();
        if (pendingActions == null) {
            pendingActions = new LinkedList<>();
        }
        Iterator<Action> it = pendingActions.iterator();
        while (it.hasNext()) {
            Action action = it.next();
            if (action == null) {
                it.remove();
                continue;
            }
            if ("end_session".equals(action.type)) {
                // end_session discards every action still queued, not just this one. In lock task
                // mode the PIN screen is the last intent, so it is stacked above the experiences
                // list.
                DataProvider.setPendingActions(null);
                DataProvider.markShouldContinue(false);
                SessionProvider.endSession();
                if (AdminUtils.isLockTaskModeEnabled(this)) {
                    Intent targetIntent = ExperiencesActivity.getLaunchIntent(this);
                    Intent pinIntent = PinCodeActivity.getLaunchIntent(this, Config.getInstance().getKioskPin(), false);
                    startActivities(new Intent[] { targetIntent, pinIntent });
                } else {
                    ExperiencesActivity.launch(this, false);
                }
                return;
            } else if ("add_score".equals(action.type)) {
                // The value counts as both earned and maximum, so it never lowers the ratio.
                DataProvider.addToScore(action.score, action.score);
                it.remove();
                continue;
            } else if ("load_scenario".equals(action.type)) {
                it.remove();
                // The rest of the queue is saved before launching. onActivityResult resumes it
                // when the launched scenario returns RESULT_OK.
                DataProvider.setPendingActions(pendingActions);
                this.launchScenario(action.scenario, action.module);
                return;
            } else if ("load_module".equals(action.type)) {
                it.remove();
                DataProvider.setPendingActions(pendingActions);
                // Computed before launchModule, which sets ended. Loading "end" runs
                // handleScenarioEnd, which queues onEnd and calls handlePendingActions again on
                // the saved queue. In that case this outer loop stops. Without onEnd, or for an
                // ordinary module, it carries on with the remaining actions.
                boolean endHandlesActions = !ended && mScenario != null && mScenario.onEnd != null;
                this.launchModule(action.module);
                if ("end".equals(action.module) && endHandlesActions) {
                    return;
                }
                continue;
            } else if ("enable_point".equals(action.type)) {
                DataProvider.enablePoint(action.point);
                it.remove();
                continue;
            } else if ("enable_all_points".equals(action.type)) {
                DataProvider.enableAllPoints();
                it.remove();
                continue;
            } else if ("disable_point".equals(action.type)) {
                DataProvider.disablePoint(action.point);
                it.remove();
                continue;
            } else if ("disable_all_points".equals(action.type)) {
                DataProvider.disableAllPoints();
                it.remove();
                continue;
            } else if ("show_point".equals(action.type)) {
                DataProvider.showPoint(action.point);
                it.remove();
                continue;
            } else if ("show_all_points".equals(action.type)) {
                DataProvider.showAllPoints();
                it.remove();
                continue;
            } else if ("hide_point".equals(action.type)) {
                DataProvider.hidePoint(action.point);
                it.remove();
                continue;
            } else if ("hide_all_points".equals(action.type)) {
                DataProvider.hideAllPoints();
                it.remove();
                continue;
            } else if ("stop_all_timers".equals(action.type)) {
                DataProvider.stopAllTimers();
                it.remove();
                continue;
            } else if ("stop_timer".equals(action.type)) {
                DataProvider.stopTimer(action.timer);
                it.remove();
                continue;
            } else if ("start_timer".equals(action.type)) {
                DataProvider.startTimer(action.timer);
                it.remove();
                continue;
            } else if ("load_track".equals(action.type)) {
                // The current track is set even if it cannot be found. In that case the queue is
                // saved but nothing is launched and this activity stays.
                DataProvider.setCurrentTrack(action.track);
                it.remove();
                DataProvider.setPendingActions(pendingActions);
                Track t = DataProvider.getTrack(action.track);
                if (t != null) {
                    loadTrack(t);
                }
                return;
            } else {
                it.remove();
            }
        }
        DataProvider.setPendingActions(pendingActions);
    }

    private void launchScenario(String scenario) {
        launchScenario(scenario, null);
    }

    private void launchScenario(String scenario, String module) {
        if (Strings.isNullOrEmpty(scenario)) {
            return;
        }
        Intent i = ScenarioActivity.getLaunchIntent(this, scenario, module);
        startActivityForResult(i, REQ_SCENARIO);
    }

    private void launchModule(String module) {
        if (mScenario == null || Strings.isNullOrEmpty(module)) {
            return;
        }

        // The reserved id "end" finishes the scenario the same way as running past the last
        // module.
        boolean isEnd = module.equals("end");
        net.melvirix.android.jade.models.modules.Module m = null;
        if (isEnd) {
            setResult(RESULT_OK);
            CrashlyticsManager.setScenarioId(null);
            CrashlyticsManager.setModuleId(null);
            if (!ended) {
                ended = true;
                handleScenarioEnd();
                SessionProvider.reportScenarioEndedEvent(mScenario);
            }
            if (!isFinishing()) {
                finish();
            }
            return;
        } else if (mScenario.modules != null && mScenario.modules.size() > 0) {
            for (int index = 0; index < mScenario.modules.size(); index++) {
                net.melvirix.android.jade.models.modules.Module mod = mScenario.modules.get(index);
                if (mod._id.equals(module)) {
                    m = mod;
                    break;
                }
            }
        }

        // An unknown module id changes nothing, and the current module stays on screen.
        if (m != null) {
            loadModule(m);
        }
    }

    /**
     * Marks the scenario ended and reports the end event without handleScenarioEnd. On this path
     * no score is added and onEnd is not queued. An unknown track type launches nothing, yet this
     * activity still finishes with RESULT_OK.
     */
    private void loadTrack(Track t) {
        if (!ended) {
            ended = true;
            SessionProvider.reportScenarioEndedEvent(mScenario);
        }
        DataProvider.setCurrentTrack(t._id);
        SessionProvider.reportTrackLoadedEvent(t);

        if ("normal".equals(t.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(t.type)) {
            NormalTrackActivity.launch(this);
        } else if ("adventure".equals(t.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(t.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(t.type)) {
            HordeTrackActivity.launch(this);
        } else if ("chase".equals(t.type)) {
            ChaseTrackActivity.launch(this);
        } else if ("photo_hunt".equals(t.type)) {
            PhotoHuntTrackActivity.launch(this);
        }

        CrashlyticsManager.setScenarioId(null);
        CrashlyticsManager.setModuleId(null);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Assumes the container only ever holds a ModuleFragment.
     */
    private ModuleFragment getCurrentFragment() {
        return (ModuleFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The module gets the back key first; returning true consumes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ModuleFragment mf = getCurrentFragment();
            if (mf != null && mf.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ModuleFragment mf = getCurrentFragment();
            if (mf != null && mf.onKeyLongPress(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Only a child scenario started by launchScenario is handled. With an empty queue this
     * activity just marks its own result OK and stays open. Other result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SCENARIO:
                if (resultCode == RESULT_OK) {
                    LinkedList<Action> pendingActions = DataProvider.getPendingActions();
                    if (pendingActions == null) {
                        pendingActions = new LinkedList<>();
                    }
                    if (pendingActions.size() == 0) {
                        setResult(RESULT_OK);
                    } else {
                        this.handlePendingActions();
                    }
                }
                break;
        }
    }
}
