/*
 * Runs one "silence" game module in which players scan a list of barcodes with the camera before a
 * per-turn time limit runs out, while microphone listening runs on a background coroutine. Loading
 * works in passes: resources are downloaded and the SilenceModel is built off the UI thread, then
 * the final UI pass starts the turn loop. Each turn goes prepareTurn, then a start-button tap,
 * then the 3 s countdown, then startTurn, then endTurn, which schedules the next prepareTurn until
 * every player has played. Timers, barcode checks and turn changes are all posted to the same
 * handler, so they run one at a time in posting order. After the last turn, multiplayer games
 * average the stored scores and open a score fragment, and solo games score player 0 in validate.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.common.base.Strings

import java.io.IOException
import java.text.Collator

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.melvirix.android.jade.R
import net.melvirix.android.jade.anim.ClickMeAnimator
import net.melvirix.android.jade.audio.record.AmplitudeEmitter
import net.melvirix.android.jade.camera.CameraSource
import net.melvirix.android.jade.camera.CameraSourcePreview
import net.melvirix.android.jade.camera.GraphicOverlay
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector
import net.melvirix.android.jade.game.engine.EventBus
import net.melvirix.android.jade.game.silence.SilenceModel
import net.melvirix.android.jade.game.silence.SilenceModel.State
import net.melvirix.android.jade.game.silence.SilenceView
import net.melvirix.android.jade.models.modules.SilenceModule
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader
import net.melvirix.android.jade.provider.SessionProvider
import net.melvirix.android.jade.ui.Theme
import net.melvirix.android.jade.ui.easing.Linear
import net.melvirix.android.jade.ui.widgets.CircleTimerView
import net.melvirix.android.jade.ui.widgets.CountingTimerView
import net.melvirix.android.jade.util.CrashlyticsManager
import net.melvirix.android.jade.util.MarkdownUtils
import net.melvirix.android.jade.util.PermissionUtils
import net.melvirix.android.jade.util.VibrationUtil

/**
 * The fragment is its own coroutine scope, its own event bus listener and its own barcode
 * detection listener, so all three kinds of callback land on this instance.
 */
class SilenceModuleFragment : GameModuleFragment<SilenceModule>(), EventBus.EventBusListener,
        BarcodeGraphicTracker.DetectionListener, CoroutineScope {

    /**
     * This is created in onViewCreated, so any launch before then fails on an uninitialised
     * lateinit property.
     */
    private lateinit var job: Job

    /**
     * Coroutines started with a plain launch run on the main dispatcher and are tied to the job
     * created for the current view.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    /**
     * Once set, a second validate call skips scoring and goes straight to loadNextModule.
     */
    private var validated: Boolean = false

    private var currentScore: Int = 0
    private var players: Int = 0
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var currentPlayerIndex: Int = 0
    /**
     * Holds one score per player, indexed by currentPlayerIndex, and is sized from players in
     * onCreate.
     */
    private var scores: IntArray? = null

    private var fabStartAnimator: ClickMeAnimator? = null

    private var gameStarted: Boolean = false

    private var container: ViewGroup? = null
    private var instructionCard: CardView? = null
    private var tvInstruction: TextView? = null
    private var gameView: SilenceView? = null
    private var progressBar: ProgressBar? = null
    private var tvScore: TextView? = null
    private var fabTorch: FloatingActionButton? = null
    private var fabStart: FloatingActionButton? = null
    private var cameraPreview: CameraSourcePreview? = null
    private var graphicOverlay: GraphicOverlay<BarcodeGraphic>? = null
    private var timerView: View? = null
    private var timerCircle: CircleTimerView? = null
    private var timerText: CountingTimerView? = null

    /**
     * This is a working copy of the module's codes for the current turn, and each matched entry is
     * removed so it can't score twice.
     */
    private var codes: ArrayList<String>? = null
    private var codeCounter: Int = 0
    private var codeTotal: Int = 0

    /**
     * Set to PRIMARY strength in onViewCreated, so code comparisons ignore case and accent
     * differences.
     */
    private var collator: Collator? = null

    // Audio recording
    internal val amplitudeEmitter = AmplitudeEmitter()
    /**
     * These are internal rather than private, so other code in the module can read and change
     * them; listen passes this fragment to SilenceModuleFragmentListenClosure.
     */
    internal var minVolume = -1
    internal var maxVolume = -1
    internal var currentVolume: Int = 0

    /**
     * This is a shared instance that secondPassLoadOnBackgroundThread clears before registering
     * this fragment.
     */
    private var eventBus = EventBus.getInstance()

    internal var gameModel: SilenceModel? = null

    private var cameraSource: CameraSource? = null
    /**
     * This marks that the system dialog was already shown once, so later calls to
     * requestCameraPermission show a snackbar instead.
     */
    private var cameraPermissionRequested: Boolean = false

    /**
     * These bound the beep interval in milliseconds: it starts at 2000 when a turn begins and is
     * eased toward 200 as the time limit is used up.
     */
    private val BEEP_INTERVAL_MAX = 2000
    private val BEEP_INTERVAL_MIN = 200
    private var lastBeep: Long = 0
    private var beepInterval: Long = BEEP_INTERVAL_MAX.toLong()

    private val beepEasing = Linear()

    /**
     * players comes from the saved state if there is one, and otherwise from the arguments set in
     * newInstance. If neither has the key, it stays 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PLAYERS)) {
                players = savedInstanceState.getInt(STATE_PLAYERS)
            }
        } else if (arguments != null) {
            if (arguments!!.containsKey(STATE_PLAYERS)) {
                players = arguments!!.getInt(STATE_PLAYERS)
            }
        }
        // The scores array is rebuilt on every creation, so scores from earlier turns don't
        // survive recreation; only the player count does.
        scores = IntArray(players)
    }

    /**
     * Only the player count is saved, under the same key used in the arguments, so onCreate reads
     * both the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PLAYERS, players)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_silence_module, container, false)
    }

    /**
     * Binds the views, wires the buttons, preloads sounds, sets up the camera if permission is
     * already granted, and then starts the staged load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh job for each view means coroutines from an earlier view can't reach this one's
        // widgets.
        job = Job()

        val container = view.findViewById<ViewGroup>(R.id.container)
        this.container = container
        instructionCard = view.findViewById(R.id.instruction_card)
        tvInstruction = view.findViewById(R.id.instruction)
        gameView = view.findViewById(R.id.game)
        progressBar = view.findViewById(android.R.id.progress)
        tvScore = view.findViewById(R.id.score)
        fabStart = view.findViewById(R.id.fab_start)
        fabTorch = view.findViewById(R.id.fab_torch)
        cameraPreview = view.findViewById(R.id.camera_preview)
        graphicOverlay = view.findViewById(R.id.graphic_overlay)
        timerView = view.findViewById(R.id.timer)
        timerText = view.findViewById(R.id.timer_text)
        timerCircle = view.findViewById(R.id.timer_circle)

        // The pulsing animation on the start button is stopped on tap and restarted in prepareTurn
        // for each new player.
        fabStartAnimator = ClickMeAnimator(fabStart)

        fabStart?.setOnClickListener {
            fabStartAnimator?.stop()
            launchStartTimer()
        }

        fabTorch?.setOnClickListener {
            toggleTorch()
        }

        soundPlayer?.let {
            it.loadSound(R.raw.countdown)
            it.loadSound(R.raw.score_ring)
            it.loadSound(R.raw.level_module_score_ring)
            it.loadSound(R.raw.penalty_buzzer)
        }

        // Without a module there is nothing to load, so the method stops before the camera, the
        // load and the theme are set up.
        module ?: return

        // A missing or non-positive time limit becomes 10 seconds, which gives the 10000 ms used
        // by the turn timer in startTurn.
        if (module?.timeLimit ?: 0 <= 0) {
            module?.timeLimit = 10
        }

        updateScore()

        collator = Collator.getInstance()
        collator?.strength = Collator.PRIMARY
        // If permission is missing here, onRequestPermissionsResult creates the camera source
        // later.
        if (PermissionUtils.checkCameraPermission(activity)) {
            createCameraSource()
        } // else will be created on permissions callback


        // This starts the load passes that end in finalPassLoadOnUiThread and the first
        // prepareTurn.
        loadGame()

        val instruction = module?.instruction
        if (instruction != null && (instruction.length ?: 0) > 0) {
            MarkdownUtils.applyMarkdown(tvInstruction, module?.instruction)
            instructionCard?.visibility = View.VISIBLE
        } else {
            instructionCard?.visibility = View.GONE
        }

        applyTheme()
    }

    /**
     * Both permissions are checked on every resume. Camera is requested through the fragment, and
     * audio through the activity via ensurePermissionAllowed.
     */
    override fun onResume() {
        super.onResume()

        if (!PermissionUtils.checkCameraPermission(activity)) {
            requestCameraPermission()
        } else {
            startCameraSource()
        }

        // When permission is missing, ensurePermissionAllowed sends the request and returns false,
        // and listening then starts from onRequestPermissionsResult.
        if (ensurePermissionAllowed()) {
            startListening()
        }
    }

    /**
     * Listening and the camera preview are stopped while the fragment is hidden, and onResume
     * starts both again.
     */
    override fun onPause() {
        super.onPause()
        stopListening()
        cameraPreview?.stop()
    }

    /**
     * Listening is stopped and the job is cancelled before the preview is released, so later
     * coroutines don't touch views that are going away.
     */
    override fun onDestroyView() {
        stopListening()
        launch {
            job.cancel()
        }
        (fabStartAnimator)?.release()

        cameraPreview?.release()
        super.onDestroyView()
    }

    /**
     * Besides the base resume, this restarts UI refreshes of the game view through
     * uiRefreshHandler.
     */
    override fun resume() {
        super.resume()
        uiRefreshHandler?.start(gameView)
    }

    /**
     * Unlinks the model from the view and drops it.
     */
    override fun onDestroyHelper() {
        gameView?.model = null
        gameModel = null
    }

    /**
     * Each request code has its own branch, and only the first grant result is read because each
     * request asks for a single permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQ_PERMISSIONS_RECORD_AUDIO -> {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startListening()
                } else {
                    Log.e(TAG, "No permission to record - please grant and retry!")
                }
            }
            REQUEST_CAMERA -> if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createCameraSource()
                startCameraSource()
            } else {
                Log.e(TAG, "Camera permission denied")
                // Asking again after a denial reaches the snackbar branches of
                // requestCameraPermission, because cameraPermissionRequested is already set by
                // then.
                requestCameraPermission()
            }
        }
    }

    override fun applyTheme() {
        super.applyTheme()

        Theme.getInstance().apply(view?.findViewById<View>(R.id.score_card) as CardView)
        Theme.getInstance().apply(progressBar)
        Theme.getInstance().apply(fabStart)
        Theme.getInstance().applyPrimary(fabTorch)
        Theme.getInstance().apply(timerText)
        Theme.getInstance().apply(timerCircle)
        Theme.getInstance().applyForCardviewText(tvScore)
        Theme.getInstance().apply(instructionCard)
        Theme.getInstance().applyForCardviewText(tvInstruction)
    }

    /**
     * Returns true only when RECORD_AUDIO is granted. Otherwise it sends the request, or does
     * nothing if there is no activity, and returns false.
     */
    private fun ensurePermissionAllowed(): Boolean {
        val activity = activity
        if (activity != null) {
            val allowed = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            if (allowed) {
                return true
            } else {
                // The request goes through the activity, so the result arrives in the activity's
                // callback rather than necessarily here.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO),
                        REQ_PERMISSIONS_RECORD_AUDIO)
            }
        }

        return false
    }

    /**
     * Listening is launched on the main scope, which in turn starts an IO coroutine in listen.
     */
    private fun startListening() {
        launch {
            listen()
        }
    }

    private fun stopListening() {
        launch {
            amplitudeEmitter.stop()
        }
    }

    /**
     * The nested launch runs on the IO dispatcher as a child of the fragment's job, so cancelling
     * the job also stops it.
     */
    private fun listen() {
        launch(Dispatchers.IO) {
            // The closure is given this fragment and the IO coroutine's scope.
            SilenceModuleFragmentListenClosure(this@SilenceModuleFragment)(this)
        }
    }

    /**
     * The frame delta is truncated to whole milliseconds, and the model is frozen while paused.
     */
    override fun update(deltaMs: Float) {
        if (!paused) {
            gameModel?.update(deltaMs.toLong())
        }
    }

    override fun firstPassLoadOnUiThread() {
        super.firstPassLoadOnUiThread()
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Runs off the UI thread. Each optional resource that is named by the module is downloaded
     * synchronously before the model is built.
     */
    override fun secondPassLoadOnBackgroundThread() {
        super.secondPassLoadOnBackgroundThread()

        // Unlike the other resources, background goes through module!!, so this pass expects a
        // loaded module.
        if (!Strings.isNullOrEmpty(module!!.background)) {
            ResourceLoader.downloadFileSync(activity!!, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module!!.background)))
        }

        if (module?.music != null && (module?.music?.length ?: 0) > 0) {
            ResourceLoader.downloadFileSync(activity!!, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module?.music)))
        }

        if (module?.counterBackground != null && (module?.counterBackground?.length ?: 0) > 0) {
            ResourceLoader.downloadFileSync(activity!!, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module!!.counterBackground)))
        }

        if (module?.counterNeedle != null && (module?.counterNeedle?.length ?: 0) > 0) {
            ResourceLoader.downloadFileSync(activity!!, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module!!.counterNeedle)))
        }

        if (module?.counterCover != null && (module?.counterCover?.length ?: 0) > 0) {
            ResourceLoader.downloadFileSync(activity!!, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module!!.counterCover)))
        }

        // The destroyed check comes after the slow downloads, so a fragment torn down meanwhile
        // doesn't register itself or build a model.
        if (destroyed) return
        // Clearing the listeners first makes this fragment the only bus listener, so game events
        // reach only onEventReceived here.
        eventBus.clearListeners()
        eventBus.register(this)
        // The model gets the application context.
        val model = SilenceModel(activity!!.applicationContext, module!!)
        gameModel = model
        gameView?.model = model
    }

    /**
     * On the UI thread this hides the progress bar, restarts the turn loop at player 0, starts the
     * handlers and resume, and then sets up the first turn.
     */
    override fun finalPassLoadOnUiThread() {
        super.finalPassLoadOnUiThread()
        onFinishedLoading()
        progressBar?.visibility = View.GONE
        currentPlayerIndex = 0
        startHandlers()
        resume()
        prepareTurn()
    }

    /**
     * Turn dispatcher: it runs before each player's turn and once more after the last, when it
     * finishes the module.
     */
    private fun prepareTurn() {
        // Detection is stopped between turns so scans don't count before startTurn.
        cameraSource?.stopDetector()
        graphicOverlay?.visibility = View.GONE

        // While players remain, the model and score are reset and the start button waits for the
        // next player's tap.
        if (currentPlayerIndex < players) {
            gameModel?.reset()

            currentScore = 0
            updateScore()

            timerView?.visibility = View.INVISIBLE
            fabStart?.show()
            fabStartAnimator?.start()

            val instruction = module?.instruction
            if (instruction != null && (instruction.length ?: 0) > 0) {
                MarkdownUtils.applyMarkdown(tvInstruction, module!!.instruction)
                instructionCard?.visibility = View.VISIBLE
            } else {
                instructionCard?.visibility = View.GONE
            }

            if (module?.multiplayer == true) {
                tvScore?.text = getString(R.string.multiplayer_module_message_player_prepare_yourself, currentPlayerIndex + 1)
            } else {
                tvScore?.setText(R.string.multiplayer_module_message_solo_prepare_yourself)
            }
        } else {
            // All pending timer and turn callbacks are removed before the module is finished.
            handler.removeCallbacksAndMessages(null)

            // Multiplayer example: scores [2, 6] average 4; with objective 4 that is 1.0, so with
            // 100 points the module score is 100. The result is clamped to the range 0 to
            // maxScore.
            if (module?.multiplayer == true) {
                val objective: Float
                val scores = scores
                var avgScore = when {
                    scores != null -> scores.sum().toFloat() / scores.size.toFloat()
                    else -> 0f
                }

                // A missing or zero objective becomes 1, which avoids dividing by zero.
                objective = Math.max(module?.objective?.toFloat() ?: 0f, 1f)
                avgScore /= objective

                module?.let {
                    it.maxScore = it.points
                    it.score = (avgScore * it.maxScore).toInt()
                    it.score = Math.min(Math.max(it.score, 0), it.maxScore)
                }

                // The players are released before the score fragment replaces this one and its
                // scores are handed over.
                releaseSoundPlayer()
                releaseAudioPlayer()
                SessionProvider.reportModuleScoreEvent(module)
                try {
                    fragmentManager?.beginTransaction()
                            ?.replace(R.id.container, MultiplayerModuleScoreFragment.newInstance(scenarioId, moduleId, scores))
                            ?.addToBackStack(null)
                            ?.commitAllowingStateLoss()
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading module fragment", e)
                }
            } else {
                validate()
            }
        }
    }

    /**
     * Shows the COUNTDOWN (3000 ms) on both timer widgets and posts updateStartTimerRunnable,
     * which calls startTurn once endTime has passed.
     */
    private fun launchStartTimer() {
        tvScore?.setText(R.string.game_module_message_ready)

        fabStart?.hide()
        instructionCard?.visibility = View.VISIBLE

        gameStarted = true

        timerCircle?.let {
            it.setTimerMode(true)
            it.setIntervalTime(COUNTDOWN.toLong())
            it.setPassedTime(0, true)
            it.startIntervalAnimation()
        }

        timerText?.let {
            it.setTime(COUNTDOWN.toLong(), false, true)
            it.elapsedTimeStr(true, true)
            it.showTime(true)
        }

        timerView?.visibility = View.VISIBLE

        // endTime is an absolute wall-clock deadline, and the runnable compares it with the
        // current time.
        endTime = System.currentTimeMillis() + COUNTDOWN
        handler.post(updateStartTimerRunnable)

        playSound(R.raw.countdown, 0.1f)
    }

    /**
     * Copies the module's codes into a fresh list, starts the turn clock, turns on detection and
     * sets the model to PLAYING.
     */
    private fun startTurn() {
        updateScore()

        // A fresh copy for each turn means every player must find the full set again, because
        // matches only remove from this copy.
        codes = ArrayList()
        if (module?.codes != null) {
            codes!!.addAll(ArrayList(module!!.codes))
        }
        codeCounter = 0
        // With no codes, codeTotal is 0 and nothing can match, so the turn ends only when the time
        // runs out.
        codeTotal = codes?.size ?: 0

        // startTime is also the running flag for updateTimeRunnable, which does nothing while it
        // is 0.
        startTime = System.currentTimeMillis()

        timerCircle?.let {
            it.setTimerMode(true)
            // The time limit is in seconds, so for example 10 becomes 10000 ms here.
            it.setIntervalTime((module?.timeLimit ?: 0) * 1000.toLong())
            it.setPassedTime(System.currentTimeMillis() - startTime, true)
            it.startIntervalAnimation()
        }

        timerText?.let {
            it.setTime((module?.timeLimit ?: 0) * 1000.toLong(), false, true)
            it.elapsedTimeStr(true, true)
            it.showTime(true)
        }

        fabStart?.hide()
        instructionCard?.visibility = View.GONE
        timerView?.visibility = View.VISIBLE

        // Any pending tick is removed first, so only one updateTimeRunnable loop runs at a time.
        handler.removeCallbacks(updateTimeRunnable)
        handler.post(updateTimeRunnable)

        // Detection starts only now, together with the overlay, so barcodes seen before the
        // countdown ends are ignored.
        cameraSource?.startDetector()
        graphicOverlay?.visibility = View.VISIBLE

        gameModel?.reset()
        gameModel?.state = State.PLAYING
    }

    /**
     * Reached either from the timer running out or from the last code being matched. The timer and
     * the detector are stopped in both cases.
     */
    private fun endTurn() {
        handler.removeCallbacks(updateTimeRunnable)

        cameraSource?.stopDetector()

        // Scoring runs only while the model is in PLAYING, the state set by startTurn, and
        // otherwise the method stops after halting the timer.
        if (gameModel?.state !== State.PLAYING) {
            return
        }

        // currentScore is read here, before the model is reset.
        val score = currentScore

        gameModel?.reset()
        graphicOverlay?.visibility = View.GONE

        audioPlayer?.stop("ambiance_music")
        playSound(R.raw.buzzer)
        VibrationUtil.vibratePattern(activity, *longArrayOf(0, 100))

        // The try keeps a failed store from stopping the turn change; the error is logged and
        // reported instead.
        try {
            scores?.set(currentPlayerIndex, score)
        } catch (e: Throwable) {
            Log.e(TAG, "Error storing player score", e)
            CrashlyticsManager.logException(e)
        }

        val objective = Math.max(module?.objective?.toFloat() ?: 0f, 1f)
        val message: Int

        // Example: score 3 with objective 4 gives 0.75, which is "good"; score 1 gives 0.25, which
        // is "bad". Reaching the objective gives "perfect".
        val progress = score.toFloat() / objective
        if (progress >= 1) {
            message = R.string.multiplayer_module_result_perfect
        } else if (progress >= 0.75) {
            message = R.string.multiplayer_module_result_good
        } else if (progress >= 0.33) {
            message = R.string.multiplayer_module_result_average
        } else {
            message = R.string.multiplayer_module_result_bad
        }

        tvScore?.setText(message)

        // The player index moves on before prepareTurn is posted TURN_INTERVAL (5000 ms) later, so
        // that call sees the next player or the end of the game.
        currentPlayerIndex++

        handler.postDelayed({ prepareTurn() }, TURN_INTERVAL.toLong())
    }

    /**
     * The per-turn clock re-posts itself every 25 ms until the remaining time reaches zero. It
     * then clears startTime and calls endTurn without re-posting.
     */
    private val updateTimeRunnable = object : Runnable {
        override fun run() {
            // The clock does nothing until startTurn sets startTime and the time limit is
            // positive, but it keeps polling.
            if (startTime > 0 && module?.timeLimit ?: 0 > 0) {
                val currentTime = System.currentTimeMillis()
                val elapsedTime = currentTime - startTime
                val remainingTime = module!!.timeLimit * 1000 - elapsedTime

                // The easing is given the elapsed time, a start of 2000, a change of -1800 (200 -
                // 2000) and the whole limit in milliseconds as its duration.
                beepInterval = beepEasing.easeIn(elapsedTime.toDouble(), BEEP_INTERVAL_MAX.toDouble(), (BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX).toDouble(), (module!!.timeLimit * 1000).toDouble()).toLong()

                // The two branches call setTime the same way except for the flag: false while more
                // than 10 s remain and true in the last 10 s.
                if (remainingTime > 10000) {
                    timerText?.setTime(remainingTime, false, true)
                } else if (remainingTime > 0) {
                    timerText?.setTime(remainingTime, true, true)
                } else {
                    // startTime is cleared before endTurn, so any tick still queued does nothing.
                    startTime = 0
                    timerText?.setTime(0, false, true)
                    endTurn()
                    return
                }

                if (lastBeep + beepInterval <= currentTime) {
                    lastBeep = currentTime
                }
            }
            handler.postDelayed(this, 25)
        }
    }

    /**
     * The pre-turn countdown polls every 25 ms against endTime, then clears it and calls startTurn
     * once, without re-posting.
     */
    private val updateStartTimerRunnable = object : Runnable {
        override fun run() {
            if (endTime > 0) {
                val currentTime = System.currentTimeMillis()
                val remainingTime = endTime - currentTime

                if (remainingTime <= 0) {
                    endTime = 0
                    timerText?.setTime(0, false, true)
                    startTurn()
                    return
                }

                timerText?.setTime(remainingTime, false, true)
            }

            handler.postDelayed(this, 25)
        }
    }

    /**
     * Events are dropped after destroy. Each type has a fixed payload type, and the data is cast
     * to it directly.
     */
    override fun onEventReceived(type: Int, data: Any?) {
        if (destroyed) {
            return
        }

        when (type) {
            8 -> playAudio(data as Int, false)

            7 -> when (data as State) {
                else -> {}
            }

            // The score arrives as the payload and may come from outside the UI thread, so the
            // text update is posted to the handler.
            1 -> {
                currentScore = data as Int
                handler.post { updateScore() }
            }
        }
    }

    /**
     * Solo finish: pauses the game, stops all callbacks and listening, scores player 0, reports
     * the result and loads the next module after TRANSITION_DELAY (1750 ms).
     */
    private fun validate() {
        paused = true
        gameModel?.state = State.GAME_OVER

        handler.removeCallbacksAndMessages(null)
        stopListening()

        // validated makes this run only once: a second call skips scoring and reporting.
        if (validated) {
            loadNextModule()
            return
        }
        validated = true

        // Example: a score of 3 with objective 4 and 100 points gives 3 / 4 * 100 = 75, capped at
        // maxScore. Negative scores are first raised to 0.
        val points = Math.max(scores!![0].toFloat(), 0f)

        handler.removeCallbacksAndMessages(null)

        module?.let {
            it.maxScore = it.points
            it.score = (points / it.objective * it.points).toInt()
            it.score = Math.min(it.score, it.maxScore)
            showScore(it.score, it.maxScore)
        }

        SessionProvider.reportModuleScoreEvent(module)

        handler.postDelayed({ loadNextModule() }, TRANSITION_DELAY.toLong())
    }

    private fun updateScore() {
        tvScore?.text = getString(R.string.game_module_score_template, currentScore)
    }

    /**
     * Switches between torch and off depending on the current flash mode, then updates the button
     * icon to match. Without a camera source it does nothing.
     */
    private fun toggleTorch() {
        cameraSource?.let {
            if (Camera.Parameters.FLASH_MODE_TORCH == it.getFlashMode()) {
                it.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
            } else {
                it.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
            }

            updateFlashButton()
        }

    }

    private fun updateFlashButton() {
        // With no camera source the mode counts as off, so the button shows the flash-off icon.
        val flashMode = cameraSource?.getFlashMode() ?: Camera.Parameters.FLASH_MODE_OFF
        if (Camera.Parameters.FLASH_MODE_TORCH == flashMode) {
            fabTorch?.setImageResource(R.drawable.ic_flash_on)
        } else {
            fabTorch?.setImageResource(R.drawable.ic_flash_off)
        }
    }

    /*  Camera and detector code  */

    /**
     * Request permission to use launch_camera in this application.
     */
    private fun requestCameraPermission() {
        // The order of steps is: return if already granted; on the first call show the system
        // dialog; after that show a rationale snackbar if Android says to; otherwise offer a link
        // to the app's settings screen.
        if (PermissionUtils.checkCameraPermission(activity)) {
            return
        }

        if (!cameraPermissionRequested) {
            cameraPermissionRequested = true
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!,
                        Manifest.permission.CAMERA)) {
            // Show a dialog explaining permission and request permission when user interacts with button.
            Snackbar.make(container!!, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok) {
                        // Request the launch_camera permission after the user views the rationale
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                    }
                    .show()
        } else {
            // Send the user to the app settings to grant the launch_camera permission
            Snackbar.make(container!!, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings) {
                        // This opens this app's details page in system settings, where the user
                        // can grant the camera permission by hand.
                        val intent = Intent().apply {
                            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            data = Uri.fromParts("package", it.context.packageName, null)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(intent)
                    }
                    .show()
        }
    }

    /**
     * Starts or restarts the launch_camera source, if it exists. If the launch_camera source doesn't exist yet
     * (e.g., because onResume was called before the source was created), this will be called again
     * when the launch_camera source is created.
     */
    @Throws(SecurityException::class)
    protected fun startCameraSource() {
        // check that the device has play services available.
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                activity!!.applicationContext)
        // A Play services problem only shows the error dialog, and the method still goes on to try
        // the camera.
        if (code != ConnectionResult.SUCCESS) {
            val dlg = GoogleApiAvailability.getInstance().getErrorDialog(
                    activity!!, code, REQUEST_GMS)
            dlg?.show()
        }

        // The property is copied to a local, so the null check and the start call use the same
        // source.
        val cameraSource = cameraSource
        if (cameraSource != null) {
            // If the preview fails to start, the source is released and cleared, so later resumes
            // skip starting it until a new one is created.
            try {
                cameraPreview?.start(cameraSource, graphicOverlay)
            } catch (e: IOException) {
                Log.e(TAG, "Unable to start camera source", e)
                cameraSource.release()
                this.cameraSource = null
            }

        }
    }

    /**
     * Creates the launch_camera source.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the barcode detector to detect small barcodes
     * at long distances.
     */
    private fun createCameraSource() {

        val context = activity!!.applicationContext

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        val barcodeDetector = SafeQRCodeDetector(context)
        // Each tracked barcode gets its graphic in the error colour at first, and checkBarcode
        // switches it to the confirm colour on a match.
        val barcodeFactory = BarcodeTrackerFactory(this, graphicOverlay, BarcodeGraphic(graphicOverlay, Theme.getInstance().colorError))
        barcodeDetector.setProcessor(
                MultiProcessor.Builder<Barcode>(barcodeFactory).build())

        // The camera source is still built when the detector isn't operational, so the preview
        // runs even if no barcodes are reported yet.
        if (!barcodeDetector.isOperational) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available")

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            val hasLowStorage = activity?.registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null

            // A non-null sticky broadcast for ACTION_DEVICE_STORAGE_LOW is taken to mean storage
            // is low.
            if (hasLowStorage) {
                Log.w(TAG, "Low storage error")
            }
        }

        // Creates the launch_camera with a higher resolution so that small barcodes
        // can be detected at long distances.
        cameraSource = CameraSource.Builder(context, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedPictureSize(2048, 1536)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build()

        // The detector and overlay start off, and startTurn turns them on when play begins.
        cameraSource?.stopDetector()
        graphicOverlay?.visibility = View.GONE

        updateFlashButton()
    }

    /**
     * Only new detections are checked, so a barcode that stays in view is checked once for each
     * track.
     */
    override fun onDetectNewItem(id: Int, item: Barcode, graphic: BarcodeGraphic) {
        checkBarcode(item, graphic)
    }

    override fun onDetectMissing(detectionResults: Detector.Detections<Barcode>, graphic: BarcodeGraphic) {

    }

    override fun onDetectUpdate(detectionResults: Detector.Detections<Barcode>, item: Barcode, graphic: BarcodeGraphic) {

    }

    /**
     * The check is posted to the handler, so changes to codes, codeCounter and the call to endTurn
     * run in order with the timer runnables on the same handler.
     */
    private fun checkBarcode(barcode: Barcode, graphic: BarcodeGraphic) {
        handler.post {
            // codes is null before the first startTurn, so early detections are ignored.
            codes ?: return@post
            var found = false
            for (code in codes!!) {
                // Both sides are trimmed and compared at PRIMARY strength, so for example "abc "
                // matches "ABC". Only the first match is removed, so a code listed twice has to be
                // scanned twice.
                if (collator?.compare(code.trim(), barcode.rawValue.trim()) == 0) {
                    codes!!.remove(code)
                    found = true
                    break
                }
            }
            if (found) {
                graphic.setColor(Theme.getInstance().colorConfirm)
                VibrationUtil.vibratePattern(activity, *longArrayOf(0, 100))
                codeCounter++

                gameModel?.addPoints(module?.reward ?: 0)

                // Once every code of this turn has been matched, the turn ends early without
                // waiting for the time limit.
                if (codeCounter >= codeTotal) {
                    endTurn()
                }
            } else {
                graphic.setColor(Theme.getInstance().colorError)
            }
        }
    }

    /**
     * Back navigation is allowed only in multiplayer and only before the first countdown has
     * started.
     */
    override fun canGoBack(): Boolean {
        return module?.multiplayer == true && !gameStarted
    }

    companion object {
        internal val TAG = SilenceModuleFragment::class.java.simpleName

        // intent request codes
        private const val REQ_PERMISSIONS_RECORD_AUDIO = 3333

        /**
         * This key is shared by the arguments and the saved instance state.
         */
        private val STATE_PLAYERS = "players"
        /**
         * These are in milliseconds: COUNTDOWN is the pre-turn countdown, and TURN_INTERVAL is the
         * pause before the next prepareTurn.
         */
        private val COUNTDOWN = 3000
        private val TURN_INTERVAL = 5000

        /**
         * These request codes must stay different from REQ_PERMISSIONS_RECORD_AUDIO so that
         * onRequestPermissionsResult can tell the results apart.
         */
        private val REQUEST_CAMERA = 2222
        private val REQUEST_GMS = 1111

        /**
         * This is the delay in milliseconds between showing the solo score and loading the next
         * module.
         */
        private val TRANSITION_DELAY = 1750

        /**
         * The single-player form passes 1 as the player count, so scores has one slot, which
         * validate reads.
         */
        @JvmStatic
        fun newInstance(scenarioId: String, moduleId: String): ModuleFragment<SilenceModule> {
            return newInstance(scenarioId, moduleId, 1)
        }

        @JvmStatic
        fun newInstance(scenarioId: String, moduleId: String, players: Int): ModuleFragment<SilenceModule> {
            val fragment = SilenceModuleFragment()

            // Supply scenarioId and moduleId input as an argument.
            val args = Bundle()
            // The scenario and module ids are stored under these keys in the arguments Bundle,
            // next to the player count under STATE_PLAYERS.
            args.putString("scenario", scenarioId)
            args.putString("module", moduleId)
            args.putInt(STATE_PLAYERS, players)
            fragment.arguments = args

            return fragment
        }
    }
}
