/*
 * Runs a timed, turn-based QR code hunt inside a game module. The camera preview feeds a barcode
 * detector, and its tracker callbacks are checked against the module's list of codes. A
 * tilt-driven game model runs alongside and reports score and sounds back through the shared event
 * bus. Loading goes in three passes (UI, background downloads and model setup, then UI again) and
 * ends in prepareTurn. The start button runs a countdown through mUpdateStartTimer, then startTurn
 * arms the detector and the mUpdateTime loop until time runs out or every code is found. endTurn
 * stores the player's score and schedules the next prepareTurn; after the last player, results go
 * either to a multiplayer score screen or to validate.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelModel;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelView;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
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
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Game module fragment that is also the event-bus listener, the click handler for both floating
 * buttons, and the detection listener handed to the barcode tracker factory.
 */
public class QRCodeHuntLevelModuleFragment extends GameModuleFragment<QRCodeHuntLevelModule> implements EventBus.EventBusListener, View.OnClickListener, BarcodeGraphicTracker.DetectionListener {

    private static final String TAG = QRCodeHuntLevelModuleFragment.class.getSimpleName();
    /**
     * Serves both as the argument key and as the saved-state key, so a recreated fragment keeps
     * the same player count.
     */
    private static final String STATE_PLAYERS = "players";

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int REQUEST_GMS = 1111;
    /**
     * Request code checked in onRequestPermissionsResult to tell the camera request apart from
     * others.
     */
    private static final int REQUEST_CAMERA = 2222;
    /**
     * Length of the countdown in milliseconds between pressing start and the turn beginning.
     */
    private static final int COUNTDOWN = 3000;
    /**
     * Delay in milliseconds between endTurn showing the result and the next prepareTurn.
     */
    private static final int TURN_INTERVAL = 5000;
    /**
     * Delay in milliseconds between showing the solo score and loading the next module.
     */
    private static final int TRANSITION_DELAY = 1750;
    /**
     * The tick sound starts 2000 ms apart and is eased down towards 200 ms as the turn's time runs
     * out.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;


    private EventBus mEventBus;
    private ViewGroup mContainer;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private TextView tvScore;
    private FloatingActionButton mStartButton;
    private FloatingActionButton mFabTorch;
    private boolean cameraPermissionRequested;

    /**
     * Wall-clock start of the current turn. Zero means no turn is being timed, and mUpdateTime
     * skips its work while it is zero.
     */
    private long mStartTime = 0;
    /**
     * Time of the last tick sound. Zero forces a tick on the first timer update.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    /**
     * Set once start is pressed. canGoBack reads it to block leaving a multiplayer module
     * mid-game.
     */
    private boolean mGameStarted = false;
    /**
     * Absolute end of the start countdown. Zero makes mUpdateStartTimer idle.
     */
    private long mEndTime = 0;

    /**
     * Comes from saved state or arguments and sizes mScores.
     */
    private int mPlayers = 0;
    private int mCurrentPlayerIndex = 0;
    private int mCurrentScore = 0;
    /**
     * One entry per player, indexed by mCurrentPlayerIndex and filled in endTurn.
     */
    private int[] mScores;
    /**
     * Compares scanned values with the expected codes.
     */
    private Collator mCollator = null;
    /**
     * Codes still to be found in this turn. Matches are removed so each entry counts only once. It
     * stays null until the first turn, which makes checkBarcode ignore scans.
     */
    private ArrayList<String> mQRCodes = null;
    /**
     * mTotal is the number of codes at turn start and mCounter the number found. The turn ends
     * early once the counter reaches the total.
     */
    private int mTotal = 0;
    private int mCounter = 0;

    private CameraSource mCameraSource;
    private QRCodeHuntLevelModel mGameModel;
    private QRCodeHuntLevelView mGameView;
    private ClickMeAnimator mFabStartAnimator;
    private TiltListener mTiltListener;
    private ProgressBar mProgress;

    private CircleTimerView mTimerCircle;
    private CountingTimerView mTimerText;
    private View mTimerView;

    /**
     * Lets validate report the score only once. A second call goes straight to the next module.
     */
    private boolean mValidated;



    /**
     * Single-player shortcut that passes a player count of 1.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        return newInstance(scenarioId, moduleId, 1);
    }

    /**
     * Packs scenario id, module id and player count into the arguments that onCreate reads back.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId, int players) {
        QRCodeHuntLevelModuleFragment f = new QRCodeHuntLevelModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        args.putInt(STATE_PLAYERS, players);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments. If neither holds the key, mPlayers stays 0.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_PLAYERS))
                mPlayers = savedInstanceState.getInt(STATE_PLAYERS);
        } else if(getArguments() != null) {
            if(getArguments().containsKey(STATE_PLAYERS))
                mPlayers = getArguments().getInt(STATE_PLAYERS);
        }

        mEventBus = EventBus.getInstance();

        // Created only after mPlayers is resolved; every score starts at 0.
        mScores = new int[mPlayers];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PLAYERS, mPlayers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode_hunt_level_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        mStartButton = (FloatingActionButton) view.findViewById(R.id.fab_start);
        mFabTorch = (FloatingActionButton) view.findViewById(R.id.fab_torch);
        mPreview = (CameraSourcePreview) view.findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) view.findViewById(R.id.graphic_overlay);
        mGameView = (QRCodeHuntLevelView) view.findViewById(R.id.game);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        tvScore = (TextView) view.findViewById(R.id.score);
        mTimerView = view.findViewById(R.id.timer);
        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);

        mFabStartAnimator = new ClickMeAnimator(mStartButton);

        mStartButton.setOnClickListener(this);
        mFabTorch.setOnClickListener(this);

        soundPlayer.loadSound(R.raw.countdown);
        soundPlayer.loadSound(R.raw.score_ring);
        soundPlayer.loadSound(R.raw.level_module_score_ring);
        soundPlayer.loadSound(R.raw.penalty_buzzer);


        // The rest of the setup needs the module. Without one, the views stay bound but no camera,
        // tilt or game is prepared.
        if(module == null) return;

        mTiltListener = new TiltListener(getActivity(), module.vertical);
        mCollator = Collator.getInstance();
        // NO_DECOMPOSITION has the same int value as Collator.PRIMARY, so this sets primary
        // strength. checkBarcode then treats values that differ only in case or accents as equal.
        mCollator.setStrength(Collator.NO_DECOMPOSITION);

        // The camera source is built here only if permission is already granted. Otherwise
        // onResume asks for it, and onRequestPermissionsResult builds the source on a grant.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            createCameraSource();
        }

        // A zero or negative limit becomes 10 seconds. The timers multiply it by 1000, and
        // mUpdateTime does nothing for a non-positive limit.
        if(module.timeLimit <= 0) module.timeLimit = 10;
        // Test mode switches the engine's static debug drawing flags, which apply beyond this
        // fragment.
        Debug.DRAW_POSITIONS = module.testMode;
        Debug.DRAW_COLLISION_BOXES = module.testMode;

        updateScore();
        // onViewCreated already runs on the UI thread, so runOnUiThread runs loadGame at once,
        // before applyTheme.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadGame();
            }
        });


        applyTheme();
    }

    @Override
    public void onResume() {
        // Each resume re-checks the permission. The preview is started again here because onPause
        // stops it.
        super.onResume();
        if(!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else {
            startCameraSource();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.score_card));
        Theme.getInstance().applyForCardviewText(tvScore);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mStartButton);
        Theme.getInstance().applyPrimary(mFabTorch);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
    }

    @Override
    public void onPause() {
        // Stops the preview before the superclass pause so the camera is not held while paused.
        // onResume starts it again.
        if (mPreview != null) {
            mPreview.stop();
        }
        super.onPause();
    }

    @Override
    protected void resume() {
        super.resume();
        if(getUiRefreshHandler() != null) getUiRefreshHandler().start(mGameView);
    }

    @Override
    public void onDestroyView() {
        // Releases the preview and the start-button animator together with the view.
        if (mPreview != null) {
            mPreview.release();
        }

        if(mFabStartAnimator != null) mFabStartAnimator.release();

        super.onDestroyView();
    }

    @Override
    protected void onDestroyHelper() {
        if(mTiltListener != null) mTiltListener.deactivate();
        if(mGameView != null) mGameView.setModel(null);
        mGameModel = null;
    }

    @Override
    public void update(float dtInMilliseconds) {
        if(getPaused()) return;
        if(mGameModel != null) mGameModel.update((long) dtInMilliseconds);
    }

    @Override
    protected void firstPassLoadOnUiThread() {
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Runs off the UI thread. Each optional asset (background, music, level background, marble)
     * that is named is downloaded synchronously, so it is local before the model is built.
     */
    @Override
    protected void secondPassLoadOnBackgroundThread() {
        super.secondPassLoadOnBackgroundThread();

        if(!Strings.isNullOrEmpty(module.background)) {
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.background)));
        }

        if(!Strings.isNullOrEmpty(module.music)) {
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music)));
        }

        if(!Strings.isNullOrEmpty(module.levelBackground)) {
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.levelBackground)));
        }

        if(!Strings.isNullOrEmpty(module.marble)) {
            ResourceLoader.downloadFileSync(getActivity(), ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.marble)));
        }

        // Checked after the downloads, which can be slow, because the fragment may have been
        // destroyed meanwhile.
        if (getDestroyed()) return;
        // Clearing first leaves this fragment as the only bus listener, so score and sound events
        // from the new model reach it alone.
        mEventBus.clearListeners();
        mEventBus.register(this);

        // The model gets the application context rather than the activity.
        mGameModel = new QRCodeHuntLevelModel(getActivity().getApplicationContext(), module);
        mGameView.setModel(mGameModel);

        // The callback is set before activation so the first sensor reading already reaches the
        // model's tilt vector.
        mTiltListener.setOnTiltListener(new OnTiltListener() {
            @Override
            public void onTilt(float tiltX, float tiltY) {
                if(mGameModel != null)
                    mGameModel.tilt.set(tiltX, tiltY);
            }
        });
        if(mTiltListener != null) mTiltListener.activate();
    }

    @Override
    protected void finalPassLoadOnUiThread() {
        // Hides the progress, starts the first player at index 0, starts the handlers and the
        // refresh loop, then prepares the first turn.
        onFinishedLoading();

        mProgress.setVisibility(View.GONE);

        mCurrentPlayerIndex = 0;

        startHandlers();
        resume();

        prepareTurn();
    }


    /**
     * Stops the detector and hides the overlay between turns so scans are not counted while
     * waiting. While players remain, it resets the score, shows the per-player or solo prompt and
     * shows the animated start button. Otherwise it produces the final result.
     */
    private void prepareTurn() {
        if(mCameraSource != null) mCameraSource.stopDetector();
        if(mGraphicOverlay != null) mGraphicOverlay.setVisibility(View.GONE);
        if(mGameModel != null) mGameModel.reset();
        if(mCurrentPlayerIndex < mPlayers) {
            mCurrentScore = 0;
            updateScore();
            if(module.multiplayer)
                tvScore.setText(getString(R.string.multiplayer_module_message_player_prepare_yourself, mCurrentPlayerIndex + 1));
            else
                tvScore.setText(R.string.multiplayer_module_message_solo_prepare_yourself);
            mTimerView.setVisibility(View.INVISIBLE);
            mStartButton.show();
            if(mFabStartAnimator != null) mFabStartAnimator.start();
        } else {
            // Removes every pending callback, including both timer loops, before leaving the game.
            if(handler != null) handler.removeCallbacksAndMessages(null);

            if(module.multiplayer) {
                // Averages the player scores, divides by the objective and scales to points,
                // clamped to 0..points. Example: scores 4 and 6, objective 10, points 100 gives
                // 5/10 = 0.5, so 50. With objective 0, a positive sum gives Infinity, which casts
                // to Integer.MAX_VALUE and clamps to points, while a zero sum gives NaN, which
                // casts to 0.
                float percent = 0;
                for(int i = 0; i < mScores.length; i++) {
                    percent += mScores[i];
                }
                percent = percent / (float) mScores.length / (float) module.objective;
                module.maxScore = module.points;
                module.score = (int) (percent * module.maxScore);
                module.score = Math.min(Math.max(module.score, 0), module.maxScore);

                // Sound and audio players are released before the score screen replaces this
                // fragment.
                releaseSoundPlayer();
                releaseAudioPlayer();

                SessionProvider.reportModuleScoreEvent(module);

                // This can run from the delayed callback posted by endTurn, possibly after state
                // was saved, so state loss is allowed and any failure is only logged.
                try {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(scenarioId, moduleId, mScores))
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);
                }
            } else {
                // Solo path: the single score is turned into the module score by validate.
                validate();
            }
        }

    }

    /**
     * Shows the instruction as markdown, or the ready text if there is none. It marks the game as
     * started, sets the timer views to the 3-second countdown and starts the countdown loop, which
     * calls startTurn at zero.
     */
    private void launchStartTimer() {
        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvScore, module.instruction);
        } else {
            tvScore.setText(R.string.game_module_message_ready);
        }

        mStartButton.hide();
        mGameStarted = true;

        mTimerCircle.setTimerMode(true);
        mTimerCircle.setIntervalTime(COUNTDOWN);
        mTimerCircle.setPassedTime(0, true);
        mTimerText.setTime(COUNTDOWN, false, true);
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);
        mTimerView.setVisibility(View.VISIBLE);

        // Kept as an absolute time so each 25 ms tick recomputes the remaining time, whatever the
        // delay between ticks.
        mEndTime = System.currentTimeMillis() + COUNTDOWN;
        mTimerCircle.startIntervalAnimation();
        if(handler != null) handler.post(mUpdateStartTimer);

        playSound(R.raw.countdown);
    }

    /**
     * Starts a turn. It refills the code list, resets the counters, sets the timers to the time
     * limit, starts the mUpdateTime loop and the detector, sets the model to PLAYING and starts
     * the music if the module has some.
     */
    private void startTurn() {
        updateScore();
        mQRCodes = new ArrayList<>();

        // mQRCodes is a new list, so removing found codes never touches module.codes. With no
        // codes the list is empty, no scan can match, and only the timer can end the turn.
        if(module != null && module.codes != null) mQRCodes.addAll((ArrayList) module.codes.clone());
        mCounter = 0;
        mTotal = mQRCodes.size();

        mStartTime = System.currentTimeMillis();
        mTimerCircle.setTimerMode(true);
        // The limit is in seconds, so 10 becomes 10000 ms here and in mUpdateTime.
        mTimerCircle.setIntervalTime(module.timeLimit * 1000);
        mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
        mTimerText.setTime(module.timeLimit * 1000, false, true);
        mTimerCircle.startIntervalAnimation();
        mTimerText.elapsedTimeStr(true, true);
        mTimerText.showTime(true);
        mStartButton.hide();
        mTimerView.setVisibility(View.VISIBLE);

        // Removing before posting keeps a single mUpdateTime loop running.
        if(handler != null) handler.removeCallbacks(mUpdateTime);
        if(handler != null) handler.postDelayed(mUpdateTime, 0);
        // The detector runs only from here until endTurn or prepareTurn, so codes count only
        // during play.
        if(mCameraSource != null) mCameraSource.startDetector();
        if(mGraphicOverlay != null) mGraphicOverlay.setVisibility(View.VISIBLE);
        if(mGameModel != null) mGameModel.reset();
        // endTurn acts only while the model is in this PLAYING state.
        if(mGameModel != null) mGameModel.setState(QRCodeHuntLevelModel.State.PLAYING);

        if(!Strings.isNullOrEmpty(module.music)) {
            String music = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.music));
            // The music is fetched asynchronously and loops under the key "ambiance_music", which
            // endTurn stops. Playback errors are logged and the turn goes on without music.
            ResourceLoader.downloadFile(getActivity(), music).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                    if(result != null) {
                        try {
                            audioPlayer.playTrack("ambiance_music", Uri.fromFile(result), true);
                        } catch (Exception e1) {
                            Log.e(TAG, "Error loading music", e1);
                        }

                    }
                }
            });
        }
    }

    /**
     * Reached from the timeout in mUpdateTime and from checkBarcode when every code is found. The
     * detector is stopped first. The rest runs only while the model is PLAYING, or when there is
     * no model at all.
     */
    private void endTurn(){
        handler.removeCallbacks(mUpdateTime);

        if(mCameraSource != null) mCameraSource.stopDetector();
        if(mGameModel != null && mGameModel.getState() != QRCodeHuntLevelModel.State.PLAYING) return;
        int playerScore = mCurrentScore;
        if(mGameModel != null) mGameModel.reset();
        if(mGraphicOverlay != null) mGraphicOverlay.setVisibility(View.GONE);
        if(audioPlayer != null) audioPlayer.stop("ambiance_music");
        playSound(R.raw.buzzer);
        VibrationUtil.vibratePattern(getActivity(), 0, 100);
        try {
            // A failure to store the score, such as an index past the array, is logged and
            // reported instead of being thrown.
            mScores[mCurrentPlayerIndex] = playerScore;
        } catch (Throwable e) {
            Log.e(TAG, "Error storing player score", e);
            CrashlyticsManager.logException(e);
        }
        // check success rate
        float percent = (float) playerScore / (float) Math.max(module.objective, 1);
        int message;
        if(percent >= 1.0f) {
            message = R.string.multiplayer_module_result_perfect;
        } else if(percent >= 0.75) {
            message = R.string.multiplayer_module_result_good;
        } else if(percent >= 0.33) {
            message = R.string.multiplayer_module_result_average;
        } else {
            message = R.string.multiplayer_module_result_bad;
        }

        tvScore.setText(message);
        // The index moves on before the delayed prepareTurn, which uses it to choose between
        // another turn and the results.
        mCurrentPlayerIndex++;
        if(handler != null) handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareTurn();
            }
        }, TURN_INTERVAL);
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.fab_torch) {
            toggleTorch();
        } else if(v.getId() == R.id.fab_start) {
            if(mFabStartAnimator != null) mFabStartAnimator.stop();
            launchStartTimer();
        }
    }

    @Override
    public void onEventReceived(int event, Object data) {
        if(getDestroyed()) return;
        if(event == 1) {
            mCurrentScore = (int) data;
            getActivity().runOnUiThread(() -> updateScore());
        } else if(event == 8) {
            int sound = (int) data;
            playSound(sound);
        } else if(event == 7) {
            QRCodeHuntLevelModel.State state = (QRCodeHuntLevelModel.State) data;

            if(state != QRCodeHuntLevelModel.State.WAITING) {
                if(state == QRCodeHuntLevelModel.State.GAME_OVER) {
                    // we won't use this for now
                }
            }

        }
    }

    /**
     * Pauses the game, marks it GAME_OVER and clears callbacks. The first call scores the first
     * player as score divided by objective times points, capped at points: 6 of objective 8 with
     * 100 points gives 75. A negative score counts as 0. With objective 0, a positive score gives
     * Infinity, capped to points, while 0 gives NaN, cast to 0. The score is shown, then the next
     * module loads after TRANSITION_DELAY.
     */
    private void validate() {
        setPaused(true);
        if(mGameModel != null) mGameModel.setState(QRCodeHuntLevelModel.State.GAME_OVER);
        if(handler != null) handler.removeCallbacksAndMessages(null);
        if(mValidated) {
            loadNextModule();
        } else {
            mValidated = true;
            float percent = Math.max(mScores[0], 0);
            module.maxScore = module.points;
            module.score = (int) ((percent / (float) module.objective) * module.points);

            module.score = Math.min(module.score, module.maxScore);
            SessionProvider.reportModuleScoreEvent(module);
            if(handler != null) handler.removeCallbacksAndMessages(null);
            showScore(module.score, module.maxScore);

            if(handler != null) handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);

        }
    }

    /**
     * Fills the score template with mCurrentScore.
     */
    private void updateScore() {
        tvScore.setText(getString(R.string.game_module_score_template,
                mCurrentScore));
    }

    /**
     * Any flash mode other than torch switches to torch, and torch switches to off. The icon is
     * then updated to match.
     */
    private void toggleTorch() {
        if(mCameraSource == null) return;
        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode()))
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        else
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        updateFlashButton();
    }

    /**
     * Requires mCameraSource to be non-null. Both callers meet this: createCameraSource calls it
     * right after building, and toggleTorch checks first.
     */
    private void updateFlashButton() {
        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode()))
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        else
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
    }

    /**
     * Asks in three steps. The first call per fragment instance shows the system dialog. Later, if
     * the platform says a rationale should be shown, an indefinite snackbar offers to ask again.
     * Otherwise, as after "don't ask again", the snackbar offers the app details settings screen
     * instead.
     */
    private void requestCameraPermission() {
        if(PermissionUtils.checkCameraPermission(getActivity())) return;
        if (!cameraPermissionRequested) {
            cameraPermissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.CAMERA)) {
            Snackbar.make(mContainer, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            for(int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else {
                    createCameraSource();
                    startCameraSource();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if(!PermissionUtils.checkCameraPermission(getActivity())) requestCameraPermission();
    }


    /**
     * A missing or outdated Play Services only shows its resolution dialog and does not stop the
     * start attempt. If the preview fails to start, the source is released and nulled, so the
     * torch and detector calls skip it from then on.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("all")
    protected void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
            if (dlg != null) dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Builds the detector with a multi-processor whose tracker factory reports back to this
     * fragment through onDetect*. The shared graphic starts in the error colour. The camera is
     * back-facing, 15 fps, with continuous focus.
     */
    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        SafeQRCodeDetector detector = new SafeQRCodeDetector(context);
        BarcodeGraphic barcodeGraphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorError);
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, barcodeGraphic);
        detector.setProcessor(
                new MultiProcessor.Builder(barcodeFactory).build());

        if (!detector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver just returns the current sticky broadcast. A non-null
            // result means the storage-low broadcast is in effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "Low storage error");
            }
        }

        // Creates the camera with a high resolution so that the barcode detector can detect
        // small barcodes at long distances.
        int width = 1600;
        int height = 1024;
        int pictureWidth = 2048;
        int pictureHeight = 1536;

        mCameraSource = new CameraSource.Builder(context, detector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(width, height)
                .setRequestedPictureSize(pictureWidth, pictureHeight)
                .setRequestedFps(15.0f)
                .setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();
        // The detector is stopped and the overlay hidden straight away, so nothing is scanned
        // until startTurn.
        mCameraSource.stopDetector();
        if(mGraphicOverlay != null) mGraphicOverlay.setVisibility(View.GONE);
        // Sets the torch icon to the camera's initial flash mode.
        updateFlashButton();
    }

    @Override
    public void onDetectNewItem(int id, Barcode item, BarcodeGraphic barcodeGraphic) {
        checkBarcode(item, barcodeGraphic);
    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detectionResults, Barcode item, BarcodeGraphic barcodeGraphic) {
        checkBarcode(item, barcodeGraphic);
    }

    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detectionResults, BarcodeGraphic barcodeGraphic) {

    }

    /**
     * Time of the last valid scan. For 1500 ms after it, invalid results do not recolour the
     * graphic.
     */
    private long timerScan = 0;
    /**
     * Guards the search and removal on mQRCodes.
     */
    private final Object mScanLock = new Object();

    /**
     * Detector callbacks are moved onto the handler, so counting, scoring and endTurn run on the
     * handler's thread. With no handler the scan is dropped.
     */
    private void checkBarcode(Barcode item, BarcodeGraphic barcodeGraphic) {
        if(handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean valid = false;
                synchronized (mScanLock) {
                    if (mQRCodes == null) return;
                    for (Iterator<String> i = mQRCodes.iterator(); i.hasNext(); ) {
                        String code = i.next();
                        // Both sides are trimmed and compared with the collator. Only the first
                        // match is removed, so a code listed twice needs two scans.
                        if (mCollator.compare(code.trim(), item.rawValue.trim()) == 0) {
                            valid = true;
                            i.remove();
                            break;
                        }
                    }
                }
                long time = System.currentTimeMillis();
                // A valid scan is handled at once. An invalid one only recolours when more than
                // 1500 ms have passed since the last valid scan.
                if (valid || time - timerScan > 1500) {
                    if (valid) {
                        timerScan = time;
                        barcodeGraphic.setColor(Theme.getInstance().colorConfirm);
                        playSound(R.raw.level_module_score_ring);
                        mCounter++;
                        // The model gets the reward only when it is positive.
                        if(mGameModel != null && module.reward > 0) mGameModel.addPoints(module.reward);
                        // When every code is found, the timer loop stops and the turn ends early.
                        if (mCounter >= mTotal) {
                            if(handler != null) handler.removeCallbacks(mUpdateTime);
                            endTurn();
                        }
                    } else {
                        barcodeGraphic.setColor(Theme.getInstance().colorError);
                    }
                }
            }
        });
    }


    /**
     * Runs every 25 ms on the handler. It shows the remaining time, shortens the tick interval and
     * ends the turn at zero.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if(mStartTime > 0 && module != null && module.timeLimit > 0) {
                long current = System.currentTimeMillis();
                long elapsed = current - mStartTime;
                long remaining = (module.timeLimit * 1000) - elapsed;
                // The easing gets the elapsed time, the start value 2000, the change -1800 towards
                // 200, and the full duration in ms.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, (module.timeLimit * 1000));
                // The first flag passed to setTime changes for the last 10 seconds.
                if(remaining > 10000) {
                    if (mTimerText != null) mTimerText.setTime(remaining, false, true);
                } else if(remaining <= 0) {
                    // Clearing mStartTime and returning without reposting stops this loop once
                    // time is up.
                    mStartTime = 0;
                    if(mTimerText != null) mTimerText.setTime(0, false, true);
                    endTurn();
                    return;
                } else {
                    if(mTimerText != null) mTimerText.setTime(remaining, true, true);
                }
                // Ticks on the first update and then whenever the eased interval has passed.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= current) {
                    mLastBeep = current;
                    playSound(R.raw.timer_tick);
                }

            }

            if(handler != null) handler.postDelayed(this, 25);
        }
    };

    /**
     * Same 25 ms polling for the start countdown. At zero it clears mEndTime, calls startTurn and
     * stops reposting itself.
     */
    private Runnable mUpdateStartTimer = new Runnable() {
        @Override
        public void run() {
            if(mEndTime > 0) {
                long current = System.currentTimeMillis();
                long remaining = mEndTime - current;
                if(remaining <= 0) {
                    mEndTime = 0;
                    if(mTimerText != null) mTimerText.setTime(0, false, true);
                    startTurn();
                    return;
                } else {
                    if(mTimerText != null) mTimerText.setTime(remaining, false, true);
                }
            }

            if(handler != null) handler.postDelayed(this, 25);
        }
    };

    @Override
    public boolean canGoBack() {
        // Parsed as (module non-null and multiplayer) ? !started : false. Solo modules never allow
        // back, and multiplayer ones allow it only before start is pressed.
        return module != null && module.multiplayer ? !mGameStarted : false;
    }

    /**
     * Turns gravity readings into tilt forces for the game model. activate prefers the gravity
     * sensor and falls back to the accelerometer. deactivate unregisters and nulls the manager, so
     * a later activate throws.
     */
    public static class TiltListener implements SensorEventListener {

        private SensorManager mSensorManager;
        private boolean mVertical;
        private OnTiltListener mTiltListener;

        public TiltListener(Context context, boolean vertical) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mVertical = vertical;
        }

        public void setOnTiltListener(OnTiltListener listener) {
            mTiltListener = listener;
        }

        public void activate() {
            if(mSensorManager != null) {
                Sensor gyro;
                gyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                if (gyro != null) {
                    mSensorManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
                    return;
                }

                gyro = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSensorManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);

            } else {
                // Without a sensor service there is no tilt input, so activation fails loudly.
                throw new UnsupportedOperationException("Sensors not supported");
            }
        }

        public void deactivate() {
            if(mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                // Nulling makes repeated deactivate calls harmless.
                mSensorManager = null;
            }
        }

        /**
         * Converts atan2 to degrees, adds the offset and folds the result into -90..90. Examples:
         * 120 becomes 60, and -135 becomes -45. With offset -90 the raw range is -270..90, and
         * -270 folds to 90.
         */
        private float calculate(float v1, float v2, float offset) {
            float angle = (float) Math.toDegrees(Math.atan2(v1, v2)) + offset;
            if (angle > 90) {
                angle = 180 - angle;
            }
            if (angle < -90) {
                angle = -180 - angle;
            }
            return angle;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_GRAVITY || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float ax = 0;
                float ay = 0;
                // Vertical mode measures both axes against the y reading with a -90 offset, so an
                // upright device with y = 9.81 and x = 0 gives atan2 90 - 90 = 0. Flat mode uses x
                // against -z, negated, and y against z.
                if (mVertical) {
                    ax = calculate(event.values[1], event.values[0], -90);
                    ay = calculate(event.values[1], event.values[2], -90);
                } else {
                    ax = -calculate(event.values[0], -event.values[2], 0);
                    ay = calculate(event.values[1], event.values[2], 0);
                }

                if(mTiltListener != null) {
                    // sensitivity of forces
                    mTiltListener.onTilt((ax / 90) * 9.81f, (ay / 90) * 9.81f);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // do nothing
        }
    };

    /**
     * Receives the scaled tilt values, about ±9.81 at full tilt.
     */
    public interface OnTiltListener {
        void onTilt(float forceX, float forceY);
    }
}
