/*
 * Offers to resume or restart the experience that DataProvider holds as current. onCreate sends
 * the user back to the experiences list when there is no current experience. Each onResume enables
 * Continue unless the session has ended, then loads the experience from the Store, first the
 * stored copy and then a fresh fetch. Continue restores the session and theme, runs the pending
 * actions and then launches the current track. Restart asks for confirmation and may pass through
 * the terms screen before resetting progression. A "load_scenario" action pauses the
 * pending-action run until ScenarioActivity returns.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.android.schedulers.AndroidSchedulers;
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

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.TermsOfService;
import net.melvirix.android.jade.models.TosCheckbox;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.experience.InfoCardFragment;
import net.melvirix.android.jade.util.AdminUtils;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.SystemUtils;

/**
 * Display a dialog suggesting to either continue or restart an experience.
 */
public class ExperienceContinueActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = ExperienceContinueActivity.class.getSimpleName();

	/**
	 * Intent extra that carries the experience id; onCreate reads it into mExperienceId.
	 */
	private static final String EXTRA_EXPERIENCE = "experience";
	/**
	 * Request code for the terms screen; a new experience starts only when that screen returns
	 * RESULT_OK.
	 */
	private static final int REQ_TOS = 1111;
	/**
	 * Request code for ScenarioActivity; when it returns, the pending-action queue is run again.
	 */
	private static final int REQ_SCENARIO = 2222;

	private Handler mHandler;

	private Toolbar mToolbar;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ImageView mExperiencePictureView;
	private TextView mScore;

	/**
	 * Obtained from the application on first use in initStore and reused on later resumes.
	 */
	private Store<Experience, BarCode> mExperienceStore;

	private Button mBtnContinue;
	private ClickMeAnimator mBtnContinueAnimator;
	private Button mBtnRestart;
	private InfoCardFragment mInformationFragment;
	private View mLowEndDeviceCard;
	private View mRestartConfirmation;

	/**
	 * Set when Continue or the restart confirmation is handled, so repeated taps cannot start a
	 * second launch; onResume clears it, so returning to this screen, for example after declining
	 * the terms, allows another attempt.
	 */
	private boolean mLaunched = false;

	/**
	 * Starts as DataProvider's current experience and is replaced by each Store emission in
	 * showExperience; continueExperience re-reads it from DataProvider.
	 */
	private Experience mExperience;
	/**
	 * Id from the launch intent; showExperience ignores any emission whose _id differs from it.
	 */
	private String mExperienceId;
	/**
	 * Picture last handed to the loader, kept so the image is reloaded only when the picture
	 * changes.
	 */
	private Resource mPictureResource;

	/**
	 * Builds an explicit intent for this screen with the experience id stored under
	 * EXTRA_EXPERIENCE.
	 */
	public static Intent getLaunchIntent(Context context, String experienceId) {
		Intent intent = new Intent(context, ExperienceContinueActivity.class);
		intent.putExtra(EXTRA_EXPERIENCE, experienceId);
		return intent;
	}

	public static void launch(Activity activity, String experienceId) {
		activity.startActivity(getLaunchIntent(activity, experienceId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experience_continue);

		mHandler = new Handler();

		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// mExperience is still null here, so the title is cleared and the bar hidden until
		// showExperience provides a name.
		updateActionBar();

		Theme.getInstance().init(this);

		mExperienceId = getIntent().getStringExtra(EXTRA_EXPERIENCE);
		// Without a current experience the screen cannot work; it opens the experiences list and
		// finishes before any view lookup.
		mExperience = DataProvider.getCurrentExperience();
		if (mExperience == null) {
			ExperiencesActivity.launch(this, false);
			finish();
			return;
		}

		mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeColors(Theme.getInstance().colorAccentDark, Theme.getInstance().colorPrimary);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mExperiencePictureView = findViewById(R.id.experience_picture);
		mLowEndDeviceCard = findViewById(R.id.low_end_device_card);
		mScore = findViewById(R.id.score);
		mBtnContinue = findViewById(R.id.btn_continue);
		mBtnRestart = findViewById(R.id.btn_restart);
		mRestartConfirmation = findViewById(R.id.restart_confirmation);
		mBtnContinueAnimator = new ClickMeAnimator(mBtnContinue);
		// Continue stays disabled until onResume checks the session state.
		mBtnContinue.setEnabled(false);
		mInformationFragment = (InfoCardFragment) getSupportFragmentManager().findFragmentById(R.id.information_fragment);


		if (SystemUtils.isLowRamDevice(this)) {
			mLowEndDeviceCard.setVisibility(View.VISIBLE);
		}

		mBtnContinue.setOnClickListener(this);
		mBtnRestart.setOnClickListener(this);
		// Tapping the confirmation overlay itself dismisses it, just like the cancel button.
		mRestartConfirmation.setOnClickListener(this);

		findViewById(R.id.fab_confirm).setOnClickListener(this);
		findViewById(R.id.fab_cancel).setOnClickListener(this);
	}

	private void initStore() {
		if (mExperienceStore == null) {
			mExperienceStore = ((JADEApplication) getApplicationContext()).getExperienceStore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Config is fetched again on every resume.
		Config.getInstance().fetch();
		mLaunched = false;
		// Continue is enabled and animated only while the session has not ended.
		if (SessionProvider.isSessionEnded()) {
			mBtnContinue.setEnabled(false);
			mBtnContinueAnimator.stop();
		} else {
			mBtnContinue.setEnabled(true);
			mBtnContinueAnimator.start();
		}
		initStore();
		// The experience is reloaded on every resume, so the screen refreshes after returning from
		// other activities.
		loadExperience(mExperienceId);
	}

	@Override
	protected void onDestroy() {
		// Drops anything queued on the handler before the activity goes away.
		mHandler.removeCallbacksAndMessages(null);
		if (mBtnContinueAnimator != null) {
			mBtnContinueAnimator.release();
		}
		super.onDestroy();
	}

	private void updateActionBar() {
		setActionBarTitle(mExperience != null ? mExperience.name : null);
	}

	/**
	 * A non-empty title is parsed from Markdown into spans and shows the bar; a null or empty
	 * title clears it and hides the bar. Any exception is logged, not thrown.
	 */
	private void setActionBarTitle(String title) {
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar == null) {
				return;
			}
			if (title != null && !title.isEmpty()) {

				actionBar.setTitle(MarkdownUtils.parseMarkdownToSpan(title));

				actionBar.show();
			} else {
				actionBar.setTitle(null);
				actionBar.hide();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error handling toolbar", e);
		}
	}

	private void loadExperience(String experienceId) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		// Store key made from the fixed type "Experience" and the experience id.
		BarCode barCode = new BarCode("Experience", experienceId);
		// get emits the stored copy, then fetch emits a network copy; distinct drops an emission
		// equal to one already seen, so showExperience runs once or twice. Work runs on the io
		// scheduler and results arrive on the main thread. On error the spinner stops and the
		// error is logged, with no retry.
		mExperienceStore.get(barCode).concatWith(mExperienceStore.fetch(barCode)).distinct().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showExperience, e -> {
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			Log.e(TAG, "Error loading experience: " + e.getMessage(), e);
		});

		// The experience is pinned only when DataProvider already has a download entry for this
		// id.
		DownloadProgress status = DataProvider.getDownloads().get(experienceId);
		if (status != null) {
			DownloadService.pinExperience(this, experienceId);
		}
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh repeats the same load used by onResume.
		loadExperience(mExperienceId);
	}

	private void showExperience(Experience experience) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		Experience currentExperience = DataProvider.getCurrentExperience();
		// A null emission falls back to DataProvider's current experience.
		mExperience = experience != null ? experience : currentExperience;
		updateActionBar();
		// Missing experiences, or emissions for another id, stop here after the title update,
		// leaving the theme and views unchanged.
		if (mExperience == null || !mExperience._id.equals(mExperienceId)) {
			return;
		}
		DataProvider.loadResources(mExperience);
		Theme.getInstance().init(this);
		// Theme.init runs first; colours and assets from the experience are then loaded only when
		// the Theme singleton reports them as not yet initialized.
		if (mExperience.theme != null) {
			if (!Theme.getInstance().colorsInitialized) {
				Theme.getInstance().loadColors(mExperience.theme.colors);
			}

			if (!Theme.getInstance().resInitialized) {
				Theme.getInstance().loadRes(mExperience.theme.assets);
			}
		}
		applyTheme();
		// The image is reloaded only when the picture differs from the last one loaded, so an
		// identical second emission does not reload it.
		if (mPictureResource == null || !mPictureResource.equals(mExperience.picture)) {
			mPictureResource = mExperience.picture;
			if (mPictureResource != null) {
				ResourceLoader.loadPictureResource(this, mPictureResource, mExperiencePictureView);
			}
		}
		if (mInformationFragment != null) {
			mInformationFragment.loadExperience(mExperience);
		}
		mScore.setText(getString(R.string.experience_progression_score_template, DataProvider.getScore()));
	}

	@Override
	protected void applyTheme() {
		Theme theme = Theme.getInstance();
		theme.apply(this);
		theme.apply((CardView) findViewById(R.id.card));
		theme.apply((CardView) findViewById(R.id.confirmation_card));
		theme.applyForCardviewText(mScore);
		theme.applyForCardviewText(findViewById(R.id.progression_message));
		theme.applyForCardviewText(findViewById(R.id.confirmation_message));
		theme.applyOnBackground(mBtnContinue);
		if (mBtnRestart != null) {
			// The restart button is tinted with the theme's error colour, multiplied onto its
			// background.
			ViewCompat.setBackgroundTintList(mBtnRestart, ColorStateList.valueOf(Theme.getInstance().colorError));
			ViewCompat.setBackgroundTintMode(mBtnRestart, PorterDuff.Mode.MULTIPLY);
		}
		theme.applyColor((FloatingActionButton) findViewById(R.id.fab_cancel), theme.colorError);
		theme.applyColor((FloatingActionButton) findViewById(R.id.fab_confirm), theme.colorConfirm);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_continue) {
			// The animator is released on every Continue tap, even when a launch has already been
			// sent.
			if (mBtnContinueAnimator != null) {
				mBtnContinueAnimator.release();
			}
			if (mLaunched) {
				return; //We already sent Continue intent
			}
			mLaunched = true;
			continueExperience();
		} else if (view.getId() == R.id.btn_restart) {
			showConfirmation();
		} else if (view.getId() == R.id.fab_confirm) {
			if (mLaunched) {
				return; //We already sent Restart intent
			}
			mLaunched = true;
			// The terms screen is shown when the experience has its own terms or lock task mode is
			// on; otherwise the new experience starts at once with no terms answers.
			if (mExperience.tos != null || AdminUtils.isLockTaskModeEnabled(this)) {
				loadTOS();
			} else {
				launchNewExperience(null);
			}
		} else if (view.getId() == R.id.fab_cancel) {
			dismissConfirmation();
		} else if (view.getId() == R.id.restart_confirmation) {
			dismissConfirmation();
		}
	}

	/**
	 * Without terms from the experience, default terms are built from the raw HTML resource with
	 * two unchecked checkboxes, "tos" and "personal_data_processing". The answers come back in
	 * onActivityResult under REQ_TOS.
	 */
	private void loadTOS() {
		TermsOfService tos = mExperience != null ?mExperience.tos : null;
		if (tos == null) {
			tos = new TermsOfService();
			tos.setText(getTermsOfServiceHTML());
			ArrayList<TosCheckbox> checkboxes = new ArrayList<>();
			TosCheckbox tosCheckbox = new TosCheckbox("tos", getString(R.string.accept_tos_label), false);
			checkboxes.add(tosCheckbox);
			tosCheckbox = new TosCheckbox("personal_data_processing", getString(R.string.accept_personal_data_processing_label), false);
			checkboxes.add(tosCheckbox);
			tos.setCheckboxes(checkboxes);
		}

		Intent intent = ExperienceTOSActivity.getLaunchIntent(this, tos, mExperience.picture);
		startActivityForResult(intent, REQ_TOS);
	}

	/**
	 * Reads the raw terms resource line by line and adds "\n" after each line, so non-empty text
	 * always ends with a newline. On IOException the error is logged and the text read so far is
	 * returned.
	 */
	private String getTermsOfServiceHTML() {
		InputStream inputStream = getResources().openRawResource(R.raw.terms_of_service);
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				text.append(line);
				text.append("\n");
			}
			inputStream.close();
		} catch (IOException e) {
			Log.e(TAG, "Error loading text from raw", e);
		}
		return text.toString();
	}

	/**
	 * Resumes the saved progression: it marks it to continue, clears the location proxy and
	 * reloads the session. Session reporting is disabled when the preference is off, and the crash
	 * reporter is tagged with the session, experience and environment.
	 */
	private void continueExperience() {
		DataProvider.markShouldContinue(true);
		DataProvider.setLocationProxy(null);

		// The experience comes from DataProvider again, not from the Store copy shown on screen.
		mExperience = DataProvider.getCurrentExperience();

		DataProvider.loadResources(mExperience);

		SessionProvider.loadSession();
		if (!PrefUtils.isSessionReportingEnabled(this)) {
			SessionProvider.disableReport();
		}
		SessionProvider.updateTestMode(this);
		if (SessionProvider.getInstance() != null) {
			CrashlyticsManager.setSessionId(SessionProvider.getInstance().id);
		}

		CrashlyticsManager.setExperienceId(mExperience._id);
		CrashlyticsManager.setEnvironment(PrefUtils.getEnvironment(this));
		SessionProvider.reportBatteryLevel(this, true);

		Theme.getInstance().init(this);
		if (mExperience.theme != null) {
			if (!Theme.getInstance().colorsInitialized) {
				Theme.getInstance().loadColors(mExperience.theme.colors);
			}

			if (!Theme.getInstance().resInitialized) {
				Theme.getInstance().loadRes(mExperience.theme.assets);
			}
		}

		// onLoad actions go to the front of the queue, ahead of any left from an earlier run:
		// queue [X] with onLoad [A, B] becomes [A, B, X].
		if (mExperience.onLoad != null) {
			LinkedList<Action> currentActions = DataProvider.getPendingActions();
			if (currentActions == null) {
				currentActions = new LinkedList<>();
			}
			currentActions.addAll(0, mExperience.onLoad);
			DataProvider.setPendingActions(currentActions);
		}
		// The track starts only when every pending action has been handled without opening a
		// scenario.
		if (handlePendingActions()) {
			launchCurrentTrack();
		}
	}

	/**
	 * The session and progression are reset before initSession receives the new start time and the
	 * terms answers, so the new session does not carry the old progression.
	 */
	private void launchNewExperience(ArrayList<String> tosResponse) {
		SessionProvider.resetSession();

		DataProvider.resetProgression();
		DataProvider.markShouldContinue(true);
		DataProvider.setLocationProxy(null);
		mExperience.startTime = System.currentTimeMillis();
		SessionProvider.initSession(this, mExperience, tosResponse);
		CrashlyticsManager.setSessionId(SessionProvider.getInstance().id);

		if (!PrefUtils.isSessionReportingEnabled(this)) {
			SessionProvider.disableReport();
		}

		DataProvider.setCurrentExperience(mExperience);
		CrashlyticsManager.setExperienceId(mExperience._id);
		CrashlyticsManager.setEnvironment(PrefUtils.getEnvironment(this));
		SessionProvider.reportSession();
		SessionProvider.reportBatteryLevel(this, true);

		DataProvider.loadResources(mExperience);
		DataProvider.loadScenarios();
		if (mExperience.tracks != null && mExperience.tracks.size() > 0) {
			// Tracks are keyed by _id in the experience's list order.
			LinkedHashMap<String, net.melvirix.android.jade.models.tracks.Track> tracks = new LinkedHashMap<>();
			for (net.melvirix.android.jade.models.tracks.Track track : mExperience.tracks) {
				tracks.put(track._id, track);
			}

			DataProvider.setTracks(tracks);
			// The start track is DataProvider's current track if one is set; otherwise the
			// experience's startTrack; otherwise the track with the lowest order. Sorting reorders
			// the experience's own list.
			String currentTrackId = DataProvider.getCurrentTrack();
			if (Strings.isNullOrEmpty(currentTrackId)) {
				currentTrackId = mExperience != null ? mExperience.startTrack : null;
			}
			if (Strings.isNullOrEmpty(currentTrackId)) {
				Collections.sort(mExperience.tracks, (track1, t1) -> track1.order - t1.order);
				currentTrackId = mExperience.tracks.get(0)._id;
			}
			DataProvider.setCurrentTrack(currentTrackId);
		}

		// The experience is pinned for download only when it has no recorded download progress.
		if (mExperience.downloadProgress == null) {
			DownloadService.pinExperience(this, mExperience._id);
		}

		if (mExperience.onStart != null) {
			LinkedList<Action> currentActions = DataProvider.getPendingActions();
			if (currentActions == null) {
				currentActions = new LinkedList<>();
			}
			// onStart is pushed to the front first and onLoad is pushed in front of it afterwards,
			// so onLoad runs before onStart: onStart [S] and onLoad [L] give [L, S].
			currentActions.addAll(0, mExperience.onStart);
			DataProvider.setPendingActions(currentActions);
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
			LinkedList<Action> currentActions = DataProvider.getPendingActions();
			if (currentActions == null) {
				currentActions = new LinkedList<>();
			}
			currentActions.addAll(0, mExperience.onLoad);
			DataProvider.setPendingActions(currentActions);
		}

		if (handlePendingActions()) {
			launchCurrentTrack();
		}
	}

	/**
	 * Walks the pending queue from the front and removes each action it handles. "add_score" adds
	 * action.score, "load_track" sets the current track, and "load_module" and unknown types are
	 * only removed. Reaching the end always leaves the queue empty, and true is returned.
	 */
	private boolean handlePendingActions() {
		LinkedList<Action> currentActions = DataProvider.getPendingActions();
		if (currentActions == null) {
			currentActions = new LinkedList<>();
		}

		Iterator<Action> actionIterator = currentActions.iterator();

		Action action;
		while (actionIterator.hasNext()) {
			action = actionIterator.next();
			if ("add_score".equals(action.type)) {
				DataProvider.addToScore(action.score, action.score);
				actionIterator.remove();
			} else if ("load_scenario".equals(action.type)) {
				// The rest of the queue is saved before the scenario opens, and false stops the
				// caller from launching a track; onActivityResult resumes the queue when the
				// scenario returns.
				actionIterator.remove();
				DataProvider.setPendingActions(currentActions);
				launchScenario(action.scenario, action.module);
				return false;
			} else if ("load_module".equals(action.type)) {
				actionIterator.remove();
			} else if ("load_track".equals(action.type)) {
				DataProvider.setCurrentTrack(action.track);
				actionIterator.remove();
			} else {
				actionIterator.remove();
			}
		}

		DataProvider.setPendingActions(currentActions);
		return currentActions.size() == 0;
	}

	private void launchScenario(String scenarioId) {
		launchScenario(scenarioId, null);
	}
	/**
	 * A null or empty scenario id launches nothing; otherwise ScenarioActivity opens with the
	 * optional callback module, and its result arrives under REQ_SCENARIO.
	 */
	private void launchScenario(String scenarioId, String callbackModuleId) {
		if (Strings.isNullOrEmpty(scenarioId)) {
			return;
		}
		Intent intent = ScenarioActivity.getLaunchIntent(this, scenarioId, callbackModuleId);
		startActivityForResult(intent, REQ_SCENARIO);
	}

	/**
	 * Uses DataProvider's current track id, or startTrack when that id is null. An empty id skips
	 * the lookup and takes the lowest-order track instead. If no track is found, nothing is
	 * launched.
	 */
	private void launchCurrentTrack() {
		String currentTrackId = DataProvider.getCurrentTrack();
		if (currentTrackId == null) {
			currentTrackId = mExperience.startTrack;
		}

		net.melvirix.android.jade.models.tracks.Track currentTrack = null;
		if (!Strings.isNullOrEmpty(currentTrackId)) {
			currentTrack = DataProvider.getTrack(currentTrackId);
		} else if (mExperience != null && mExperience.tracks != null && mExperience.tracks.size() > 0) {
			Collections.sort(mExperience.tracks, (track1, t1) -> track1.order - t1.order);
			currentTrack = mExperience.tracks.get(0);
		}

		if (currentTrack != null) {
			launchTrack(currentTrack);
		}
	}

	/**
	 * Records the track as current and reports the load before choosing a screen by type. "normal"
	 * and "qrcode_visit" both open NormalTrackActivity, and any other type opens nothing.
	 */
	private void launchTrack(net.melvirix.android.jade.models.tracks.Track track) {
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

	private void showConfirmation() {
		mRestartConfirmation.setVisibility(View.VISIBLE);
	}

	private void dismissConfirmation() {
		mRestartConfirmation.setVisibility(View.GONE);
	}

	/**
	 * A returning scenario resumes the pending actions whatever its result code. The terms screen
	 * starts a new experience only on RESULT_OK, passing its "checkboxes" list, which may be null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_SCENARIO) {
			if (handlePendingActions()) {
				launchCurrentTrack();
			}
		} else if (requestCode == REQ_TOS) {
			if (resultCode == RESULT_OK) {
				launchNewExperience(data != null ? data.getStringArrayListExtra("checkboxes") : null);
			}
		}
	}
}
