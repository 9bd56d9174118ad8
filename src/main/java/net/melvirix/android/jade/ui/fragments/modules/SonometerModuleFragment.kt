/*
 * Runs a timed, microphone-driven game module that scores one or more players in turns. Loading
 * happens in three passes: the UI pass shows the spinner, the background pass downloads the module
 * media, registers this fragment on the event bus and builds a SonometerModel for the
 * SonometerView, and the final UI pass starts the handlers and prepares the first turn. Each turn
 * runs prepareTurn, then the start button, launchStartTimer's countdown, startTurn and endTurn,
 * with two self-reposting runnables on the shared handler driving both timers. Scores arrive as
 * event-bus events into currentScore, and endTurn files them into scores at currentPlayerIndex.
 * Microphone capture runs in coroutines tied to job, started on resume once recording permission
 * is held and stopped on pause.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.common.base.Strings
import com.koushikdutta.async.future.FutureCallback

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.melvirix.android.jade.R
import net.melvirix.android.jade.anim.ClickMeAnimator
import net.melvirix.android.jade.audio.record.AmplitudeEmitter
import net.melvirix.android.jade.game.engine.EventBus
import net.melvirix.android.jade.game.sonometer.SonometerModel
import net.melvirix.android.jade.game.sonometer.SonometerModel.State
import net.melvirix.android.jade.game.sonometer.SonometerView
import net.melvirix.android.jade.models.modules.SonometerModule
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader
import net.melvirix.android.jade.provider.SessionProvider
import net.melvirix.android.jade.ui.Theme
import net.melvirix.android.jade.ui.easing.Linear
import net.melvirix.android.jade.ui.widgets.CircleTimerView
import net.melvirix.android.jade.ui.widgets.CountingTimerView
import net.melvirix.android.jade.util.CrashlyticsManager
import net.melvirix.android.jade.util.MarkdownUtils
import net.melvirix.android.jade.util.VibrationUtil

/*
 * In multiplayer mode, the fragment runs one timed turn per player.
 * Before each turn the model is reset and a start button is shown; pressing it runs a countdown,
 * after which the turn timer starts.
 *
 * When the timer runs out, the player's score is stored, a result message shows up, and the next
 * player's turn is prepared. Once every player has played, the average score is reported.
 */
class SonometerModuleFragment : GameModuleFragment<SonometerModule>(), EventBus.EventBusListener,
                                CoroutineScope {
    private var background: ImageView? = null
    private var instructionCard: CardView? = null
    private var tvInstruction: TextView? = null
    private var tvScore: TextView? = null
    private var progressBar: ProgressBar? = null
    private var fabStart: FloatingActionButton? = null

    // "three.. two.. one.." timer for the intro
    private var timerView: View? = null
    private var timerText: CountingTimerView? = null
    private var timerCircle: CircleTimerView? = null

    // Current player score
    private var currentScore: Int = 0

    // All the scores
    private var scores: IntArray? = null

    // Game model used to calc and update score
    internal var gameModel: SonometerModel? = null

    // Displays the model
    private var gameView: SonometerView? = null

    /**
     * Set by the first validate call, so a second call skips scoring and goes straight to the next
     * module.
     */
    private var validated = false

    // Start button animation
    private var fabStartAnimator: ClickMeAnimator? = null

    // How many players need to play
    private var players: Int = 0

    // Index of current player
    private var currentPlayerIndex = 0

    /**
     * Set when the start button is first pressed and never cleared in this class; canGoBack reads
     * it.
     */
    private var gameStarted: Boolean = false

    // Turn timing
    private var startTime: Long = 0
    /**
     * Wall-clock end of the start countdown in ms; zero means no countdown is pending.
     */
    private var endTime: Long = 0
    /**
     * Time of the last tick sound; a new tick plays once now reaches lastBeep plus beepInterval.
     */
    private var lastBeep: Long = 0
    private var beepInterval: Long = BEEP_INTERVAL_MAX.toLong()
    private val beepEasing = Linear()

    // Recorder related
    internal val amplitudeEmitter = AmplitudeEmitter()
    /**
     * These are internal rather than private, so other code in the same module can read and write
     * them.
     */
    internal var currentVolume = 0
    internal var minVolume = -1
    internal var maxVolume = -1
    private var eventBus = EventBus.getInstance()

    /**
     * Polls the start countdown every 25 ms; it only needs to be posted while endTime is set.
     */
    private val updateStartTimerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (endTime > 0) {
                val now = System.currentTimeMillis()
                val diffMs = endTime - now
                // On expiry endTime is cleared and the method returns without reposting, so
                // startTurn runs exactly once for this countdown.
                if (diffMs <= 0) {
                    endTime = 0
                    timerText?.setTime(0, false, true)
                    startTurn()
                    return
                } else {
                    timerText?.setTime(diffMs, false, true)
                }
            }
            // Keeps polling while no countdown is pending, since the only exits are the expiry
            // branch above.
            handler.postDelayed(this, 25)
        }
    }

    /**
     * Polls the turn timer every 25 ms, updating the display, the tick sound and ending the turn
     * at the limit.
     */
    private val updateTimeRunnable: Runnable = object : Runnable {
        override fun run() {
            // startTime of zero means no turn is running; the runnable then just reposts itself
            // idle.
            if (startTime > 0) {
                if ((module?.timeLimit ?: 0) > 0) {
                    val now = System.currentTimeMillis()
                    val elapsedMs = now - startTime
                    // Remaining ms: with a 10 s limit and 4000 ms elapsed, diffMs is 6000. The
                    // beep interval is eased from elapsed ms, with start value 2000, change -1800
                    // and duration equal to the limit in ms.
                    val diffMs = module!!.timeLimit * 1000 - elapsedMs

                    // Shorten beep interval over time
                    beepInterval =
                        beepEasing.easeIn(elapsedMs.toDouble(), BEEP_INTERVAL_MAX.toDouble(),
                            (BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX).toDouble(), module!!.timeLimit * 1000.0 ).toLong()

                    // Display countdown
                    if (diffMs > 10 * 1000) {
                        // More than ten seconds left uses the first display flag false; the last
                        // ten seconds switch it to true.
                        timerText?.setTime(diffMs, false, true)
                    } else if (diffMs <= 0) {
                        // Clearing startTime first keeps this runnable idle if it were to run
                        // again before endTurn removes it.
                        startTime = 0
                        timerText?.setTime(0, false, true)
                        endTurn()
                        return
                    } else {
                        timerText?.setTime(diffMs, true, true)
                    }

                    // With beepInterval 2000 and lastBeep 5000, the next tick plays once now
                    // reaches 7000.
                    if (lastBeep + beepInterval <= now) {
                        lastBeep = now
                        playSound(R.raw.timer_tick, 0.3f)
                    }
                }
            }
            handler.postDelayed(this, 25)
        }
    }

    /**
     * Created in onViewCreated; coroutineContext reads it, so launch must not be called before the
     * view exists.
     */
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Player count comes from saved state when restoring, else from the arguments set by
     * newInstance, else stays 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PLAYERS)) {
                players = savedInstanceState.getInt(STATE_PLAYERS)
            }
        } else if (arguments != null && arguments!!.containsKey(STATE_PLAYERS)) {
            players = arguments!!.getInt(STATE_PLAYERS)
        }

        // Only the player count is saved, so after a restore the scores array starts again with
        // all zeros.
        scores = IntArray(players)
    }

    /**
     * Keeps the player count across recreation so onCreate can size scores again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PLAYERS, players)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sonometer_module, container, false)
    }

    /**
     * Binds views and the start button, then applies the module's background, instruction and
     * theme.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh Job per view, so coroutines from a destroyed view are not reused.
        job = Job()

        // Bind to view
        background = view.findViewById(R.id.background)
        instructionCard = view.findViewById(R.id.instruction_card)
        tvInstruction = view.findViewById(R.id.instruction)
        gameView = view.findViewById(R.id.game)
        progressBar = view.findViewById(android.R.id.progress)
        tvScore = view.findViewById(R.id.score)
        fabStart = view.findViewById(R.id.fab_start)
        timerView = view.findViewById(R.id.timer)
        timerText = view.findViewById(R.id.timer_text)
        timerCircle = view.findViewById(R.id.timer_circle)
        fabStartAnimator = ClickMeAnimator(fabStart)
        // Pressing start stops the attention animation and begins the countdown.
        fabStart?.setOnClickListener {
            fabStartAnimator?.stop()
            launchStartTimer()
        }
        // Loaded early so launchStartTimer can play the countdown sound without waiting.
        soundPlayer?.loadSound(R.raw.countdown)
        // Without a module the views stay bound but nothing is loaded or themed.
        if (module == null) {
            return
        }
        // A zero or negative limit falls back to 10, so the turn timer always has a positive
        // length.
        if ((module?.timeLimit ?: 0) <= 0) {
            module?.timeLimit = 10
        }

        // Cleared first so a module without a background does not keep an earlier image.
        background?.setImageBitmap(null)
        if (module?.background != null && module?.background?.isNotEmpty() == true) {
            val resource =
                DataProvider.getResource(module?.background)
            ResourceLoader.loadPictureResource(activity!!, resource, background)
        }
        // Shows the score line with currentScore 0 before the game loads.
        updateScore()
        loadGame()
        if (module?.instruction != null && module?.instruction?.isNotEmpty() == true) {
            MarkdownUtils.applyMarkdown(tvInstruction, module?.instruction)
            instructionCard?.visibility = View.VISIBLE
        } else {
            instructionCard?.visibility = View.GONE
        }
        applyTheme()
    }

    /**
     * Listening only starts here when permission is already held; otherwise a request is made
     * instead.
     */
    override fun onResume() {
        super.onResume()
        if (ensurePermissionAllowed()) {
            startListening()
        }
    }

    override fun onPause() {
        super.onPause()
        stopListening()
    }

    /**
     * Stops capture, then cancels job inside a launched coroutine, so every coroutine started on
     * this scope, including the IO listener, is cancelled.
     */
    override fun onDestroyView() {
        stopListening()
        launch { job.cancel() }
        fabStartAnimator?.release()
        super.onDestroyView()
    }

    override fun resume() {
        super.resume()
        uiRefreshHandler?.start(gameView)
    }

    /**
     * Detaches the model from the view before dropping the fragment's reference.
     */
    override fun onDestroyHelper() {
        gameView?.model = null
        gameModel = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code sent by ensurePermissionAllowed is handled; an empty or denied
        // result is logged and listening does not start.
        if (requestCode == REQ_PERMISSIONS_RECORD_AUDIO) {
            if (grantResults.isNotEmpty() && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                startListening()
            } else {
                Log.e(TAG, "No permission to record - please grant and retry!")
            }
        }
    }

    override fun applyTheme() {
        super.applyTheme()
        Theme.getInstance()
            .apply(view?.findViewById<View>(R.id.score_card) as CardView)
        Theme.getInstance().apply(progressBar)
        Theme.getInstance().apply(fabStart)
        Theme.getInstance().apply(timerText)
        Theme.getInstance().apply(timerCircle)
        Theme.getInstance().applyForCardviewText(tvScore)
        Theme.getInstance().apply(instructionCard)
        Theme.getInstance().applyForCardviewText(tvInstruction)
    }

    /**
     * Returns true only when RECORD_AUDIO is granted; when it is missing a request is sent and
     * false is returned.
     */
    private fun ensurePermissionAllowed(): Boolean {
        activity?.let {
            return if (ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.RECORD_AUDIO
                ) == PermissionChecker.PERMISSION_GRANTED
            ) {
                true
            } else {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf( Manifest.permission.RECORD_AUDIO),
                    REQ_PERMISSIONS_RECORD_AUDIO
                )
                false
            }
        }
        // No activity means no permission check is possible, so false is returned.
        return false
    }

    /**
     * Both helpers run through this scope on the main dispatcher, so they share job's lifetime.
     */
    private fun startListening() {
        launch { listen() }    }
    private fun stopListening() {
        launch { amplitudeEmitter.stop() }    }

    /**
     * Runs the listen closure, built from this fragment, on the IO dispatcher as a child of job,
     * keeping capture off the main thread.
     */
    private fun listen() {
        launch(Dispatchers.IO, block = SonometerModuleFragmentListenClosure(this))
    }

    /**
     * While paused the model gets no time; the float delta is truncated, so 16.7 ms becomes 16.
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
     * Each non-empty media reference is downloaded synchronously, so this pass blocks until each
     * download call returns.
     */
    override fun secondPassLoadOnBackgroundThread() {
        super.secondPassLoadOnBackgroundThread()
        // Unlike the other checks, module is dereferenced with !! here, so a null module throws in
        // this pass.
        if (!Strings.isNullOrEmpty(module!!.background)) {
            ResourceLoader.downloadFileSync(
                activity!!,
                ResourceLoader.getBestAvailableResource(
                    activity,
                    DataProvider.getResource(module!!.background)
                )
            )
        }

        if (module?.music?.isNotEmpty() == true) {
            ResourceLoader.downloadFileSync(
                activity!!,
                ResourceLoader.getBestAvailableResource(
                    activity,
                    DataProvider.getResource(module?.music)
                )
            )
        }

        if (module?.counterBackground?.isNotEmpty() == true) {
            ResourceLoader.downloadFileSync(
                activity!!,
                ResourceLoader.getBestAvailableResource(
                    activity,
                    DataProvider.getResource(module!!.counterBackground)
                )
            )
        }

        if (module?.counterNeedle?.isNotEmpty() == true) {
            ResourceLoader.downloadFileSync(
                activity!!,
                ResourceLoader.getBestAvailableResource(
                    activity,
                    DataProvider.getResource(module!!.counterNeedle)
                )
            )
        }

        if (module?.counterCover?.isNotEmpty() == true) {
            ResourceLoader.downloadFileSync(
                activity!!,
                ResourceLoader.getBestAvailableResource(
                    activity,
                    DataProvider.getResource(module!!.counterCover)
                )
            )
        }

        // Stops before touching the event bus and model if the fragment was destroyed during the
        // downloads.
        if (destroyed) return
        // Clearing listeners first leaves this fragment as the bus's only registered listener.
        eventBus.clearListeners()
        eventBus.register(this)

        // The model is built from the module and attached to the view, which displays it.
        gameModel = SonometerModel(activity!!.applicationContext, module!!)
        gameView?.model = gameModel
    }

    /**
     * Runs once loading finishes: hides the spinner, starts the handlers and refresh loop, then
     * prepares the first player's turn.
     */
    override fun finalPassLoadOnUiThread() {
        super.finalPassLoadOnUiThread()
        onFinishedLoading()
        progressBar?.visibility = View.GONE
        // Reset here so turns always begin with the first player.
        currentPlayerIndex = 0
        startHandlers()
        resume()
        prepareTurn()
    }

    /**
     * Sets up the turn for currentPlayerIndex, or, once every player has played, finishes the
     * module.
     */
    private fun prepareTurn() {
        // With players = 2, indices 0 and 1 get a turn and index 2 ends the game.
        if (currentPlayerIndex < players) {
            // Reset model
            gameModel?.reset()
            // Reset with the model so the score line starts at 0 for the new player.
            currentScore = 0
            updateScore()

            // Display prompter
            timerView?.visibility = View.INVISIBLE
            fabStart?.show()
            fabStartAnimator?.start()
            if (module?.instruction != null && module?.instruction?.isNotEmpty() == true) {
                MarkdownUtils.applyMarkdown(tvInstruction, module!!.instruction)
                instructionCard?.visibility = View.VISIBLE
            } else {
                instructionCard?.visibility = View.GONE
            }
            // Prompt the current player
            if (module?.multiplayer == true) {
                tvScore?.text = getString(
                    R.string.multiplayer_module_message_player_prepare_yourself,
                    currentPlayerIndex + 1
                )
            } else {
                tvScore?.setText(R.string.multiplayer_module_message_solo_prepare_yourself)
            }
        } else // Everyone finished?
        {
            // Removes both timer runnables and any pending delayed calls before scoring.
            handler.removeCallbacksAndMessages(null)
            if (module?.multiplayer == true) {
                // Compute average, given summed up player scores
                var sumScores = 0f
                // Average of stored scores: [30, 50] sums to 80 and divides by 2 to 40.
                scores?.let {
                    for (score in it) {
                        sumScores += score.toFloat()
                    }
                    sumScores /= it.size.toFloat()
                }
                // Efficiency coefficient
                val coeff = sumScores / Math.max(module?.objective?.toFloat() ?: 0f, 1f)
                // With objective 40 the coefficient is 40 / 40 = 1.0; with points 100 the score is
                // 100, clamped to 0..maxScore. An objective below 1 is treated as 1.
                module?.let {
                    it.maxScore = it.points
                    it.score = (coeff * it.maxScore).toInt()
                    // clamp
                    it.score = Math.min(Math.max(it.score, 0), it.maxScore)
                }

                // Be sure the game sounds are not playing
                releaseSoundPlayer()
                releaseAudioPlayer()
                // Reported after sounds are released and before the score screen replaces this
                // fragment.
                SessionProvider.reportModuleScoreEvent(module)

                // Display multiplayer score screen
                try {
                    // commitAllowingStateLoss lets the swap happen even after state was saved; any
                    // failure is only logged.
                    fragmentManager?.beginTransaction()?.replace(
                        R.id.container, MultiplayerModuleScoreFragment.newInstance(
                            scenarioId, moduleId, scores
                        )
                    )?.addToBackStack(null)?.commitAllowingStateLoss()
                } catch (ex: Exception) {
                    Log.e(TAG, "Error loading module fragment", ex)
                }
            } else {
                // Single-player mode skips the score screen and scores the module directly.
                validate()
            }
        }
    }

    /**
     * Starts the pre-turn countdown: timer views show COUNTDOWN ms and updateStartTimerRunnable
     * calls startTurn when it runs out.
     */
    private fun launchStartTimer() {
        tvScore?.setText(R.string.game_module_message_ready)
        fabStart?.hide()
        instructionCard?.visibility = View.VISIBLE
        // From here on canGoBack returns false.
        gameStarted = true
        timerCircle?.apply {
            setTimerMode(true)
            setIntervalTime(COUNTDOWN.toLong())
            setPassedTime(0L, true)
            startIntervalAnimation()
        }
        timerText?.apply {
            setTime(COUNTDOWN.toLong(), false, true)
            elapsedTimeStr(true, true)
            showTime(true)
        }
        timerView?.visibility = View.VISIBLE
        // With COUNTDOWN 3000 and now 10000, endTime is 13000, checked every 25 ms by the
        // runnable.
        endTime = System.currentTimeMillis() + COUNTDOWN
        handler.post(updateStartTimerRunnable)
        playSound(R.raw.countdown)
    }

    /**
     * Starts the timed turn: timers, turn runnable, model state and optional ambiance music.
     */
    private fun startTurn() {
        updateScore()
        startTime = System.currentTimeMillis()
        timerCircle?.apply {
            setTimerMode(true)
            setIntervalTime((module?.timeLimit ?: 0) * 1000L)
            setPassedTime(System.currentTimeMillis() - startTime, true)
            startIntervalAnimation()
        }
        timerText?.apply {
            setTime((module?.timeLimit ?: 0) * 1000L, false, true)
            elapsedTimeStr(true, true)
            showTime(true)
        }
        fabStart?.hide()
        instructionCard?.visibility = View.VISIBLE
        timerView?.visibility = View.VISIBLE
        // Removing before posting keeps a single copy of the turn runnable in the queue.
        handler.removeCallbacks(updateTimeRunnable)
        handler.post(updateTimeRunnable)
        // endTurn only scores while the state is PLAYING, so setting it here arms that check.
        gameModel?.reset()
        gameModel?.state = State.PLAYING
        // Music loads asynchronously and plays only if the download succeeds, under the key that
        // endTurn stops.
        if (module?.music?.isNotEmpty() == true) {
            val resource = ResourceLoader.getBestAvailableResource(
                activity,
                DataProvider.getResource(module?.music)
            )
            ResourceLoader.downloadFile(activity!!, resource)
                .setCallback(object : FutureCallback<File?> {
                    override fun onCompleted(e: Exception?, file: File?) {
                        if (e == null && file != null) {
                            try {
                                audioPlayer?.playTrack(
                                    "ambiance_music",
                                    Uri.fromFile(file),
                                    true
                                )
                            } catch (ex: Exception) {
                                Log.e(TAG, "Error loading music", ex)
                            }
                        }
                    }
                })
        }
    }

    /**
     * Ends the turn, stores the score, shows a rating and schedules the next player after
     * TURN_INTERVAL ms.
     */
    private fun endTurn() {
        handler.removeCallbacks(updateTimeRunnable)

        // Returns when the model is not playing, so a repeated call does not store a score or
        // advance the player twice.
        if (gameModel?.state != State.PLAYING) {
            return
        }

        // Captured before the model reset so the stored value is the turn's result.
        val finalScore = currentScore
        gameModel?.reset()

        // Stop game ambiance
        audioPlayer?.stop("ambiance_music")
        playSound(R.raw.buzzer)
        VibrationUtil.vibratePattern(activity, *longArrayOf(0, 100))

        // Store score
        try {
            // A failure writing the score is logged and reported, and the turn still advances.
            scores?.set(currentPlayerIndex, finalScore)
        } catch (ex: Throwable) {
            // Hu ho, something went wrong - log to Crashlytics
            Log.e(TAG, "Error storing player score", ex)
            CrashlyticsManager.logException(ex)
        }
        // Rating thresholds: objective 40 and score 30 gives 0.75, which is good; 13 gives 0.325,
        // which is bad. An objective below 1 is treated as 1.
        val coeff = finalScore.toFloat() / Math.max(module?.objective ?: 0, 1)
        val message: Int =
            if (coeff >= 1f) {
                R.string.multiplayer_module_result_perfect
            } else if (coeff >= 0.75) {
                R.string.multiplayer_module_result_good
            } else if (coeff >= 0.33) {
                R.string.multiplayer_module_result_average
            } else {
                R.string.multiplayer_module_result_bad
            }
        tvScore?.setText(message)
        // Advanced before the delayed prepareTurn, which then sees the next index or the end of
        // the game.
        currentPlayerIndex++

        // Call next player
        handler.postDelayed(
            { prepareTurn() },
                TURN_INTERVAL.toLong()
        )
    }

    /**
     * Handles model events from the bus, ignored once the fragment is destroyed.
     */
    override fun onEventReceived(type: Int, data: Any?) {
        if (destroyed) {
            return
        }
        when (type) {
            // Type 8 carries a String handed to playAudio.
            8 -> {
                playAudio(data as String, false)
            }
            // Type 1 carries the current Int score; the display update is posted through handler
            // rather than done inline.
            1 -> {
                currentScore = data as Int
                handler.post { updateScore() }
            }
            // Type 7 carries a State, and neither branch acts on it.
            7 -> when (data as State) {
                State.PLAYING -> {
                }
                else -> {
                }
            }
        }
    }

    /**
     * Ends a single-player game: stops updates, timers and capture, scores once, then loads the
     * next module.
     */
    private fun validate() {
        paused = true
        gameModel?.state = State.GAME_OVER
        handler.removeCallbacksAndMessages(null)
        stopListening()
        // A repeated call moves on at once instead of scoring again.
        if (validated) {
            loadNextModule()
            return
        }
        validated = true
        handler.removeCallbacksAndMessages(null)
        // Only the first player's stored score is used, floored at 0.
        var score = Math.max(scores!![0] / 1f, 0f)

        module?.let {
            it.maxScore = it.points
            // Score is scaled by objective: scores[0] 30, objective 40, points 100 gives 75, then
            // capped at maxScore.
            it.score = (score / it.objective * it.points).toInt()
            // clamp
            it.score = Math.min(it.score, it.maxScore)
            showScore(it.score, it.maxScore)
        }
        SessionProvider.reportModuleScoreEvent(module)
        // Delay lets the shown score stay visible for TRANSITION_DELAY ms before moving on.
        handler.postDelayed(
            { loadNextModule() },
                TRANSITION_DELAY.toLong()
        )
    }

    private fun updateScore() {
        tvScore?.text = getString(R.string.game_module_score_template, currentScore)
    }

    /**
     * Back is allowed only in multiplayer mode before the start button is first pressed.
     */
    override fun canGoBack(): Boolean {
        return module?.multiplayer == true &&!gameStarted
    }

    /**
     * Timing constants are in ms, as they are added to wall-clock time or passed to postDelayed.
     */
    companion object {
        private const val STATE_PLAYERS = "players"
        internal val TAG = SonometerModuleFragment::class.java.simpleName
        private const val REQ_PERMISSIONS_RECORD_AUDIO = 1111
        /**
         * The tick interval eases from the maximum at turn start toward the minimum at the time
         * limit.
         */
        private const val BEEP_INTERVAL_MAX = 2000
        private const val BEEP_INTERVAL_MIN = 200
        private const val COUNTDOWN = 3000
        private const val TURN_INTERVAL = 5000
        private const val TRANSITION_DELAY = 1750

        /**
         * Single-player shortcut, the same as the three-argument form with one player.
         */
        @JvmStatic
        fun newInstance(scenarioId: String, moduleId: String): ModuleFragment<SonometerModule> {
            return newInstance(
                scenarioId,
                moduleId,
                1
            )
        }
        /**
         * Stores scenario, module and player count in the arguments that onCreate reads the player
         * count from.
         */
        @JvmStatic
        fun newInstance(
            scenarioId: String,
            moduleId: String,
            players: Int
        ): ModuleFragment<SonometerModule> {
            val fragment =
                SonometerModuleFragment()
            val args = Bundle()
            args.putString("scenario", scenarioId)
            args.putString("module", moduleId)
            args.putInt(STATE_PLAYERS, players)
            fragment.arguments = args
            return fragment
        }
    }
}
