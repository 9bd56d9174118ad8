/*
 * Runs a timed touch game for one or more players who take turns, then turns their scores into a
 * module score and reports it. onCreate fixes the player count and sizes the score array. The load
 * passes download the module's media and build the SlasherModel, and the last pass opens the first
 * turn. Each turn goes prepareTurn, then a start-button click, a three-second countdown, the timed
 * play in startTurn and endTurn, which stores the score and schedules the next prepareTurn. The
 * model reports score changes through the EventBus, and once all players have played, the averaged
 * score goes to a results screen (multiplayer) or to validate (solo).
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.slasher.SlasherModel;
import net.melvirix.android.jade.game.slasher.SlasherView;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.SlasherEntity;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.CrashlyticsManager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class SlasherModuleFragment extends GameModuleFragment<SlasherModule> implements EventBus.EventBusListener, View.OnClickListener {
    private static final String TAG = "SlasherModuleFragment";
    private static final String STATE_PLAYERS = "players";
    /**
     * Bounds in milliseconds for the gap between timer ticks, which shrinks from the maximum
     * toward the minimum as a turn runs.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;
    /**
     * Length of the pre-turn countdown in milliseconds, used both for the timer widgets and for
     * the mEndTime deadline.
     */
    private static final int COUNTDOWN = 3000;
    /**
     * Delay in milliseconds during which the turn result stays on screen before the next
     * prepareTurn.
     */
    private static final int TURN_INTERVAL = 5000;

    private SlasherModel mGameModel;
    private SlasherView mGameView;
    private TextView tvScore;
    private CardView instructionCard;
    private TextView tvInstruction;
    /**
     * Wall-clock time when the current turn began; 0 means no turn is running, and mUpdateTime
     * resets it to 0 when time runs out.
     */
    private long mStartTime = 0;
    /**
     * 0 makes mUpdateTime tick on its first run, since that branch does not wait for an interval.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    private EventBus mEventBus;
    /**
     * Once set, a later validate call skips scoring and goes straight to loadNextModule.
     */
    private boolean mValidated;
    private ImageView mBackground;
    private FloatingActionButton mStartButton;
    private ClickMeAnimator mFabStartAnimator;
    /**
     * Set on the first start press and not cleared in this class; it makes canGoBack return false
     * for multiplayer modules.
     */
    private boolean mGameStarted = false;
    private View mTimerView;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    /**
     * Deadline of the pre-turn countdown; 0 means no countdown is running.
     */
    private long mEndTime = 0;
    /**
     * Number of turns to play, taken from saved state or the arguments; stays 0 when neither has
     * the key.
     */
    private int mPlayers = 0;
    /**
     * One score per player, indexed by mCurrentPlayerIndex; its length is fixed in onCreate from
     * mPlayers.
     */
    private int[] mScores;
    private int mCurrentPlayerIndex = 0;
    /**
     * Latest score pushed by the model through event type 1; prepareTurn sets it back to 0 for
     * each player.
     */
    private int mCurrentScore = 0;
    private ProgressBar mProgress;

    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        // Single-player entry point; delegates with a player count of 1.
        return newInstance(scenarioId, moduleId, 1);
    }

    public static ModuleFragment newInstance(String scenarioId, String moduleId, int players) {
        SlasherModuleFragment fragment = new SlasherModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        // Stored under the same key as the saved-state entry, so onCreate reads the count the same
        // way in both cases.
        args.putInt(STATE_PLAYERS, players);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment keeps the count
        // it saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PLAYERS)) {
                mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
            }
        } else {
            if (getArguments() != null && getArguments().containsKey(STATE_PLAYERS)) {
                mPlayers = getArguments().getInt(STATE_PLAYERS);
            }
        }
        mEventBus = EventBus.getInstance();
        // Allocated only after mPlayers is resolved, because the array length cannot change later.
        mScores = new int[mPlayers];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PLAYERS, mPlayers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slasher_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBackground = view.findViewById(R.id.background);
        mStartButton = view.findViewById(R.id.fab_start);
        mGameView = view.findViewById(R.id.game);
        mProgress = view.findViewById(android.R.id.progress);
        tvScore = view.findViewById(R.id.score);
        instructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mTimerView = view.findViewById(R.id.timer);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mFabStartAnimator = new ClickMeAnimator(mStartButton);

        mStartButton.setOnClickListener(this);

        // Preloaded so launchStartTimer can play the countdown sound without waiting.
        soundPlayer.loadSound(R.raw.countdown);

        // Without a module the views are bound but no game is loaded and no theme is applied.
        if (module == null) {
            return;
        }

        // A zero or negative limit becomes 10 seconds; startTurn and mUpdateTime multiply it by
        // 1000, giving 10000 ms.
        if (module.timeLimit <= 0) {
            module.timeLimit = 10;
        }

        // Clears any previous image first, so the background stays empty when the module names
        // none.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            Resource backgroundResource = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), backgroundResource, mBackground);
        }

        // Test mode turns on the engine-wide debug drawing flags, which affect every reader of
        // Debug, not only this game.
        Debug.DRAW_POSITIONS = module.testMode;
        Debug.DRAW_COLLISION_BOXES = module.testMode;

        updateScore();

        // Activity.runOnUiThread runs the task at once when called on the UI thread, as it is here
        // in onViewCreated.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadGame();
            }
        });

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);

        }
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        resume();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mStartButton);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        // The score card is not kept in a field, so it is looked up again from the root view on
        // each call.
        Theme.getInstance().apply(((CardView)getView().findViewById(R.id.score_card)));
        Theme.getInstance().applyForCardviewText(tvScore);
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
    }

    @Override
    public void onPause() {
        super.onPause();
        setResumeAfterLoading(false);
        pause();
    }

    @Override
    protected void resume() {
        super.resume();
        // Restarts periodic redrawing of the game view when the refresh handler exists.
        if (getUiRefreshHandler() != null) {
            getUiRefreshHandler().start(mGameView);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the start button's pulsing animation before the view hierarchy goes away.
        if (mFabStartAnimator != null) {
            mFabStartAnimator.stop();
        }
        super.onDestroyView();
    }


    @Override
    protected void onDestroyHelper() {
        // Detaches the model from the view before dropping the fragment's own reference.
        if (mGameView != null) {
            mGameView.setModel(null);
        }
        mGameModel = null;
    }

    @Override
    public void update(float dt) {
        // The model advances only while not paused; the cast drops fractions, so a dt of 16.7
        // becomes 16.
        if (!getPaused() && mGameModel != null) {
            mGameModel.update((long) dt);
        }
    }

    @Override
    protected void firstPassLoadOnUiThread() {
        mProgress.setVisibility(View.VISIBLE);
        // Touches on the game view go to onTouchEvent, which hands them to the model.
        mGameView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return SlasherModuleFragment.this.onTouchEvent(v, event);
            }
        });
    }

    @Override
    protected void secondPassLoadOnBackgroundThread() {
        super.secondPassLoadOnBackgroundThread();
        // Each background, music, frame and sound file is fetched synchronously, so the model and
        // startTurn's music lookup find them already downloaded.
        if (!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.background)));
        }
        if (!Strings.isNullOrEmpty(module.music)) {
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music)));
        }
        if (module.entities != null) {
            for (SlasherEntity entity : module.entities) {
                if (entity.normalFrames != null) {
                    for (String frame : entity.normalFrames) {
                        ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(frame)));
                    }
                }
                if (entity.slashedFrames != null) {
                    for (String frame : entity.slashedFrames) {
                        ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(frame)));
                    }
                }
                if (entity.sounds != null) {
                    for (String sound : entity.sounds) {
                        ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(sound)));
                    }
                }
            }
        }

        // If the fragment was destroyed during the downloads, it stops before touching the event
        // bus or the view.
        if (getDestroyed()) return;
        // Clearing first leaves this fragment as the bus's only listener, which removes any other
        // registered listener.
        mEventBus.clearListeners();
        mEventBus.register(this);
        mGameModel = new SlasherModel(getActivity().getApplicationContext(), this.module);
        mGameView.setModel(mGameModel);
    }

    @Override
    protected void finalPassLoadOnUiThread() {
        onFinishedLoading();
        mProgress.setVisibility(View.GONE);
        // Starts from the first player; prepareTurn shows this index plus one.
        mCurrentPlayerIndex = 0;
        prepareTurn();
    }

    private void prepareTurn() {
        // Pauses and resets the model so the board stays idle until the start button is pressed.
        pause();
        if(mGameModel != null) {
            mGameModel.reset();
        }
        // While players remain, it shows the prompt for the next one; otherwise it finishes the
        // module.
        if (mCurrentPlayerIndex < mPlayers) {
            mCurrentScore = 0;
            updateScore();
            if (module.multiplayer) {
                tvScore.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
            } else {
                tvScore.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
            }
            mTimerView.setVisibility(View.INVISIBLE);
            mStartButton.show();
            if (mFabStartAnimator != null) {
                mFabStartAnimator.start();
            }
            if (!Strings.isNullOrEmpty(module.instruction)) {
                MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
                instructionCard.setVisibility(View.VISIBLE);
            } else {
                instructionCard.setVisibility(View.GONE);
            }
        } else {
            if (handler != null) {
                // Drops every pending callback, including the timer loops and the delayed
                // prepareTurn.
                handler.removeCallbacksAndMessages(null);
            }
            if (module.multiplayer) {
                // The average score is divided by the objective, then scaled by points and
                // clamped. For example, scores 8 and 12 with objective 20 give 10, then 0.5, and
                // with 100 points a module score of 50, kept within 0 to 100.
                float score = 0;
                for (int i = 0; i < mScores.length; i++) {
                    score += mScores[i];
                }
                score = score / mScores.length;
                score = score / module.objective;

                module.maxScore = module.points;
                module.score = (int) (score * module.maxScore);
                module.score = Math.min(Math.max(module.score, 0), module.maxScore);
                // Sound and audio players are released before the score is reported and the
                // results screen replaces this one.
                releaseSoundPlayer();
                releaseAudioPlayer();
                SessionProvider.reportModuleScoreEvent(module);

                try {
                    // commitAllowingStateLoss lets the replacement go through even after state has
                    // been saved; any failure is only logged.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(scenarioId, moduleId, mScores))
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            } else {
                // Solo play has a single turn, which validate scores from mScores[0].
                validate();
            }
        }
    }

    /**
     * Hides the start controls, sets mGameStarted and arms a 3000 ms countdown both on the widgets
     * and as the mEndTime deadline polled by mUpdateStartTimer.
     */
    private void launchStartTimer() {
        tvScore.setText(R.string.game_module_message_ready);
        mStartButton.hide();
        instructionCard.setVisibility(View.GONE);
        mGameStarted = true;
        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(COUNTDOWN);
        mTimerCircle.setPassedTime(0, true);
        mTimerText.setTime(COUNTDOWN, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);
        mTimerView.setVisibility(View.VISIBLE);
        mEndTime = System.currentTimeMillis() + COUNTDOWN;
        mTimerCircle.startIntervalAnimation();
        if (handler != null) {
            handler.post(mUpdateStartTimer);
        }
        playSound(R.raw.countdown);
    }

    /**
     * Polls every 25 ms; once the deadline passes it clears mEndTime, shows zero, starts the turn
     * and returns without reposting, which ends this loop.
     */
    private Runnable mUpdateStartTimer = new Runnable() {
        @Override
        public void run() {
            if (mEndTime > 0) {
                long curTime = System.currentTimeMillis();
                long timeLeft = mEndTime - curTime;
                if (timeLeft > 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(timeLeft, false, true);
                    }
                } else {
                    mEndTime = 0;
                    // Time's up
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    startTurn();
                    return;
                }
            }
            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    private void startTurn() {
        updateScore();
        mStartTime = System.currentTimeMillis();
        mTimerCircle.setTimerMode(true);
        // The limit is in seconds, so a 10-second turn sets a 10000 ms interval.
        mTimerCircle.setIntervalTime(module.timeLimit * 1000);
        mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
        mTimerText.setTime(module.timeLimit * 1000, false, true);
        mTimerCircle.startIntervalAnimation();
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);
        mStartButton.hide();
        instructionCard.setVisibility(View.GONE);
        mTimerView.setVisibility(View.VISIBLE);
        if (handler != null) {
            // Removing before posting keeps a single mUpdateTime chain running, even if a turn
            // starts twice.
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
        if (mGameView != null) {
            mGameView.setVisibility(View.VISIBLE);
        }
        if (mGameModel != null) {
            // The model is reset and put into PLAYING, the state endTurn requires before it
            // records a score.
            mGameModel.reset();
            mGameModel.setState(SlasherModel.State.PLAYING);
        }
        startHandlers();
        resume();

        if (!Strings.isNullOrEmpty(module.music)) {
            String sound = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music));
            // The music file was fetched in the second load pass; it is played under the key
            // ambiance_music, which endTurn uses to stop it.
            ResourceLoader.downloadFile(getActivity(), sound).setCallback(new FutureCallback<File>() {
                 @Override
                 public void onCompleted(Exception e, File file) {
                     if (file != null) {
                         try {
                             audioPlayer.playTrack("ambiance_music", Uri.fromFile(file), true);
                         } catch (Exception ex) {
                             Log.e(TAG, "Error loading music", ex);
                         }
                     }
                 }
             });
        }
    }

    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {
                long curTime = System.currentTimeMillis();
                long elapsedTime = curTime - mStartTime;
                // The easing goes from 2000 with a change of -1800 over the turn length, so the
                // tick gap moves from 2000 ms toward 200 ms as time runs out.
                long timeLeft = module.timeLimit * 1000 - elapsedTime;

                // Beep faster as the time runs out
                mBeepInterval = (long) mBeepEasing.easeIn(elapsedTime, (double) BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);
                // With more than ten seconds left the time is shown with the second setTime flag
                // false; in the last ten seconds that flag is true.
                if(timeLeft > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(timeLeft, false, true);
                    }
                } else if (timeLeft > 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(timeLeft, true, true);
                    }
                } else {
                    // Clearing mStartTime marks the turn over, and the return stops this loop
                    // before endTurn.
                    mStartTime = 0;
                    // Time's up
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    endTurn();
                    return;
                }

                // Ticks on the first run or once the current gap has passed; with a 1100 ms gap
                // and a last tick at 1000, the next one comes at 2100.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= curTime) {
                    mLastBeep = curTime;
                    playSound(R.raw.timer_tick);
                }
            }
            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    private void endTurn() {
        handler.removeCallbacks(mUpdateTime);
        // The tick loop is removed first; if a model exists but is no longer PLAYING, the turn has
        // already ended and nothing is scored again.
        if (mGameModel != null && mGameModel.getState() != SlasherModel.State.PLAYING) {
            return;
        }

        // The score is copied before the model is reset.
        int score = mCurrentScore;
        if (mGameView != null) {
            mGameView.setVisibility(View.GONE);
        }
        if (mGameModel != null) {
            mGameModel.reset();
        }
        pause();

        if (audioPlayer != null) {
            audioPlayer.stop("ambiance_music");
        }
        playSound(R.raw.buzzer);
        VibrationUtil.vibratePattern(getActivity(), 0, 100);

        try {

            // An index outside mScores is caught, logged and reported instead of stopping the
            // turn's end.
            mScores[mCurrentPlayerIndex] = score;
        } catch (Throwable t) {
            Log.e(TAG, "Error storing player score", t);
            CrashlyticsManager.logException(t);
        }

        // The divisor is at least 1. For example, 15 of an objective of 20 gives 0.75, which is
        // good; 6 of 20 gives 0.3, which is bad; the objective or more is perfect.
        float scoreRatio = (float)score / Math.max(module.objective, 1);
        int msg;
        if (scoreRatio >= 1) {
            msg = R.string.multiplayer_module_result_perfect;
        } else if (scoreRatio >= .75) {
            msg = R.string.multiplayer_module_result_good;
        } else if (scoreRatio >= .33) {
            msg = R.string.multiplayer_module_result_average;
        } else {
            msg = R.string.multiplayer_module_result_bad;
        }
        tvScore.setText(msg);

        // Advanced before the delayed prepareTurn so it sees either the next player or the end of
        // the game.
        mCurrentPlayerIndex++;
        if (handler != null) {
            // Show message for a few seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareTurn();
                }
            }, TURN_INTERVAL);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the start button is handled; it stops the pulsing and begins the countdown.
        switch (v.getId()) {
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

    @Override
    public void onEventReceived(int eventType, Object o) {
        // Events arriving after destruction are ignored, so a late model event cannot touch views.
        if(getDestroyed()) {
            return;
        }
        // Event 1 carries the new score as a boxed int and updates the text on the UI thread;
        // event 8 carries a sound name played through playAudio; event 7 carries the model's new
        // state.
        if (eventType == 1) {
            // Score changed
            mCurrentScore = (int) o;
            getActivity().runOnUiThread(() -> updateScore());
        } else if (eventType == 8) {
            // Sound to play
            playAudio((String) o, false);
        } else if (eventType == 7) {
            // Game state changed
            SlasherModel.State state = (SlasherModel.State) o;
            if(state != SlasherModel.State.WAITING && state != SlasherModel.State.GAME_OVER) {
            }
        }
    }

    /**
     * Consumes the touch only when a model exists, so touches before loading fall through.
     */
    public boolean onTouchEvent(View v, MotionEvent event) {
        if (mGameModel != null) {
            mGameModel.touch(v, event);
            return true;
        }
        return false;
    }

    private void validate() {
        setPaused(true);
        if (mGameModel != null) {
            mGameModel.setState(SlasherModel.State.GAME_OVER);
        }

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // A second call skips scoring and only moves on.
        if (mValidated) {
            loadNextModule();
            return;
        }
        mValidated = true;

        // Negative scores count as 0; for example, 12 with objective 20 and 50 points gives 30,
        // capped at 50.
        float score = Math.max(mScores[0], 0);
        module.maxScore = module.points;
        module.score = (int) ((score / module.objective) * module.points);
        module.score = Math.min(module.score, module.maxScore);
        SessionProvider.reportModuleScoreEvent(module);
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Shows the score, then loads the next module after 1750 ms.
        showScore(module.score, module.maxScore);
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, 1750);
        }
    }

    private void updateScore() {
        // Fills the score template with the current player's running score.
        tvScore.setText(getString(R.string.game_module_score_template, mCurrentScore));
    }

    @Override
    public boolean canGoBack() {
        // Multiplayer modules allow going back only before the first start press; solo modules
        // never do.
        if(module != null && module.multiplayer) {
            return !mGameStarted;
        }
        return false;
    }
}
