/*
 * Shows one experience fetched by id, lets the user pin or unpin it for download, and starts it.
 * onResume registers a download receiver and calls loadExperience, which subscribes to a
 * cached-then-fetched Store flow. Each emitted experience goes through showExperience, which sets
 * the theme, buttons and fragments and then calls updateDownloadProgress. The continue button
 * leads to launchExperience, then to the TOS screen or straight to launchNewExperience. That
 * queues the experience's start actions and runs handlePendingActions, which may start a scenario
 * and resume in onActivityResult before launchCurrentTrack opens a track screen. Session,
 * progression, tracks and pending actions are shared through the static DataProvider and
 * SessionProvider.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.TermsOfService;
import net.melvirix.android.jade.models.TosCheckbox;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.experience.InfoCardFragment;
import net.melvirix.android.jade.ui.fragments.experience.MapCardFragment;
import net.melvirix.android.jade.ui.fragments.experience.TextViewCardFragment;
import net.melvirix.android.jade.util.AdminUtils;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.SystemUtils;

/**
 * Acts as the click listener for both floating buttons and as the pull-to-refresh listener, and
 * both lead back to loadExperience or the launch path.
 */
public class ExperienceDetailsActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request codes that let onActivityResult tell a returning terms screen from a returning
     * scenario.
     */
    private static final int REQ_TOS = 1111;
    private static final int REQ_SCENARIO = 2222;

    private static final float DEFAULT_ALPHA = 1f;
    /**
     * Dimmed alpha for the continue button while the experience requires a finished download that
     * has not happened yet.
     */
    private static final float WAITING_FOR_DOWNLOAD_ALPHA = 0.6f;
    /**
     * Intent extra key under which getLaunchIntent stores the experience id and onCreate and
     * onNewIntent read it back.
     */
    private static final String EXTRA_EXPERIENCE = "experience";

    private static final String TAG = "ExperienceDetailsActivity";

    /**
     * Id taken from the launching intent, used again by onResume, onRefresh and the synchronous
     * fallback loads in the launch methods.
     */
    private String mExperienceId;
    /**
     * Latest experience delivered by the Store flow, null until the first emission, and read by
     * the receiver, the click handler and the launch methods.
     */
    private Experience mExperience;

    //local references
    private Handler mHandler;

    //UI references
    private ImageView mExperiencePictureView;
    /**
     * Picture resource last handed to the loader, compared with each new emission so the image is
     * only reloaded when it actually changes.
     */
    private Resource mPictureResource;
    private View mOverlay;
    private Toolbar mToolbar;
    private FloatingActionButton mFabDownload, mFabContinue;
    private InfoCardFragment mInformationFragment;
    private TextViewCardFragment mDescriptionFragment;
    private MapCardFragment mMapFragment;
    private View mLowEndDeviceCard;
    /**
     * Lock task state, read in onCreate and re-read in onResume; while it is set, a pinned
     * download cannot be removed from this screen.
     */
    private boolean mLockedMode;
    private ClickMeAnimator mFabContinueAnimator;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Experience store obtained from the application object by initStore and keyed by a BarCode of
     * type "Experience" and the id.
     */
    private Store<Experience, BarCode> mExperienceStore;
    /**
     * At most one load subscription is kept: it is disposed before each new load and in onPause so
     * no emission reaches a paused screen.
     */
    private Disposable mExperienceRequestSub;
    /**
     * Re-entry guard for the continue button, reset to false in each onResume.
     */
    private Boolean mLaunched;

    /**
     * Handles two kinds of broadcasts. One carries a progress extra and replaces the progress only
     * when its id matches the shown experience, so updates for other experiences are ignored. The
     * other carries no extra and re-reads this experience's entry from the DataProvider downloads
     * map, where a null entry means it is not pinned.
     */
    private BroadcastReceiver mDownloadUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadProgress downloadProgress = null;
            if (intent.hasExtra("download_progress")) {
                downloadProgress = (DownloadProgress) intent.getParcelableExtra("download_progress");
            }
            if (downloadProgress != null && mExperience != null) {
                if (downloadProgress._id.equals(mExperience._id)) {
                    mExperience.downloadProgress = downloadProgress;
                    updateDownloadProgress();
                }
            } else {
                if (mExperience != null) {
                    mExperience.downloadProgress = DataProvider.getDownloads().get(mExperience._id);
                }
                // Runs even when no experience is loaded yet; updateDownloadProgress then returns
                // at once.
                updateDownloadProgress();
            }
        }
    };

    /**
     * Builds the intent that carries only the experience id; the experience itself is loaded by
     * the activity.
     */
    public static Intent getLaunchIntent(Context context, String experienceId) {
        Intent intent = new Intent(context, ExperienceDetailsActivity.class);
        intent.putExtra(EXTRA_EXPERIENCE, experienceId);
        return intent;
    }

    public static void launch(Activity activity, String experienceId) {
        activity.startActivity(getLaunchIntent(activity, experienceId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is initialised before the layout is inflated and again in showExperience once
        // the experience's own theme is known.
        Theme.getInstance().init(this);
        setContentView(R.layout.activity_experience_details);

        mHandler = new Handler();

        // Set up the toolbar
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // No experience is loaded yet, so this hides the action bar until a named experience
        // arrives.
        updateActionBar();

        initStore();

        CrashlyticsManager.resetMeta();

        mLockedMode = AdminUtils.isLockTaskModeEnabled(this);

        // Only the id is read here; the first load is started by onResume, which always follows
        // onCreate.
        mExperienceId = getIntent().getStringExtra(EXTRA_EXPERIENCE);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(Theme.getInstance().colorAccentDark, Theme.getInstance().colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //assign local UI references
        mExperiencePictureView = findViewById(R.id.experience_picture);
        mOverlay = findViewById(R.id.card_overlay);
        mLowEndDeviceCard = findViewById(R.id.low_end_device_card);
        mFabDownload = findViewById(R.id.fab_download);
        mFabDownload.setOnClickListener(this);
        mFabContinue = findViewById(R.id.fab_continue);
        mFabContinue.setOnClickListener(this);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        // The three card fragments come from the layout and may be null, and every later use
        // checks for that.
        mInformationFragment = (InfoCardFragment) getSupportFragmentManager().findFragmentById(R.id.information_fragment);
        mMapFragment = (MapCardFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        mDescriptionFragment = (TextViewCardFragment) getSupportFragmentManager().findFragmentById(R.id.description_fragment);

        //show low-end device warning
        if (SystemUtils.isLowRamDevice(this)) {
            mLowEndDeviceCard.setVisibility(View.VISIBLE);
        }

        // The continue button starts dimmed until showExperience or updateDownloadProgress decides
        // its real alpha.
        mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);

        mFabContinueAnimator.start();
    }

    /**
     * Reuses this screen for a different experience id and reloads at once; any later onResume
     * reloads again, and each load disposes the subscription before it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initStore();

        CrashlyticsManager.resetMeta();

        mExperienceId = intent.getStringExtra(EXTRA_EXPERIENCE);
        //show low-end device warning
        if (SystemUtils.isLowRamDevice(this)) {
            mLowEndDeviceCard.setVisibility(View.VISIBLE);
        }

        mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);
        mFabContinueAnimator.start();

        loadExperience(mExperienceId, true);
    }

    /**
     * Fetches the store from the application only once, so repeated calls from the lifecycle
     * methods and loadExperience are cheap.
     */
    private void initStore() {
        if (mExperienceStore == null) {
            mExperienceStore = ((JADEApplication) getApplicationContext()).getExperienceStore();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.getInstance().fetch();
        mLockedMode = AdminUtils.isLockTaskModeEnabled(this);

        // Clears the launch guard each time the screen comes back, for example after returning
        // from a track.
        mLaunched = false;

        // The same receiver is registered for both filters; the single unregister in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDataUpdatedIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadUpdatesReceiver, DownloadService.getDownloadProgressIntentFilter());

        initStore();

        // Reloading on every resume lets the screen pick up changes made while a track or scenario
        // screen was on top.
        loadExperience(mExperienceId, true);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadUpdatesReceiver);

        disposeExperienceRequestSubscription();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message posted to this handler.
        mHandler.removeCallbacksAndMessages(null);
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroy();
    }

    private void updateActionBar() {
        String title = this.mExperience != null ? this.mExperience.name : null;
        setActionBarTitle(title);
    }

    /**
     * A null or empty title hides the action bar; any other title is parsed as markdown into a
     * span and the bar is shown. Any exception is only logged.
     */
    private void setActionBarTitle(String title) {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                return;
            }

            if (title == null || title.isEmpty()) {
                actionBar.setTitle(null);
                actionBar.hide();
            } else {
                actionBar.setTitle(MarkdownUtils.parseMarkdownToSpan(title));
                actionBar.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling toolbar", e);
        }
    }


    private void disposeExperienceRequestSubscription() {
        if (mExperienceRequestSub != null) {
            mExperienceRequestSub.dispose();
            mExperienceRequestSub = null;
        }
    }

    /**
     * A null id does nothing. Otherwise the spinner is started, the previous subscription is
     * dropped and a new one is made on the io thread, delivering on the main thread. Every
     * emission goes to showExperience, and an error only stops the spinner and logs.
     */
    private void loadExperience(String experienceId, boolean async) {

        if (experienceId == null) {
            return;
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        initStore();

        disposeExperienceRequestSubscription();

        BarCode barCode = new BarCode("Experience", experienceId);

        // get gives the cached or freshly loaded value, then fetch always asks the source again;
        // distinct drops an emission equal to one already seen. For example, cached A followed by
        // fetched A gives one showExperience call, while A followed by a changed B gives two.
        Flowable<Experience> experienceFlow = mExperienceStore.get(barCode).concatWith(mExperienceStore.fetch(barCode)).distinct();
        experienceFlow = experienceFlow.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

        mExperienceRequestSub = experienceFlow.subscribe(experienceResponse -> {
            showExperience(experienceResponse);
        }, error -> {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            Log.e(TAG, "Error loading experience: " + error.getMessage(), error);
        });

        // An experience that already has a download entry is pinned again on each load.
        DownloadProgress downloadProgress = DataProvider.getDownloads().get(experienceId);
        if (downloadProgress != null) {
            DownloadService.pinExperience(this, experienceId);
        }

        // In synchronous mode the flow is subscribed a second time through toFuture and the caller
        // waits up to 10 seconds for its last item. A timeout or error is only logged, so callers
        // must check mExperience again afterwards.
        if (!async) {
            try {
                experienceFlow.toFuture().get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.e(TAG, "Error waiting for request", e);
            }
        }
    }

    @Override
    public void onRefresh() {
        loadExperience(mExperienceId, true);
    }

    /**
     * Stops the spinner, stores the experience and updates the title, and a null experience
     * returns right after the action bar is hidden. Otherwise it loads resources and theme, the
     * picture, the buttons and the cards, and ends with updateDownloadProgress.
     */
    private void showExperience(Experience experience) {

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        mExperience = experience;
        updateActionBar();

        if (mExperience == null) {
            return;
        }

        DataProvider.loadResources(mExperience);

        Theme.getInstance().init(this);
        if (mExperience.theme != null) {
            // Colours and assets from the experience theme are loaded only while the Theme
            // singleton reports them uninitialised, so values loaded earlier are kept.
            if (!Theme.getInstance().colorsInitialized) {
                Theme.getInstance().loadColors(mExperience.theme.colors);
            }
            if (!Theme.getInstance().resInitialized) {
                Theme.getInstance().loadRes(mExperience.theme.assets);
            }
        }

        applyTheme();

        //preset download progress
        mExperience.downloadProgress = DataProvider.getDownloads().get(mExperience._id);

        //load the experience picture when it changed
        if (mPictureResource == null || !mPictureResource.equals(mExperience.picture)) {
            mPictureResource = mExperience.picture;
            if (mPictureResource != null) {
                ResourceLoader.loadPictureResource(this, mPictureResource, mExperiencePictureView);
            }
        }

        // Both buttons appear only for an experience with at least one track or scenario; an empty
        // one shows neither.
        if ((mExperience.tracks != null && mExperience.tracks.size() > 0) || (mExperience.scenarios != null && mExperience.scenarios.size() > 0)) {
            mFabContinue.show();

            // In lock task mode a pinned download that is not cancelled hides the download button,
            // so the user cannot unpin it.
            if (mLockedMode && mExperience.downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(mExperience.downloadProgress.state)) {
                mFabDownload.hide();
            } else {
                mFabDownload.show();
            }

            // This alpha uses the waitForDownload flag alone; updateDownloadProgress at the end
            // refines it with the actual download state.
            if (mExperience.waitForDownload) {
                mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);
            } else {
                mFabContinue.setAlpha(DEFAULT_ALPHA);
            }
        } else {
            mFabContinue.hide();
            mFabDownload.hide();
        }

        if (mInformationFragment != null) {
            mInformationFragment.loadExperience(mExperience);
        }

        if (mMapFragment != null) {
            // The map card is shown only when there is a start location or at least one route, and
            // hidden otherwise.
            if (mExperience.startLocation != null || (mExperience.routes != null && mExperience.routes.size() > 0)) {
                mMapFragment.loadExperience(mExperience);
                try {
                    // commitAllowingStateLoss avoids an exception if state was already saved, and
                    // any other failure is only logged.
                    getSupportFragmentManager().beginTransaction().show(mMapFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing map fragment", e);
                }
            } else {
                try {
                    getSupportFragmentManager().beginTransaction().hide(mMapFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error hiding map fragment", e);
                }
            }
        }

        if (mDescriptionFragment != null) {
            // An empty or null description hides the card instead of showing blank text.
            if (Strings.isNullOrEmpty(mExperience.description)) {
                try {
                    getSupportFragmentManager().beginTransaction().hide(mDescriptionFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error hiding description fragment", e);
                }
            } else {
                mDescriptionFragment.setText(mExperience.description);
                mDescriptionFragment.applyTheme();
                try {
                    getSupportFragmentManager().beginTransaction().show(mDescriptionFragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error showing description fragment", e);
                }
            }
        }

        updateDownloadProgress();
    }

    @Override
    protected void applyTheme() {
        Theme theme = Theme.getInstance();
        theme.apply(this);
        theme.applyPrimary(mFabDownload);
        theme.apply(mFabContinue);
        if (mOverlay != null) {
            mOverlay.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
        }
    }

    @Override
    public void onClick(View v) {
        // The download button toggles: an existing progress entry means pinned, so it unpins,
        // otherwise it pins. The immediate UI refresh still uses the old progress; the new state
        // arrives through the receiver.
        if (v.getId() == R.id.fab_download) {

            if (this.mExperience != null) {
                if (this.mExperience.downloadProgress != null) {
                    DownloadService.unpinExperience(this, this.mExperience._id);
                } else {
                    DownloadService.pinExperience(this, this.mExperience._id);
                }
            }

            updateDownloadProgress();

        } else if (v.getId() == R.id.fab_continue) {

            // Any tap on continue stops its attention animation, even when the launch is then
            // refused.
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            if (mLaunched) {
                return;
            }
            // The guard is set and cleared inside this same call, so it only blocks re-entry while
            // this block runs.
            mLaunched = true;

            if (this.mExperience != null) {
                // Continuing always pins the experience first, so a download starts even when the
                // launch itself must wait.
                DownloadService.pinExperience(this, this.mExperience._id);

                updateDownloadProgress();

                // With waitForDownload set, any state other than DOWNLOADED, including no progress
                // at all, only shows a toast; for example a progress in CANCELLED state blocks the
                // launch.
                if (mExperience.waitForDownload && (mExperience.downloadProgress == null || !DownloadProgress.State.DOWNLOADED.equals(mExperience.downloadProgress.state))) {

                    Toast.makeText(this, R.string.experience_waiting_for_download_message, Toast.LENGTH_SHORT).show();

                } else {
                    launchExperience();
                }
            }
            mLaunched = false;
        }
    }

    /**
     * Falls back to a blocking load if nothing was emitted yet. Continuing the same experience
     * with progression enabled goes to the continue screen. Otherwise the terms screen comes first
     * when the experience has terms or lock task mode is on, and launchNewExperience runs directly
     * only when neither holds.
     */
    private void launchExperience() {

        if (mExperience == null) {
            loadExperience(mExperienceId, false);
        }
        if (mExperience == null) {
            return;
        }

        Experience currentExperience = DataProvider.getCurrentExperience();
        // No current experience, or one with a different id, counts as a change and starts a new
        // run.
        boolean experienceChanged = currentExperience == null || !currentExperience._id.equals(mExperience._id);

        if (!experienceChanged && mExperience.useProgression) {
            ExperienceContinueActivity.launch(this, mExperience._id);
        } else {
            if (mExperience.tos != null || AdminUtils.isLockTaskModeEnabled(this)) {
                loadTOS();
            } else {
                launchNewExperience(null);
            }
        }
    }

    /**
     * Starts a fresh run: it resets session, progression and location proxy, opens a session with
     * the accepted checkbox ids, and makes this experience current. It picks the current track,
     * queues the start actions and launches the track only when no pending action remains.
     */
    private void launchNewExperience(ArrayList<String> checkboxes) {
        if (mExperience == null) {
            loadExperience(mExperienceId, false);
        }
        if (mExperience == null) {
            return;
        }

        SessionProvider.resetSession();
        DataProvider.resetProgression();
        DataProvider.setLocationProxy(null);
        DataProvider.markShouldContinue(true);

        // Start time is stamped before initSession so the session is created with it.
        mExperience.startTime = System.currentTimeMillis();

        SessionProvider.initSession(this, mExperience, checkboxes);
        CrashlyticsManager.setSessionId(SessionProvider.getInstance().id);

        // Reporting is disabled after the session exists, so the reportSession call below runs on
        // a session that already has reporting off.
        if (!PrefUtils.isSessionReportingEnabled(this)) {
            SessionProvider.disableReport();
        }

        DataProvider.setCurrentExperience(mExperience);
        DataProvider.loadResources(mExperience);
        DataProvider.loadScenarios();

        CrashlyticsManager.setExperienceId(mExperience._id);
        CrashlyticsManager.setEnvironment(PrefUtils.getEnvironment(this));

        SessionProvider.reportSession();
        SessionProvider.reportBatteryLevel(this, true);

        //Setup tracks to ease querying
        if (mExperience.tracks != null && mExperience.tracks.size() > 0) {
            // The map keeps the list order keyed by track id; a repeated id keeps its first
            // position but takes the later track.
            LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
            for (Track track : mExperience.tracks) {
                tracks.put(track._id, track);
            }
            DataProvider.setTracks(tracks);

            String currentTrackID = DataProvider.getCurrentTrack();
            // A track id left from earlier progression wins, then the experience startTrack, then
            // the lowest order.
            if (Strings.isNullOrEmpty(currentTrackID)) {
                currentTrackID = mExperience != null ? mExperience.startTrack : null;
            }
            if (Strings.isNullOrEmpty(currentTrackID)) {
                // Sorts the experience's own list in place by ascending order, so tracks with
                // orders 3, 1 and 2 make the order-1 track current.
                Collections.sort(mExperience.tracks, (lhs, rhs) -> lhs.order - rhs.order);
                currentTrackID = mExperience.tracks.get(0)._id;
            }
            DataProvider.setCurrentTrack(currentTrackID);
        }

        // Pins the experience if it has no download entry yet, so its content is fetched for the
        // run.
        if (mExperience.downloadProgress == null) {
            DownloadService.pinExperience(this, mExperience._id);
        }

        if (mExperience.onStart != null) {
            LinkedList<Action> pendingActions = DataProvider.getPendingActions();
            if (pendingActions == null) {
                pendingActions = new LinkedList<>();
            }
            // Both onStart and onLoad are inserted at the front, so onLoad runs before onStart.
            // For example, pending [X] becomes [S, X] after onStart [S], then [L, S, X] after
            // onLoad [L].
            pendingActions.addAll(0, mExperience.onStart);
            DataProvider.setPendingActions(pendingActions);
        }

        Theme.getInstance().init(this);
        if (mExperience.theme != null) {
            if (!Theme.getInstance().colorsInitialized) {
                Theme.getInstance().loadColors(mExperience.theme.colors);
            }
            if (!Theme.getInstance().resInitialized) {
                Theme.getInstance().loadRes(mExperience.theme.assets);
            }
        }

        if (mExperience.onLoad != null) {
            LinkedList<Action> pendingActions = DataProvider.getPendingActions();
            if (pendingActions == null) {
                pendingActions = new LinkedList<>();
            }
            pendingActions.addAll(0, mExperience.onLoad);
            DataProvider.setPendingActions(pendingActions);
        }

        // A false result means a scenario was started, and the rest continues from
        // onActivityResult.
        boolean pendingActionsDone = handlePendingActions();
        if (pendingActionsDone) {
            launchCurrentTrack();
        }
    }

    /**
     * Brings the download button, overlay, continue alpha and info card in line with the current
     * download state. Without tracks or scenarios, both the overlay and the download button are
     * hidden.
     */
    private void updateDownloadProgress() {
        if (mExperience == null) {
            return;
        }

        if ((mExperience.tracks != null && mExperience.tracks.size() > 0) || (mExperience.scenarios != null && mExperience.scenarios.size() > 0)) {
            if (mLockedMode && mExperience.downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(mExperience.downloadProgress.state)) {
                mFabDownload.hide();
            } else {
                mFabDownload.show();
            }

            // No progress or a cancelled one shows the overlay and a download icon; any other
            // state hides the overlay and offers delete.
            if (mExperience.downloadProgress == null || DownloadProgress.State.CANCELLED.equals(mExperience.downloadProgress.state)) {
                mOverlay.setVisibility(View.VISIBLE);
                mFabDownload.setImageResource(R.drawable.ic_download);
            } else {
                mOverlay.setVisibility(View.GONE);
                mFabDownload.setImageResource(R.drawable.ic_delete);
            }
        } else {
            mOverlay.setVisibility(View.GONE);
            mFabDownload.hide();
        }


        // Dimmed only while the experience must wait and its state is not DOWNLOADED; for example,
        // a DOWNLOADING state stays dimmed.
        if (mExperience.waitForDownload && (mExperience.downloadProgress == null || !DownloadProgress.State.DOWNLOADED.equals(mExperience.downloadProgress.state))) {
            mFabContinue.setAlpha(WAITING_FOR_DOWNLOAD_ALPHA);
        } else {
            mFabContinue.setAlpha(DEFAULT_ALPHA);
        }

        if (mInformationFragment != null) {
            mInformationFragment.loadExperience(mExperience);
        }
    }

    /**
     * Only called after launchExperience has checked mExperience, which the picture argument
     * relies on. Without experience terms, as in the lock task path, it builds default terms from
     * a raw HTML resource with two unchecked checkboxes.
     */
    private void loadTOS() {
        TermsOfService tos = mExperience != null ? mExperience.tos : null;

        if (tos == null) {
            tos = new TermsOfService();
            tos.setText(getTermsOfServiceHTML());

            ArrayList<TosCheckbox> checkboxes = new ArrayList<>();
            checkboxes.add(new TosCheckbox("tos", getString(R.string.accept_tos_label), false));
            checkboxes.add(new TosCheckbox("personal_data_processing", getString(R.string.accept_personal_data_processing_label), false));
            tos.setCheckboxes(checkboxes);
        }

        startActivityForResult(ExperienceTOSActivity.getLaunchIntent(this, tos, mExperience.picture), REQ_TOS);
    }

    /**
     * Reads the raw resource line by line, adding a newline after each line. On an IO error it
     * returns whatever text was read up to that point.
     */
    private String getTermsOfServiceHTML() {
        InputStream inputStream = getResources().openRawResource(R.raw.terms_of_service);
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error loading text from raw", e);
        }

        return text.toString();
    }

    /**
     * Processes the shared action queue in order and removes each action it handles. load_scenario
     * stores the remaining queue, starts the scenario and returns false, and the rest resumes when
     * the scenario returns. Each branch removes its action, so finishing the loop always leaves an
     * empty queue and returns true.
     */
    private boolean handlePendingActions() {

        //this is where experience actions are managed
        LinkedList<Action> pendingActions = DataProvider.getPendingActions();
        if (pendingActions == null) {
            pendingActions = new LinkedList<>();
        }
        Iterator<Action> iterator = pendingActions.iterator();
        while (iterator.hasNext()) {
            Action action = iterator.next();
            if ("add_score".equals(action.type)) {
                //Track session and modify score here
                DataProvider.addToScore(action.score, action.score);
                // Score actions are consumed in the same pass as the actions that follow them.
                iterator.remove();
            } else if ("load_scenario".equals(action.type)) {
                iterator.remove();
                DataProvider.setPendingActions(pendingActions);
                launchScenario(action.scenario, action.module);
                return false;
            } else if ("load_module".equals(action.type)) {
                iterator.remove();
            } else if ("load_track".equals(action.type)) {
                // A load_track action only changes the current track id; the track itself is
                // opened later by launchCurrentTrack.
                DataProvider.setCurrentTrack(action.track);
                iterator.remove();
            } else {
                // Unknown types and load_module are dropped without effect.
                iterator.remove();
            }
        }
        DataProvider.setPendingActions(pendingActions);

        //if pending actions are completed, launch track
        return pendingActions.size() == 0;
    }

    private void launchScenario(String scenarioId) {
        launchScenario(scenarioId, null);
    }

    /**
     * A null or empty scenario id starts nothing.
     */
    private void launchScenario(String scenarioId, String module) {
        if (Strings.isNullOrEmpty(scenarioId)) {
            return;
        }
        startActivityForResult(ScenarioActivity.getLaunchIntent(this, scenarioId, module), REQ_SCENARIO);
    }

    /**
     * Uses the stored track id, or startTrack only when the stored id is null; if the result is
     * still empty, it uses the lowest-order track. An id with no matching track in DataProvider
     * opens nothing.
     */
    private void launchCurrentTrack() {
        String currentTrackID = DataProvider.getCurrentTrack();
        if (currentTrackID == null) {
            currentTrackID = mExperience != null ? mExperience.startTrack : null;
        }

        Track currentTrack = null;

        if (!Strings.isNullOrEmpty(currentTrackID)) {
            currentTrack = DataProvider.getTrack(currentTrackID);
        } else if (mExperience != null && mExperience.tracks != null && mExperience.tracks.size() > 0) {
            Collections.sort(mExperience.tracks, (lhs, rhs) -> lhs.order - rhs.order);
            currentTrack = mExperience.tracks.get(0);
        }

        if (currentTrack != null) {
            loadTrack(currentTrack);
        }
    }

    /**
     * Records the track as current and reports the load before opening the track screen. "normal"
     * and "qrcode_visit" share one activity, and an unknown type opens nothing.
     */
    private void loadTrack(Track track) {

        DataProvider.setCurrentTrack(track._id);

        SessionProvider.reportTrackLoadedEvent(track);

        if ("normal".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("qrcode_visit".equals(track.type)) {
            NormalTrackActivity.launch(this);
        } else if ("adventure".equals(track.type)) {
            AdventureTrackActivity.launch(this);
        } else if ("fitness".equals(track.type)) {
            FitnessTrackActivity.launch(this);
        } else if ("horde".equals(track.type)) {
            HordeTrackActivity.launch(this);
        } else if ("chase".equals(track.type)) {
            ChaseTrackActivity.launch(this);
        } else if ("photo_hunt".equals(track.type)) {
            PhotoHuntTrackActivity.launch(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from a scenario, whatever its result code, resumes the pending actions and
        // may then open the current track.
        if (requestCode == REQ_SCENARIO) {
            boolean pendingActionsDone = handlePendingActions();
            if (pendingActionsDone) {
                launchCurrentTrack();
            }
        } else if (requestCode == REQ_TOS && resultCode == Activity.RESULT_OK) {
            // Only an accepted terms screen starts the run, passing the ids stored under the
            // "checkboxes" extra.
            launchNewExperience(data != null ? data.getStringArrayListExtra("checkboxes") : null);
        }
    }
}
