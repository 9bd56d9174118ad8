/*
 * Runs a shake contest in which each player in turn shakes the device against a countdown, and
 * accelerometer movement is added up into that player's score. A turn goes from prepareTurn, which
 * shows the start button, to onClick and launchStartTimer, which run a three-second countdown,
 * then to startTurn, which starts music, the turn timer and the shake listener, and on to endTurn.
 * endTurn stores and rates the score, then calls prepareTurn again after a pause. The two polling
 * runnables and the turn methods share mEndTime, mCurrentPlayerIndex, mCurrentScore and mScores,
 * and they are driven by posts to the handler. Once every player has played, multiplayer games
 * average the scores and open a score screen, while solo games score the first result and move on
 * to the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ShakeContestModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.VibrationUtil;

public class ShakeContestModuleFragment extends ModuleFragment<ShakeContestModule> implements View.OnClickListener {
	
	private static final String TAG = ShakeContestModuleFragment.class.getSimpleName();
	/**
	 * The same key is used in the fragment arguments and in the saved state, so the player count
	 * survives when the fragment is recreated.
	 */
	private static final String STATE_PLAYERS = "players";
	
	/**
	 * Defaults to a single player.
	 */
	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		return newInstance(scenarioId, moduleId, 1);
	}

	public static ModuleFragment newInstance(String scenarioId, String moduleId, int players) {
		ShakeContestModuleFragment fragment = new ShakeContestModuleFragment();

		Bundle arguments = new Bundle();
		arguments.putString("scenario", scenarioId);
		arguments.putString("module", moduleId);
		arguments.putInt(STATE_PLAYERS, players);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Created in onViewCreated only when a module is present; activated for the length of each
	 * turn and deactivated otherwise.
	 */
	private ShakeListener mShakeListener;

	/**
	 * Holds the pending music download so cancelPendingRequests can abort it.
	 */
	private Future mSoundRequest;
    private AudioPlayer mAudioPlayer;

	/**
	 * Holds one slot per player and is sized in onCreate from mPlayers; endTurn writes the slot at
	 * mCurrentPlayerIndex.
	 */
	private int[] mScores;
	
	/**
	 * Set when the first countdown launches; canGoBack reads it.
	 */
	private boolean mGameStarted = false;
	
	private ImageView mBackground;
	private FloatingActionButton mStartButton;
	
	private TextView tvInstruction;
	private TextView tvScore;
	
	private View mTimerView;
	private CountingTimerView mTimerText;
	private CircleTimerView mTimerCircle;
	
	private ClickMeAnimator mFabStartAnimator;
	
	/**
	 * Timing values in milliseconds: the pause between turns, the pre-turn countdown, and the
	 * delay before the next module in solo play.
	 */
	private static final int TURN_INTERVAL = 5000;
	private static final int COUNTDOWN = 3000;
	private static final int TRANSITION_DELAY = 1750;
	
	/**
	 * Stays 0 when neither the saved state nor the arguments carry a player count, which leaves
	 * mScores empty.
	 */
	private int mPlayers = 0;
	private int mCurrentPlayerIndex = 0;
	/**
	 * Accumulates fractional shake strengths and is truncated to an int only when it is displayed
	 * or stored.
	 */
	private float mCurrentScore = 0;
	/**
	 * Holds the absolute wall-clock deadline of the running countdown or turn; 0 means none is
	 * running, and the runnable that sees the deadline pass resets it to 0.
	 */
	private long mEndTime = 0;
	
	/**
	 * Polls every 25 ms. Above 10 s left it passes false as the second argument to setTime, and
	 * below that it passes true. Once the deadline passes it zeroes the display, calls endTurn and
	 * returns without reposting, which ends the polling chain.
	 */
	private Runnable mUpdateTime = new Runnable() {
		
		@Override
		public void run() {
			if(mEndTime > 0) {
				long currentTime = System.currentTimeMillis();
				long timeLeft = mEndTime - currentTime;

				if(timeLeft > 10*1000) {
					if(mTimerText != null) {
						mTimerText.setTime(timeLeft, false, true);
					}
				}
				else if(timeLeft > 0) {
					if(mTimerText != null) {
						mTimerText.setTime(timeLeft, true, true);
					}
				}
				else {
					mEndTime = 0;
					if(mTimerText != null) {
						mTimerText.setTime(0, false, true);
					}
					endTurn();
					return;
				}
			}

			// With no deadline set, the runnable keeps rescheduling itself without updating
			// anything.
			if(handler != null) {
				handler.postDelayed(this, 25);
			}
		}
	};
	
	/**
	 * Works like mUpdateTime but for the three-second countdown, and it hands over to startTurn,
	 * which sets a fresh deadline for the turn.
	 */
	private Runnable mUpdateStartTimer = new Runnable() {
		
		@Override
		public void run() {
			if(mEndTime > 0) {
				long currentTime = System.currentTimeMillis();
				long timeLeft = mEndTime - currentTime;

				if(timeLeft > 0) {
					if(mTimerText != null) {
						mTimerText.setTime(timeLeft, false, true);
					}
				}
				else {
					mEndTime = 0;
					if(mTimerText != null) {
						mTimerText.setTime(0, false, true);
					}
					startTurn();
					return;
				}
			}

			if(handler != null) {
				handler.postDelayed(this, 25);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved player count takes priority over the one in the creation arguments.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(STATE_PLAYERS)) {
				mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
			}
		}
		else {
			if(getArguments() != null) {
				if(getArguments().containsKey(STATE_PLAYERS)) {
					mPlayers = getArguments().getInt(STATE_PLAYERS);
				}
			}
		}

		// Because the array is rebuilt here, scores from before a recreation are not kept.
		mScores = new int[mPlayers];
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_PLAYERS, mPlayers);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shake_contest_module, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAudioPlayer = new AudioPlayer(getActivity().getApplicationContext());
		
		mBackground = (ImageView) view.findViewById(R.id.background);

		tvInstruction = (TextView) view.findViewById(R.id.instruction);
		tvScore = (TextView) view.findViewById(R.id.score);
		
		mTimerView = view.findViewById(R.id.timer);
		
		mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
		mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);

		mStartButton = (FloatingActionButton) view.findViewById(R.id.fab_start);
		mFabStartAnimator = new ClickMeAnimator(mStartButton);
		mStartButton.setOnClickListener(this);

		// The countdown sound is loaded even when there is no module, before the early return
		// below.
		soundPlayer.loadSound(R.raw.countdown);

		// Without a module, no listener, background or turn is set up.
		if(module == null) {
			return;
		}

		//========================================================================= SHAKE LISTENER
		mShakeListener = new ShakeListener(getActivity());
		mShakeListener.setOnShakeListener(new OnShakeListener() {
			@Override
			public void onShake(float strength) {
				// Each sensor event adds its strength at once and refreshes the score label.
				mCurrentScore += strength;
				updateScore();
			}
		});

		//========================================================================= BACKGROUND
		mBackground.setImageBitmap(null);
		if(!Strings.isNullOrEmpty(module.background)) {
			Resource backgroundRes = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), backgroundRes, mBackground);
		}

		//========================================================================= VIEW

		mCurrentPlayerIndex = 0;
		prepareTurn();

		// Cancels any earlier download before the music is fetched ahead of time; startTurn
		// cancels this request and asks for the same file again.
		cancelPendingRequests();

		// Fetch the music ahead of time so it is ready when the turn starts
		if(!Strings.isNullOrEmpty(module.music)) {
			Resource resource = DataProvider.getResource(module.music);
			String bestAvailableResource = ResourceLoader.getBestAvailableResource(getActivity(), resource);
			mSoundRequest = ResourceLoader.downloadFile(getActivity(), bestAvailableResource);
		}

		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();

		Theme.getInstance().apply(mStartButton);
		Theme.getInstance().apply(mTimerText);
		Theme.getInstance().apply(mTimerCircle);
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.score_card));
		Theme.getInstance().applyForCardviewText(tvInstruction);
		Theme.getInstance().applyForCardviewText(tvScore);
	}

	@Override
	public void onDetach() {
		// Calling deactivate more than once does nothing extra, because it clears its sensor
		// manager, so calling it in both onDestroyView and onDetach is harmless.
		if (mShakeListener != null) {
			mShakeListener.deactivate();
		}
		if (mFabStartAnimator != null) {
			mFabStartAnimator.release();
		}
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		cancelPendingRequests();

		if (mShakeListener != null) {
			mShakeListener.deactivate();
		}
		if (mFabStartAnimator != null) {
			mFabStartAnimator.release();
		}
		super.onDestroyView();
	}
	
	private void cancelPendingRequests() {
		if (mSoundRequest != null) {
			mSoundRequest.cancel(true);
		}
	}
	
	/**
	 * Deactivating first stops shakes made between turns from counting. While players remain it
	 * shows the prompt and start button; otherwise it finishes the game.
	 */
	private void prepareTurn() {
		mShakeListener.deactivate();
		
		mCurrentScore = 0;
		if(mCurrentPlayerIndex < mPlayers) {
			updateScore();
			
			if(module.multiplayer) {
				tvInstruction.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
			}
			else {
				tvInstruction.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
			}
			
			mTimerView.setVisibility(View.INVISIBLE);
			mStartButton.show();

			if (mFabStartAnimator != null) {
				mFabStartAnimator.start();
			}
		}
		else {
			if(handler != null) {
				// Removes every pending post, including both polling runnables and any delayed
				// prepareTurn.
				handler.removeCallbacksAndMessages(null);
			}
			
			if(module.multiplayer) {
				float totalScore = 0;
				for(int i=0; i < mScores.length; i++) {
					totalScore += mScores[i];
				}
				
				// Example: scores 40 and 60 with objective 100 average to 50, giving a relative
				// score of 0.5; with 10 points available the module score is 5.
				float averageScore = totalScore / mScores.length;
				float relativeScore = averageScore / module.objective;
	
				module.maxScore = module.points;
				module.score = (int) (relativeScore * module.maxScore);
				// Clamps the score to the range 0 to maxScore; for example, a relative score of
				// 1.5 with 10 points gives 15, which is capped at 10.
				module.score = Math.min(Math.max(module.score, 0), module.maxScore);

				releaseSoundPlayer();
				releaseAudioPlayer();

				SessionProvider.reportModuleScoreEvent(module);

				try {
					// commitAllowingStateLoss lets the replace go through even after the state has
					// been saved; any failure is only logged.
					getFragmentManager().beginTransaction().replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(scenarioId, moduleId, mScores)).addToBackStack(null).commitAllowingStateLoss();
				}
				catch(Exception e) {
					Log.e(TAG, "Error loading module fragment", e);
				}
			}
			else {
				// Solo play scores only mScores[0].
				validate();
	
			}
		}
	}
	
	/**
	 * Runs when the start button is pressed: it sets up the circle and text for a COUNTDOWN-long
	 * interval, sets the deadline and starts mUpdateStartTimer polling.
	 */
	private void launchStartTimer() {
		mStartButton.hide();
		
		mGameStarted = true;

		tvInstruction.setText(R.string.shake_contest_message_ready);

		mTimerCircle.setTimerMode(true);
		mTimerCircle.setIntervalTime(COUNTDOWN);
		mTimerCircle.setPassedTime(0, true);
		
		mTimerText.setTime(COUNTDOWN, false, true);
		mTimerText.elapsedTimeStr(true, true);
		mTimerText.showTime(true);
		
		mTimerView.setVisibility(View.VISIBLE);
		
		mEndTime = System.currentTimeMillis() + COUNTDOWN;
		
		mTimerCircle.startIntervalAnimation();
		
		if(handler != null) {
			handler.post(mUpdateStartTimer);
		}

		playSound(R.raw.countdown);
	}
	
	private void startTurn() {
		tvInstruction.setText(R.string.shake_contest_message_shake);
		// A short vibration marks the start of shaking.
		VibrationUtil.vibratePattern(getActivity(), 0, 100);

		if(mAudioPlayer != null) {
			// Drops the prefetch and requests the music file again; the callback plays it only if
			// a file arrives. With no music configured, the bundled track plays instead.
			cancelPendingRequests();

			if(!Strings.isNullOrEmpty(module.music)) {
				Resource resource = DataProvider.getResource(module.music);
				String bestAvailableResource = ResourceLoader.getBestAvailableResource(getActivity(), resource);
				mSoundRequest = ResourceLoader.downloadFile(getActivity(), bestAvailableResource);
				mSoundRequest.setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File result) {
						if(result != null) {
							try {
								// endTurn stops the track under this same key.
								mAudioPlayer.playTrack("ambiance_music", Uri.fromFile(result), true);
							} catch (Exception e1) {
								Log.e(TAG, "Error loading music", e1);
							}
						}
					}
				});
			} else {
				try {
					mAudioPlayer.playTrack("ambiance_music", R.raw.shake_contest_music, true);
				} catch (Exception e) {
					Log.e(TAG, "Error loading music", e);
				}
			}
		}
		
		mTimerCircle.setTimerMode(true);
		// timeLimit is in seconds; for example, 15 gives a 15000 ms interval.
		mTimerCircle.setIntervalTime(module.timeLimit * 1000);
		mTimerCircle.setPassedTime(0, true);
		
		mTimerText.setTime(module.timeLimit * 1000, false, true);
		mTimerText.elapsedTimeStr(true, true);
		mTimerText.showTime(true);
		
		mStartButton.hide();
		mTimerView.setVisibility(View.VISIBLE);
		
		mCurrentScore = 0;
		
		mEndTime = System.currentTimeMillis();
		mEndTime += module.timeLimit * 1000;
		
		mTimerCircle.startIntervalAnimation();
		
		if(handler != null) {
			// Removing first ensures that only one polling chain runs for this turn.
			handler.removeCallbacks(mUpdateTime);
			handler.postDelayed(mUpdateTime, 0);
		}
		
		// Activated last, so shakes count only once the timer is running; activate throws if no
		// sensor service is available.
		mShakeListener.activate();
	}
	
	private void endTurn() {
		handler.removeCallbacks(mUpdateTime);
		
		mShakeListener.deactivate();
		cancelPendingRequests();

		if(mAudioPlayer != null) {
			mAudioPlayer.stop("ambiance_music");
		}

		playSound(R.raw.buzzer);
		VibrationUtil.vibratePattern(getActivity(), 0, 100);

		try {
			// If the index is outside mScores, the error is logged and reported instead of
			// crashing, and the turn still goes ahead.
			mScores[mCurrentPlayerIndex] = (int) mCurrentScore;
		}
		catch(Throwable t) {
			Log.e(TAG, "Error storing player score", t);

			CrashlyticsManager.logException(t);
		}

		updateScore();
		
		// Example: a score of 80 against an objective of 100 gives 0.8, which falls in the "good"
		// band between 0.75 and 1.
		float relativeScore = mCurrentScore / module.objective;
		
		int instructionId = 0;
		if(relativeScore >= 1) {
			instructionId = R.string.multiplayer_module_result_perfect;
		}
		else if(relativeScore >= 0.75) {
			instructionId = R.string.multiplayer_module_result_good;
		}
		else if(relativeScore >= 0.33) {
			instructionId = R.string.multiplayer_module_result_average;
		}
		else {
			instructionId = R.string.multiplayer_module_result_bad;
		}
		
		tvInstruction.setText(instructionId);
		
		// Moves to the next player; the delayed prepareTurn then decides between another turn and
		// finishing the game.
		mCurrentPlayerIndex++;
		mCurrentScore = 0;
		
		if(handler != null) {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					prepareTurn();
				}
			}, TURN_INTERVAL);
		}
	}
	
	private void updateScore() {
		if(module.multiplayer) {
			// The player number is shown counting from 1, not from 0.
			tvScore.setText(getString(R.string.multiplayer_module_player_score_template, mCurrentPlayerIndex + 1, (int) mCurrentScore));
		}
		else {
			tvScore.setText(getString(R.string.multiplayer_module_solo_score_template, (int) mCurrentScore));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the start button is handled; it stops the attention animation before the countdown
		// begins.
		switch(v.getId()) {
		case R.id.fab_start:
			if (mFabStartAnimator != null) {
				mFabStartAnimator.stop();
			}
			launchStartTimer();
			break;
		default:
			break;
		}
	}

	/**
	 * Ends solo play: it clears pending posts, scales the single score exactly as the multiplayer
	 * average is scaled, reports and shows it, and then loads the next module after
	 * TRANSITION_DELAY.
	 */
	private void validate() {
		if(handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		
		float relativeScore = ((float) mScores[0]) / module.objective;

		module.maxScore = module.points;
		module.score = (int) (relativeScore * module.maxScore);
		module.score = Math.min(Math.max(module.score, 0), module.maxScore);

		SessionProvider.reportModuleScoreEvent(module);
		showScore(module.score, module.maxScore);
		
		if(handler != null) {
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
		if(module != null && module.multiplayer) {
			return !mGameStarted;
		}
		return false;
	}
	
	/**
	 * Turns accelerometer readings into shake strengths, each the sum of the absolute changes on
	 * the three axes divided by 100. Example: a move from (0, 9.8, 0) to (3, 9.8, 1) changes by 4
	 * in total, giving 0.04. The first event is measured against the starting values of -1.
	 */
	public static class ShakeListener implements SensorEventListener
	{
		private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
		private SensorManager mSensorManager;
		private OnShakeListener mShakeListener;
		private Context mContext;

		public ShakeListener(Context context) {
			mContext = context;
		}
		
		public void setOnShakeListener(OnShakeListener listener) {
			mShakeListener = listener;
		}

		public void activate() {
			// The manager is fetched again on each activation because deactivate clears it.
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorManager == null) {
				throw new UnsupportedOperationException("Sensors not supported");
			}
			Sensor s = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// SENSOR_DELAY_GAME sets how often readings are delivered, so a faster rate would add
			// more events, and more score, per shake.
			mSensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		}

		public void deactivate() {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this);
				mSensorManager = null;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
				return;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float deltaX = Math.abs(x - mLastX);
			float deltaY = Math.abs(y - mLastY);
			float deltaZ = Math.abs(z - mLastZ);
			if (mShakeListener != null) {
				mShakeListener.onShake(Math.abs(deltaX+deltaY+deltaZ) / 100);
			}
			// Stores this reading for the next reading's deltas; the stored values are kept across
			// deactivation, so the first event of a turn is measured against the last reading of
			// the turn before.
			mLastX = x;
			mLastY = y;
			mLastZ = z;
		}
	}

	/**
	 * Receives each shake strength computed by ShakeListener.
	 */
	public interface OnShakeListener
	{
		void onShake(float strength);
	}
}
