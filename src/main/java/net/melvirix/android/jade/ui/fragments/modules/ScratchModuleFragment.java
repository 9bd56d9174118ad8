/*
 * Runs a scratch-card module. The player scratches the scratch view until its reported total
 * progress reaches the module's objective, sometimes against a countdown. onCreate fixes the start
 * time, keeping a saved one when the fragment is recreated. onViewCreated loads the images,
 * registers this fragment as the scratch listener and, when there is a time limit, starts a 25 ms
 * polling runnable on the shared handler. Both reaching the objective and the timer running out
 * call validate. It scores once, reports the score, shows it and schedules the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ScratchModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.ScratchImageView;
import net.melvirix.android.jade.util.MarkdownUtils;

public class ScratchModuleFragment extends ModuleFragment<ScratchModule> implements ScratchImageView.ScratchListener {

	private static final String TAG = ScratchModuleFragment.class.getSimpleName();

	private final static String STATE_START_TIME = "start_time";
	/**
	 * Bounds in milliseconds for the gap between tick sounds. The polling loop eases the gap from
	 * BEEP_INTERVAL_MAX toward BEEP_INTERVAL_MIN as elapsed time grows.
	 */
	private final static int BEEP_INTERVAL_MIN = 200;
	private final static int BEEP_INTERVAL_MAX = 2000;

	/**
	 * Milliseconds between showing the score and loading the next module.
	 */
	private final static int TRANSITION_DELAY = 1750;

	private ImageView mBackground;
	private ScratchImageView mScratch;
	private CardView instructionCard;
	private TextView tvInstruction;
	private CountingTimerView mTimerText;
	private CircleTimerView mTimerCircle;
	private ViewGroup mExtraUI;
	
	/**
	 * Epoch milliseconds when the countdown began, where 0 means unset. It is saved under
	 * STATE_START_TIME so the countdown survives recreation.
	 */
	private long mStartTime = 0;
	/**
	 * Time of the last tick sound. Because it starts at 0, the first poll ticks at once.
	 */
	private long mLastBeep = 0;

	private long mBeepInterval = 2000;
	private Easing mBeepEasing = new Linear();
	/**
	 * Set by the first validate call, so scoring and reporting happen once. Later calls go
	 * straight to the next module.
	 */
	private boolean mValidated;

	/**
	 * Polling loop that reposts itself every 25 ms while the handler exists. It stops when
	 * validate clears the handler queue, or when time is up and it returns without reposting.
	 */
	private Runnable mUpdateTime = new Runnable() {

		@Override
		public void run() {
			if (mStartTime > 0 && module != null && module.timeLimit > 0) {
				long currentTime = System.currentTimeMillis(); 
				long timePassed = currentTime - mStartTime;
				long timeLeft = module.timeLimit * 1000 - timePassed;
				
				// Passes elapsed time, start value BEEP_INTERVAL_MAX, change BEEP_INTERVAL_MIN -
				// BEEP_INTERVAL_MAX (that is, -1800) and the full limit in milliseconds. The tick
				// gap therefore moves across the 2000 to 200 ms range over the limit.
				mBeepInterval = (long) mBeepEasing.easeIn(timePassed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

				// The second setTime flag is false while more than 10 seconds remain and true
				// inside the last 10 seconds.
				if (timeLeft > 10000) {
					if (mTimerText != null) {
						mTimerText.setTime(timeLeft, false, true);
					}
				} else if (timeLeft <= 0) {
					// Time is up: the timer shows zero and the buzzer plays. The return skips the
					// repost, so validate is reached once from here.
					if (mTimerText != null) {
						mTimerText.setTime(0, false, true);
					}
					playSound(R.raw.buzzer);
					validate();
					
					return;
				} else {
					if (mTimerText != null) {
						mTimerText.setTime(timeLeft, true, true);
					}
				}
				
				// Ticks on the first poll, or once the current interval has passed since the last
				// tick.
				if (mLastBeep == 0 || mLastBeep + mBeepInterval <= currentTime) {
					mLastBeep = currentTime;
					playSound(R.raw.timer_tick);
				}
			}

			if (handler != null) {
				handler.postDelayed(this, 25);
			}
		}
	};

	/**
	 * Packs the scenario and module ids into the fragment arguments under the keys "scenario" and
	 * "module".
	 */
	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		ModuleFragment fragment = new ScratchModuleFragment();
		Bundle extras = new Bundle();
		extras.putString("scenario", scenarioId);
		extras.putString("module", moduleId);
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restoring the saved start lets the countdown continue after recreation instead of
		// restarting.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
			mStartTime = savedInstanceState.getLong(STATE_START_TIME);
		}
		
		// A fresh fragment starts its clock at creation, before its view exists.
		if (mStartTime == 0) {
			mStartTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mStartTime != 0) {
			outState.putLong(STATE_START_TIME, mStartTime);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scratch_module, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Reads the saved start time again. The value matches the one onCreate restored from the
		// same bundle.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
			mStartTime = savedInstanceState.getLong(STATE_START_TIME);
		}

		mBackground = (ImageView) view.findViewById(R.id.background);
		mScratch = (ScratchImageView) view.findViewById(R.id.scratch);
		instructionCard = (CardView) view.findViewById(R.id.instruction_card);
		tvInstruction = (TextView) view.findViewById(R.id.instruction);
		mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
		mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
		mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);

		// Without a module, the views are looked up but nothing is loaded or started.
		if (module == null) {
			return;
		}

		playMusic();

		// The theme's primary colour fills the scratch view until a foreground bitmap arrives, and
		// stays if there is no foreground.
		mScratch.setImageDrawable(new ColorDrawable(Theme.getInstance().colorPrimary));

		// The background stays hidden while the foreground loads. The callback shows it again
		// whether or not a bitmap arrived.
		if (!Strings.isNullOrEmpty(module.foreground)) {
			mBackground.setVisibility(View.GONE);
			Resource resource = DataProvider.getResource(module.foreground);
			String filename = ResourceLoader.getBestAvailableResource(getActivity(), resource);
			ResourceLoader.loadBitmap(getActivity(), filename).setCallback(new FutureCallback<Bitmap>() {

				@Override
				public void onCompleted(Exception e, Bitmap result) {
					if (result != null) {
						mScratch.setImageBitmap(result);
					}
					mBackground.setVisibility(View.VISIBLE);
				}
			});
		}

		mBackground.setImageBitmap(null);

		if (!Strings.isNullOrEmpty(module.background)) {
			Resource resource = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), resource, mBackground);
		}

		// Objective and listener are set together so onScratchProgress can compare against
		// module.objective.
		mScratch.setScratchObjective(module.objective);
		mScratch.setScratchListener(this);

		MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);

		// The limit is in seconds, so it is multiplied by 1000. Setting the passed time from
		// mStartTime lets a restored fragment's circle resume partway instead of starting full.
		if (module.timeLimit > 0) {
			mTimerCircle.setTimerMode(true);
			mTimerCircle.setIntervalTime(module.timeLimit * 1000);
			mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

			mTimerText.setTime(module.timeLimit * 1000, false, true);
			mTimerCircle.startIntervalAnimation();
			mTimerText.elapsedTimeStr(true, true);
			mTimerText.showTime(true);
			view.findViewById(R.id.timer).setVisibility(View.VISIBLE);
			mExtraUI.setVisibility(View.VISIBLE);

			if (handler != null) {
				handler.postDelayed(mUpdateTime, 0);
			}
		}

		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();

		Theme theme = Theme.getInstance();

		theme.apply(instructionCard);
		theme.applyForCardviewText(tvInstruction);
		theme.apply(mTimerText);
		theme.apply(mTimerCircle);
	}

	@Override
	public void onScratchProgress(ScratchImageView imageView, float progress,
								  float totalProgress) {
		// This can fire on every progress event after the objective is met. Repeat calls are
		// handled by the mValidated check in validate.
		if (totalProgress >= module.objective) {
			validate();
		}
	}

	private void validate() {
		// Clears all pending handler work, including the polling loop and any scheduled
		// transition, before anything else.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		mTimerCircle.stopIntervalAnimation();

		if (mValidated) {
			loadNextModule();
			return;
		}

		mValidated = true;
		module.score = 0;
		module.maxScore = module.points;

		// The ratio is capped at 1 by dividing by max(progress, objective). For example, objective
		// 0.8, progress 0.4 and 10 points give 0.5 and a score of 5. Progress 0.9 gives 1.0 and
		// 10. If both are 0, the result is NaN, which casts to 0.
		float currentProgress = mScratch.getScratchProgess();
		float scratchRatio = currentProgress
				/ Math.max(currentProgress, module.objective);
		module.score = (int) (scratchRatio * module.points);
		// Clamps the score into 0 to maxScore.
		module.score = Math.min(Math.max(module.score, 0), module.maxScore);

		SessionProvider.reportModuleScoreEvent(module);

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		showScore(module.score, module.maxScore);
		if (handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadNextModule();
				}
			}, TRANSITION_DELAY);
		}
	}

	@Override
	public boolean canGoBack() {
		// With a time limit, going back is refused.
		if (module != null && module.timeLimit > 0) {
			return false;
		} else {
			return super.canGoBack();
		}
	}

}
