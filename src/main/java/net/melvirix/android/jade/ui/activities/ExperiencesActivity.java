/*
 * Hosts the main list of experiences as a list tab and a map tab, loads them from one of three
 * cached stores, and keeps them in step with location, filter choices and download broadcasts.
 * Every reload funnels through loadExperiences, which picks a store from the saved or configured
 * data path, and then showExperiences, which attaches download progress, configures or hides the
 * filter panel, applies the current filter, computes distances and hands the list to the visible
 * tab fragment. Resume and pause pair up the battery receiver, download receiver, shake detection
 * and location updates. When lock task mode is on, the toolbar shows battery state and leaving
 * through the back key requires a PIN screen.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Strings;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ar.VuforiaInitializerWrapper;
import net.melvirix.android.jade.firebase.FirestoreUtil;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.ExperienceFilter;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceFilterFragment;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceListFragment;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceMapFragment;
import net.melvirix.android.jade.ui.fragments.experience.ExperiencesFragment;
import net.melvirix.android.jade.util.AdminUtils;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.location.core.FusedLocationEngineImpl;
import net.melvirix.android.location.core.LocationEngine;
import net.melvirix.android.location.core.LocationEngineCallback;
import net.melvirix.android.location.core.LocationEngineProxy;
import net.melvirix.android.location.core.LocationEngineRequest;
import net.melvirix.android.location.core.LocationEngineResult;

/**
 * Serves as the filter panel's callback target, the tab fragments' callback target and the
 * pull-to-refresh listener, so all three feed the same loadExperiences path.
 */
public class ExperiencesActivity extends BaseActivity implements ExperienceFilterFragment.Callbacks, ExperiencesFragment.Callbacks, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ExperiencesActivity";
    /**
     * Request code for the PIN screen; onActivityResult finishes this activity only when that
     * request returns RESULT_OK.
     */
    private static final int REQ_LOCK = 1111;

    // The {@link ViewPager} that will host the section contents.
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Holds the pending-writes task of the running sync, or null when none has been started or it
     * was cleared by cancelFirestoreSync.
     */
    private Task<Void> mFirestoreSyncTask = null;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ViewGroup mContainer;
    private ContentLoadingProgressBar mFirestoreSyncProgress;
    /**
     * Kept so that a second shake dismisses the dialog already on screen instead of stacking
     * another one.
     */
    @Nullable
    private AlertDialog mEnvironmentDialog;
    private ShakeListener mShakeListener;
    private Handler mHandler;
    private VuforiaInitializerWrapper mVuforiaInitializer;
    private LocationEngine mLocationEngine;
    /**
     * Last accepted location and the time it was accepted; updateLocation compares each new fix
     * against these to decide whether to reload, and showExperiences measures distances from it.
     */
    private Location mLastLocation;
    private long mLastLocationTime;
    /**
     * Maximum age in milliseconds before any new fix, even from the same place, triggers a reload.
     */
    private static final int MAX_LOCATION_AGE = 60000;// 60seconds
    private LocationChangeCallback mLocationChangeCallback;

    /**
     * Current filter from the filter panel, or null until the panel first reports a change; it is
     * applied only when the list is long enough to show the panel.
     */
    private ExperienceFilter mFilter;

    private ExperienceFilterFragment mFilterFragment;

    /**
     * Latest list shown, shared with the download receiver so it can patch the progress of one
     * experience without a full reload.
     */
    private List<Experience> mExperiences;
    private HashMap<String, DownloadProgress> mDownloads;

    /**
     * The three stores are taken lazily from the application object; which one is used depends on
     * whether the data path is empty, starts with "bundle" or starts with "site".
     */
    private Store<List<Experience>, BarCode> mExperiencesStore;
    private Store<List<Experience>, BarCode> mBundleExperiencesStore;
    private Store<List<Experience>, BarCode> mSiteExperiencesStore;

    /**
     * SINGLE_TOP together with CLEAR_TOP makes a launch reuse a running instance, clearing
     * anything above it and delivering the intent to onNewIntent instead of creating a second
     * copy.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, ExperiencesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * With transition set, the start is given a scene transition bundle built from the calling
     * activity; otherwise the plain start is used.
     */
    public static void launch(Activity activity, boolean transition) {
        Intent launcher = getLaunchIntent(activity);
        if (transition) {
            ActivityCompat.startActivity(activity, launcher, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(launcher);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experiences);
        mHandler = new Handler();

        // The fused engine is wrapped in the proxy, and the callback keeps only a weak reference
        // to this activity so the engine cannot keep it alive.
        mLocationEngine = new LocationEngineProxy<>(new FusedLocationEngineImpl(getApplicationContext()));
        mLocationChangeCallback = new LocationChangeCallback(this);
        mVuforiaInitializer = new VuforiaInitializerWrapper(this);
        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Stores are fetched before any gate below can finish the activity, so they are set even
        // on the paths that return early.
        initStore();

        CrashlyticsManager.resetMeta();
        Intent i = getIntent(); // gets the previously created intent
        String action = i.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = i.getData();
            // Deep links are matched by searching the whole URI text: a URI containing
            // "/bundle/abc/x" gives type "bundle" and id "abc", so the data path becomes
            // "bundle/abc"; a URI ending in "/site/" matches with an empty id and clears the saved
            // path, and a URI with neither word leaves it unchanged.
            Matcher matcher = Pattern.compile("/?(site|bundle)/([^/]*)", Pattern.CASE_INSENSITIVE).matcher(data.toString());
            if (matcher.find()) {
                String type = matcher.group(1);
                String id = matcher.group(2);
                if (Strings.isNullOrEmpty(id)) {
                    PrefUtils.setDataPath(this, null);
                } else {
                    PrefUtils.setDataPath(this, type + "/" + id);
                }
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(Theme.getInstance().colorAccentDark, Theme.getInstance().colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mFirestoreSyncProgress = (ContentLoadingProgressBar) findViewById(R.id.firestore_sync_progress);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setSelectedTabIndicatorColor(Theme.getInstance().colorAccent);
        mContainer.setBackgroundColor(Theme.getInstance().colorPrimaryLight);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The filter panel is a static fragment in the layout; it starts hidden and
        // showExperiences decides later whether to show it.
        mFilterFragment = (ExperienceFilterFragment) (fragmentManager.findFragmentById(R.id.filter_fragment));

        try {
            // commitAllowingStateLoss and the catch keep a failed hide from crashing start-up.
            fragmentManager.beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error hiding filter fragment", e);
        }

        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Reselecting the current tab calls onResume on the visible fragment by hand so that it
        // refreshes itself.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                Fragment f = mSectionsPagerAdapter.getCurrentFragment();
                if (f != null) {
                    f.onResume();
                }
            }

        });
        // Pull-to-refresh is allowed only on page 0, the list tab, and the newly selected page is
        // also given an onResume call so it reloads.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Fragment f = mSectionsPagerAdapter.getCurrentFragment();
                if (position == 0) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
                if (f != null) {
                    f.onResume();
                }
            }
        });

        // The activity opens the terms screen and finishes unless the accepted terms version is
        // exactly 2; the permission and download warning gates that follow work the same way, in
        // this order, and each returns before Vuforia or progression resume is started.
        if (PrefUtils.getAcceptedTOSVersion(this) != 2) {
            ApplicationTOSActivity.launch(this, false);
            finish();
            return;
        }
        if (!PermissionUtils.checkMandatoryPermissions(this)) {
            PermissionsActivity.launch(this, false);
            finish();
            return;
        }

        if (!PrefUtils.hasDisplayedDownloadWarning(this)) {
            DownloadWarningActivity.launch(this, false);
            finish();
            return;
        }

        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        mVuforiaInitializer.initVuforia();

        Experience exp = DataProvider.getCurrentExperience();
        // Continuation is offered only for a current experience that uses progression and that the
        // data provider says should continue.
        if (exp != null && exp.useProgression && DataProvider.shouldContinue()) {
            loadCurrentExperience();
        }

    }

    /**
     * Reached when a launch intent from getLaunchIntent hits the running instance; it repeats the
     * deep-link parsing and gating of onCreate, since onCreate does not run again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        initStore();

        CrashlyticsManager.resetMeta();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            Matcher matcher = Pattern.compile("/?(site|bundle)/([^/]*)", Pattern.CASE_INSENSITIVE).matcher(data.toString());
            if (matcher.find()) {
                String type = matcher.group(1);
                String id = matcher.group(2);
                if (Strings.isNullOrEmpty(id)) {
                    PrefUtils.setDataPath(this, null);
                } else {
                    PrefUtils.setDataPath(this, type + "/" + id);
                }
            }
        }

        if (PrefUtils.getAcceptedTOSVersion(this) != 2) {
            ApplicationTOSActivity.launch(this, false);
            finish();
            return;
        }
        if (!PermissionUtils.checkMandatoryPermissions(this)) {
            PermissionsActivity.launch(this, false);
            finish();
            return;
        }

        if (!PrefUtils.hasDisplayedDownloadWarning(this)) {
            DownloadWarningActivity.launch(this, false);
            finish();
            return;
        }

        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        mVuforiaInitializer.initVuforia();

        Experience exp = DataProvider.getCurrentExperience();
        if (exp != null && exp.useProgression && DataProvider.shouldContinue()) {
            loadCurrentExperience();
        }

    }

    /**
     * Each store is fetched only while its field is still null, so calling this from onCreate,
     * onNewIntent, onResume and loadExperiences costs nothing after the first time.
     */
    private void initStore() {
        if (this.mExperiencesStore == null) {
            this.mExperiencesStore = ((JADEApplication) getApplicationContext()).getExperiencesStore();
        }
        if (this.mBundleExperiencesStore == null) {
            this.mBundleExperiencesStore = ((JADEApplication) getApplicationContext()).getBundleExperiencesStore();
        }
        if (this.mSiteExperiencesStore == null) {
            this.mSiteExperiencesStore = ((JADEApplication) getApplicationContext()).getSiteExperiencesStore();
        }
    }

    @Override
    protected void onResume() {
        // The theme is initialised before the base class resumes.
        Theme.getInstance().init(this);
        super.onResume();
        Config.getInstance().fetch();
        refreshActionbar();
        // The battery receiver is registered here and unregistered in onPause, so the title only
        // follows battery changes while the screen is in front.
        registerReceiver(mBatteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        initStore();
        // One receiver is registered for both the data-updated and the progress filters; the
        // single unregister in onPause removes it from both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDataUpdatedIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDownloadProgressIntentFilter());
        // The shake listener is created only when test mode is on, but once it exists it is
        // reactivated on every resume.
        if (PrefUtils.isTestModeEnabled(this) && this.mShakeListener == null) {
            this.mShakeListener = new ShakeListener(this);
            this.mShakeListener.setOnShakeListener(() -> displayEnvironmentDialog());
        }
        if (this.mShakeListener != null) {
            this.mShakeListener.activate();
        }
        // Starting location here leads to a reload, because the first fix always passes
        // updateLocation's check.
        startLocationUpdates();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mFirestoreSyncProgress);
    }

    @Override
    protected void onPause() {
        if (this.mShakeListener != null) {
            this.mShakeListener.deactivate();
        }
        // Location, both receivers and any running sync are stopped before the base class pauses.
        stopLocationUpdates();
        unregisterReceiver(mBatteryStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadUpdatesReceiver);
        cancelFirestoreSync();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pending handler messages are cleared so none run after the activity is gone; an
        // exception from the base class onDestroy is logged instead of thrown.
        stopLocationUpdates();
        mHandler.removeCallbacksAndMessages(null);
        try {
            super.onDestroy();
        } catch (Exception e) {
            CrashlyticsManager.logException(new Throwable("Exception calling onDestroy, probably due to Google Play Services update: " + e.getMessage()).fillInStackTrace());
        }
    }

    private void startLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }
        // Builds a request with the values 5000, priority 1 and a maximum wait of 10000; the same
        // callback receives both the continuous updates and the one-off last known location.
        LocationEngineRequest request = new LocationEngineRequest.Builder(5000)
                .setPriority(1)
                .setMaxWaitTime(10000).build();
        // Each call has its own try, so a failure to start updates still lets the last location
        // request run.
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

    private void stopLocationUpdates() {
        if (mLocationEngine == null) {
            return;
        }
        mLocationEngine.removeLocationUpdates(mLocationChangeCallback);
    }

    /**
     * Reloads when there is no earlier fix, when the new fix is more than 1000 metres away, or
     * when at least 60000 ms have passed; for example, a fix 200 m from the last one 30 s later is
     * ignored, while the same fix 61 s later is accepted. mLastLocationTime starts at 0, so the
     * first fix always passes.
     */
    private void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        long timeDelta = System.currentTimeMillis() - mLastLocationTime;
        if (mLastLocation == null || mLastLocation.distanceTo(location) > 1000 || timeDelta >= MAX_LOCATION_AGE) {
            mLastLocation = location;
            mLastLocationTime = System.currentTimeMillis();
            loadExperiences();
        }
    }

    /**
     * Pull-to-refresh starts a sync of pending writes and reloads the list at the same time,
     * without waiting for the sync.
     */
    @Override
    public void onRefresh() {
        startFirestoreSync();
        loadExperiences();
    }

    /**
     * Nothing to stop when no task exists or it has already ended; the bar is still hidden so it
     * does not stay on screen.
     */
    public void cancelFirestoreSync() {
        if (mFirestoreSyncTask == null || mFirestoreSyncTask.isCanceled() || mFirestoreSyncTask.isComplete()) {
            mFirestoreSyncProgress.hide();
            return;
        }
        try {
            // Gives a running task up to 100 ms to finish; a timeout or any error from the wait is
            // ignored and the task is dropped anyway.
            Tasks.await(this.mFirestoreSyncTask, 100L, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
        }
        this.mFirestoreSyncTask = null;
        mFirestoreSyncProgress.hide();
    }

    /**
     * A running task is given up to 100 ms before being replaced by a new pending-writes task.
     */
    public void startFirestoreSync() {
        if (this.mFirestoreSyncTask != null && !this.mFirestoreSyncTask.isCanceled() && !this.mFirestoreSyncTask.isComplete()) {
            try {
                Tasks.await(this.mFirestoreSyncTask, 100L, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
            }
        }
        Theme.getInstance().apply(mFirestoreSyncProgress);
        mFirestoreSyncProgress.setIndeterminate(true);
        mFirestoreSyncProgress.show();
        mFirestoreSyncTask = FirestoreUtil.waitForPendingWrites();
        // Listeners are registered with the activity, so the Tasks API removes them when the
        // activity stops; cancel and failure turn the bar into a full, determinate bar in the
        // error colour, and success hides it.
        mFirestoreSyncTask.addOnCanceledListener(this, () -> {
            Theme.getInstance().applyErrorColor(mFirestoreSyncProgress);
            mFirestoreSyncProgress.setProgress(100);
            mFirestoreSyncProgress.setIndeterminate(false);
        });
        mFirestoreSyncTask.addOnFailureListener(this, (e) -> {
            Theme.getInstance().applyErrorColor(mFirestoreSyncProgress);
            mFirestoreSyncProgress.setProgress(100);
            mFirestoreSyncProgress.setIndeterminate(false);
        });
        mFirestoreSyncTask.addOnSuccessListener(this, (v) -> mFirestoreSyncProgress.hide());
    }

    /**
     * Shown by a shake in test mode; it switches the saved environment and reloads the list.
     */
    private void displayEnvironmentDialog() {
        if (mEnvironmentDialog != null) {
            mEnvironmentDialog.dismiss();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.environment_dialog_title)
                .setItems(R.array.environment_labels, (DialogInterface dialog, int which) -> {
                    String label;
                    String environment;
                    // Index 0 picks test, 1 picks staging, and any other index falls back to prod.
                    switch (which) {
                        case 0:
                            label = getString(R.string.environments_test);
                            environment = "test";
                            break;

                        case 1:
                            label = getString(R.string.environments_staging);
                            environment = "staging";
                            break;

                        default:
                            label = getString(R.string.environments_prod);
                            environment = "prod";
                            break;
                    }
                    PrefUtils.setEnvironment(this, environment);
                    Toast.makeText(ExperiencesActivity.this, getString(R.string.environment_toast_template, label), Toast.LENGTH_SHORT).show();
                    loadExperiences();
                });
        mEnvironmentDialog = builder.create();
        mEnvironmentDialog.show();
    }

    /**
     * The saved data path wins over the configured one; an empty result loads by environment,
     * while "bundle/abc" or "site/abc" loads by the id after the first slash, here "abc". Any
     * other non-empty path loads nothing, and the refresh spinner set above is not cleared.
     */
    private void loadExperiences() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        String dataPath = PrefUtils.getDataPath(this);
        if (Strings.isNullOrEmpty(dataPath)) {
            dataPath = Config.getInstance().getDataPath();
        }
        CrashlyticsManager.setSource(dataPath);
        initStore();

        if (Strings.isNullOrEmpty(dataPath)) {
            BarCode code = new BarCode("Environment", PrefUtils.getEnvironment(this));

            // get may answer from the store's cache, fetch then goes to the network; concatWith
            // runs them in turn and distinct drops a second list equal to the first, so
            // showExperiences can be called twice: once with cached data, then with fresh data.
            mExperiencesStore.get(code)
                    .concatWith(mExperiencesStore.fetch(code))
                    .distinct()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((experiences) -> {
                        // Work runs on the io scheduler and results come back on the main thread,
                        // which showExperiences needs because it touches views and fragments.
                        showExperiences(experiences);
                    }, (t) -> {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        Log.e(TAG, "Error loading experiences: " + t.getMessage(), t);
                    });
        } else if (dataPath.startsWith("bundle")) {
            String bundleId = dataPath.substring(dataPath.indexOf("/") + 1);
            BarCode code = new BarCode("Bundle", bundleId);

            mBundleExperiencesStore.get(code)
                    .concatWith(mBundleExperiencesStore.fetch(code))
                    .distinct()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((experiences) -> {
                        showExperiences(experiences);
                    }, (t) -> {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        Log.e(TAG, "Error loading experiences: " + t.getMessage(), t);
                    });
        } else if (dataPath.startsWith("site")) {
            String siteId = dataPath.substring(dataPath.indexOf("/") + 1);
            BarCode code = new BarCode("Site", siteId);

            mSiteExperiencesStore.get(code)
                    .concatWith(mSiteExperiencesStore.fetch(code))
                    .distinct()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((experiences) -> {
                        showExperiences(experiences);
                    }, (t) -> {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        Log.e(TAG, "Error loading experiences: " + t.getMessage(), t);
                    });
        }
    }

    /**
     * Shared by all three stores; the order matters, since progress and filter limits come from
     * the full list, the filter then narrows it, and distances are computed on what is left.
     */
    private void showExperiences(List<Experience> experiences) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        mExperiences = experiences;

        // Download state is looked up by experience id; an experience with no entry in the map
        // gets null progress.
        mDownloads = DataProvider.getDownloads();
        for (Experience exp : mExperiences) {
            exp.downloadProgress = mDownloads.get(exp._id);
        }

        // Below the configured minimum item count the filter panel is hidden, the toolbar shown,
        // and mFilter is not applied at all.
        if (mExperiences != null && mExperiences.size() < Config.getInstance().getExperienceFilterMinItems()) {
            getSupportActionBar().show();
            if (mFilterFragment != null && mFilterFragment.isVisible()) {
                try {
                    getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error hiding filter fragment", e);
                }
            }
        } else {
            if (mFilterFragment != null) {
                ArrayList<String> locales = new ArrayList<>();
                // Filter limits come from the longest and the longest-running item; lengths are
                // rounded up, so lengths 2.3 and 1.5 give a maxLen of 3.
                int maxLen = 0;
                int maxDuration = 0;
                int count = mExperiences != null ? mExperiences.size() : 0;
                if (mExperiences != null) {
                    for (Experience e : mExperiences) {
                        if (e.length > maxLen) {
                            maxLen = (int) Math.ceil(e.length);
                        }
                        if (e.duration > maxDuration) {
                            maxDuration = e.duration;
                        }
                        if (!locales.contains(e.locale)) {
                            locales.add(e.locale);
                        }
                    }
                }
                String defaultLocale = null;
                if (PrefUtils.isLocaleFilterEnabled(this)) {
                    // Device language comes from the first configured locale on Android N and
                    // later, and from the single legacy locale before that.
                    String language = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0).getLanguage() : getResources().getConfiguration().locale.getLanguage();
                    // Only set if it doesn't break the filter
                    if (Strings.isNullOrEmpty(language) || locales.contains(language)) {
                        defaultLocale = language;
                    }
                }
                mFilterFragment.setLocales(locales, defaultLocale);
                mFilterFragment.setLimits(maxLen, maxDuration);
                mFilterFragment.displayTextFilter(count >= Config.getInstance().getExperienceTextFilterMinItems());
                // A panel with at most one locale and no positive length or duration has nothing
                // to choose, so it is hidden and the toolbar shown again.
                if (locales.size() <= 1 && maxLen <= 0 && maxDuration <= 0) {
                    if (mFilterFragment.isVisible()) {
                        getSupportActionBar().show();
                        try {
                            getSupportFragmentManager().beginTransaction().hide(mFilterFragment).commitAllowingStateLoss();
                        } catch (Exception e) {
                            Log.e(TAG, "Error hiding filter fragment", e);
                        }
                    }
                } else {
                    // The toolbar gives its space to the filter panel, except in lock task mode,
                    // where it stays visible to show battery state.
                    if (!AdminUtils.isLockTaskModeEnabled(this)) {
                        getSupportActionBar().hide();
                    }
                    try {
                        getSupportFragmentManager().beginTransaction().show(mFilterFragment).commitAllowingStateLoss();
                    } catch (Exception e) {
                        Log.e(TAG, "Error showing filter fragment", e);
                    }
                }
            }

            if (mFilter != null) {
                mExperiences = mFilter.filterExperiences(mExperiences);
            }
        }
        // Distance is taken from the experience's location, or its start location when that is
        // null, and set to 0 when neither exists.
        if (mLastLocation != null) {
            for (Experience e : mExperiences) {
                Location loc = e.location != null ? e.location : e.startLocation;
                e.distance = loc != null ? loc.distanceTo(mLastLocation) : 0;
            }
        }
        // Only the visible tab gets the list; the other tab picks it up through the onResume call
        // made when it is selected.
        Fragment f = mSectionsPagerAdapter.getCurrentFragment();
        if (f != null && f instanceof ExperiencesFragment) {
            ((ExperiencesFragment) f).loadExperiences(mExperiences);
        }
    }

    /**
     * Every change in the filter panel triggers a full reload, so the new filter is applied to
     * fresh store output rather than to the already filtered list.
     */
    @Override
    public void onFilterChanged(ExperienceFilter filter) {
        mFilter = filter;
        loadExperiences();
    }

    @Override
    public void onExperienceRefreshRequested() {
        loadExperiences();
    }

    /**
     * Reads the current experience again and opens the continuation screen with its id; callers
     * have already checked that it is not null.
     */
    private void loadCurrentExperience() {
        Experience exp = DataProvider.getCurrentExperience();
        ExperienceContinueActivity.launch(this, exp._id);
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Weak reference to the page the pager last made primary, so the adapter does not keep a
         * destroyed fragment alive.
         */
        private WeakReference<Fragment> mCurrentFragmentRef;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 1 is the map tab; position 0, and any other value, gives the list tab.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 1) {
                return ExperienceMapFragment.newInstance();
            } else {
                return ExperienceListFragment.newInstance();
            }
        }

        /**
         * The pager calls this whenever the primary page is set, which keeps getCurrentFragment
         * pointing at the page on screen.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (object instanceof Fragment) {
                mCurrentFragmentRef = new WeakReference<>((Fragment) object);
            }
        }

        /**
         * Returns null before the first page is made primary or after the fragment has been
         * collected.
         */
        public Fragment getCurrentFragment() {
            return mCurrentFragmentRef != null ? mCurrentFragmentRef.get() : null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

    }

    /**
     * Receives the sticky battery broadcast while resumed; updateBatteryStatus ignores it unless
     * lock task mode is on.
     */
    private BroadcastReceiver mBatteryStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatteryStatus(intent);
        }
    };

    private BroadcastReceiver mDownloadUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with a "download_progress" extra patches the matching experience in
            // place and refreshes only that item; a broadcast without it is treated as a data
            // update and reloads the whole list.
            DownloadProgress downloadProgress = intent.hasExtra("download_progress") ? (DownloadProgress) intent.getParcelableExtra("download_progress") : null;
            if (downloadProgress != null) {
                Experience refresh = null;
                if (mExperiences != null) {
                    for (Experience exp : mExperiences) {
                        if (downloadProgress._id.equals(exp._id)) {
                            exp.downloadProgress = downloadProgress;
                            refresh = exp;
                            break;
                        }
                    }
                }
                // A progress update for an experience not in the current list is dropped.
                if (refresh == null) {
                    return;
                }
                Fragment f = mSectionsPagerAdapter.getCurrentFragment();
                if (f != null && f instanceof ExperiencesFragment) {
                    ((ExperiencesFragment) f).updateExperience(refresh);
                }
            } else {
                loadExperiences();
            }
        }
    };

    /**
     * Shows the charge percentage in the title in lock task mode only; for example, level 45 on a
     * scale of 50 gives 45 * 100 / 50 = 90, and a FULL status counts as charging.
     */
    private void updateBatteryStatus(Intent batteryStatus) {
        if (!AdminUtils.isLockTaskModeEnabled(this)) {
            return;
        }
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int batteryPct = (int) ((level * 100) / (float) scale);

        String title = getString(R.string.title_activity_experiences);
        if (isCharging) {
            title += " - " + getString(R.string.battery_charging_template, batteryPct);
        } else {
            title += " - " + getString(R.string.battery_template, batteryPct);
        }
        try {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().show();
        } catch (Exception e) {
            Log.e(TAG, "Error while handling toolbar", e);
        }
    }

    private void refreshActionbar() {
        if (AdminUtils.isLockTaskModeEnabled(this)) {
            // Registering a null receiver for the battery filter just returns the last sticky
            // battery intent, so the title can be filled at once without waiting for a broadcast.
            updateBatteryStatus(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        } else {
            try {
                getSupportActionBar().setTitle(R.string.title_activity_experiences);
            } catch (Exception e) {
                Log.e(TAG, "Error while handling toolbar", e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In lock task mode the back key, on a short or long press, opens the PIN screen and
        // consumes the event instead of leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK && AdminUtils.isLockTaskModeEnabled(this)) {
            startActivityForResult(PinCodeActivity.getLaunchIntent(this, Config.getInstance().getKioskPin()), REQ_LOCK);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && AdminUtils.isLockTaskModeEnabled(this)) {
            startActivityForResult(PinCodeActivity.getLaunchIntent(this, Config.getInstance().getKioskPin()), REQ_LOCK);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_LOCK:
                // Only a correct PIN, reported as RESULT_OK, lets the activity finish, and that
                // result is passed on to whoever started it.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Static so it holds no implicit reference to the activity; the weak reference lets the engine
     * keep calling it after the activity is gone without effect.
     */
    private static class LocationChangeCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<ExperiencesActivity> activityWeakReference;

        LocationChangeCallback(ExperiencesActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            ExperiencesActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            // A result without a last location is ignored, so updateLocation only ever sees real
            // fixes.
            Location location = result.getLastLocation();
            if (location == null) {
                return;
            }
            activity.updateLocation(location);
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e(TAG, "Error getting location update", e);
        }
    }

    public interface OnShakeListener {
        public void onShake();
    }

    /**
     * Detects a shake from accelerometer readings taken at least 50 ms apart and calls the
     * listener once five strong movements have followed each other closely.
     */
    public static class ShakeListener implements SensorEventListener
    {
        /**
         * Units follow the speed formula in onSensorChanged; the timeouts and durations are in
         * milliseconds.
         */
        private static final int FORCE_THRESHOLD = 2000;
        private static final int SHAKE_TIMEOUT = 500;
        private static final int SHAKE_DURATION = 1000;
        private static final int SHAKE_COUNT = 5;
        private static final int TIME_THRESHOLD = 50;

        private SensorManager mSensorManager;
        /**
         * Last readings start at -1 on each axis, so the first sample is measured against that
         * starting point.
         */
        private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
        private long mLastTime;
        private OnShakeListener mShakeListener;
        private Context mContext;
        private int mShakeCount = 0;
        private long mLastShake;
        private long mLastForce;

        public ShakeListener(Context context)
        {
            mContext = context;
        }

        public void setOnShakeListener(OnShakeListener listener)
        {
            mShakeListener = listener;
        }

        /**
         * Throws when no sensor service is available; otherwise the listener receives
         * accelerometer events at the game rate until deactivate is called.
         */
        public void activate()
        {
            SensorManager manager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
            mSensorManager = manager;
            if (manager == null)
            {
                throw new UnsupportedOperationException("Sensors not supported");
            }
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }

        /**
         * Clearing mSensorManager makes a second deactivate call do nothing.
         */
        public void deactivate()
        {
            if (mSensorManager != null)
            {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // required method
        }
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
                return;
            long now = System.currentTimeMillis();

            // More than 500 ms since the last strong movement resets the count, so the five
            // movements must each follow the previous one within that window.
            if ((now - mLastForce) > SHAKE_TIMEOUT) {
                mShakeCount = 0;
            }

            if ((now - mLastTime) > TIME_THRESHOLD) {
                long diff = now - mLastTime;
                float speed = Math.abs(event.values[0] - mLastX) + Math.abs(event.values[1] - mLastY) + Math.abs(event.values[2] - mLastZ);
                // The summed change on the three axes is divided by the elapsed milliseconds and
                // scaled by 10000; a change of 25 over 100 ms gives 2500, above the 2000
                // threshold.
                speed = speed / diff * 10000;
                if (speed > FORCE_THRESHOLD) {
                    // The listener fires on the fifth counted movement, but only when more than
                    // 1000 ms have passed since the last shake fired; the count then starts again
                    // from zero.
                    if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
                        mLastShake = now;
                        mShakeCount = 0;
                        if (mShakeListener != null) {
                            mShakeListener.onShake();
                        }
                    }
                    mLastForce = now;
                }
                // Readings closer than 50 ms to the last one are skipped entirely, leaving the
                // last time and values unchanged so the next sample is compared against them.
                mLastTime = now;
                mLastX = event.values[0];
                mLastY = event.values[1];
                mLastZ = event.values[2];
            }
        }

    }
}
