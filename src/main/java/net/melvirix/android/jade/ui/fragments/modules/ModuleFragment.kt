package net.melvirix.android.jade.ui.fragments.modules

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import androidx.annotation.RawRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.koushikdutta.async.future.FutureCallback

import java.io.File
import java.util.LinkedList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.melvirix.android.jade.R
import net.melvirix.android.jade.anim.ClickMeAnimator
import net.melvirix.android.jade.anim.ScoreTextAnimator
import net.melvirix.android.jade.media.AudioPlayer
import net.melvirix.android.jade.media.SoundPlayer
import net.melvirix.android.jade.models.Action
import net.melvirix.android.jade.models.Condition
import net.melvirix.android.jade.models.Logic
import net.melvirix.android.jade.models.modules.Module
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader
import net.melvirix.android.jade.ui.Theme
import net.melvirix.android.jade.util.MarkdownUtils

open class ModuleFragment<out E : Module> : Fragment(), CoroutineScope {

    /**
     * Job is set in onViewCreated, so launching before the view exists throws on the lateinit
     * access. Work runs on the main thread and is cancelled with the job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Behold, the almighty scenario ID!
     */
    @JvmField
    var scenarioId: String? = null

    /**
     * This fragment is built to display the module whose ID is specified
     * by this property
     */
    @JvmField
    var moduleId: String? = null

    /**
     * Cached module object
     */
    @JvmField
    var module: @UnsafeVariance E? = null

    /**
     * This fragment's global coroutine Job
     */
    private lateinit var job: Job

    /**
     * Tells us whether the current device is in landscape mode or portrait
     * mode. If the device is in portrait mode, this value will be `false`.
     */
    @JvmField
    protected var landscape = false

    private var bigScore: TextView? = null
    private var bigScoreAnimator: ScoreTextAnimator? = null

    /**
     * A callback to take care of global tasks
     */
    @JvmField
    protected var callbacks: Callbacks = sCallbacks

    /**
     * A handler to post stuff on the UI thread
     */
    @JvmField
    protected var handler = Handler()

    /**
     * A Media Player
     */
    @JvmField
    protected var soundPlayer: SoundPlayer? = null
    @JvmField
    protected var audioPlayer: AudioPlayer? = null

    /**
     * The general "continue" button
     */
    @JvmField
    var fabContinue: FloatingActionButton? = null

    /**
     * The general "tool" button
     */
    @JvmField
    protected var fabTool: FloatingActionButton? = null

    /**
     * Animates the tool button
     */
    @JvmField
    protected var fabToolAnimator: ClickMeAnimator? = null


    /**
     * Tells us whether the fragment can go back
     */
    open fun canGoBack(): Boolean =
            module?.canGoBack ?: false

    /**
     * Callbacks from this fragment to recent activity
     */
    interface Callbacks {
        fun handlePendingActions()
        fun loadNextModule()
        fun getScore(): Pair<Int, Int>
        fun getTotalScore(): Pair<Int, Int>
    }

    /**
     * Called when the fragment is created
     * @param savedInstanceState saved instance state
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments. Only the IDs are stored; the module is looked up again
        // from DataProvider. The cast to E is unchecked, so a module of the wrong type fails only
        // when used as E.
        if (savedInstanceState?.containsKey(STATE_MODULE) == true) {
            scenarioId = savedInstanceState.getString(STATE_SCENARIO)
            moduleId = savedInstanceState.getString(STATE_MODULE)
            module = DataProvider.getModule(scenarioId, moduleId) as E?
        } else if (arguments?.containsKey(STATE_MODULE) == true) {
            scenarioId = arguments?.getString(STATE_SCENARIO)
            moduleId = arguments?.getString(STATE_MODULE)
            module = DataProvider.getModule(scenarioId, moduleId) as E?
        }

        // Volume keys adjust the music stream while this module is shown.
        activity?.volumeControlStream = AudioManager.STREAM_MUSIC
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        setOrientation()
    }

    /**
     * Called when we really should initialize the view. This is where we grab
     * references to views and manage their state.
     *
     * @param view               the view
     * @param savedInstanceState instance state
     */
    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new Job per view, so coroutines from a destroyed view are not tied to the next one.
        job = Job()

        // Without an activity the players and buttons stay null; the code that uses them checks
        // for null.
        if (activity == null) return

        soundPlayer = SoundPlayer(requireActivity().applicationContext, AudioManager.STREAM_MUSIC, 10)
        audioPlayer = AudioPlayer(requireActivity().applicationContext)

        updateActionBar()

        fabContinue = view.findViewById<View>(R.id.fab_continue) as FloatingActionButton?
        fabTool = view.findViewById<View>(R.id.fab_tool) as FloatingActionButton?
        bigScore = view.findViewById<View>(R.id.big_score) as TextView?
        bigScoreAnimator = bigScore?.let { ScoreTextAnimator(it) }

        // Locked before the timer starts, so the button cannot be pressed before the limit runs
        // out.
        lockContinueButton()
        loadToolButton()

        soundPlayer?.loadSound(R.raw.timer_tick)
        soundPlayer?.loadSound(R.raw.buzzer)
        soundPlayer?.loadSound(R.raw.score_ring)

        // The limit is in seconds: a value of 5 keeps the button locked for 5000 ms. A null or
        // non-positive limit unlocks it at once.
        if ((module?.securityTimeLimit ?: 0) > 0) {
            launch(ModuleFragmentSecurityTimeLimitExceptionHandler(CoroutineExceptionHandler.Key)) {
                Log.i(TAG, "delay before security limit: ${module!!.securityTimeLimit}")
                delay(module?.securityTimeLimit!! * 1000L)
                Log.i(TAG, "security limit reached: ${module!!.securityTimeLimit}")
                unlockContinueButton()
            }
        } else {
            unlockContinueButton()
        }
    }

    /**
     * Called to apply the current theme.
     */
    protected open fun applyTheme() {
        Theme.getInstance().apply(fabTool)
        Theme.getInstance().applyAccent(bigScore)
    }

    /**
     * Called whenever the configuration changes.
     * The fragment MUST be in the activity before this method is called.
     *
     * @param newConfig the new configuration
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        landscape = newConfig.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
        updateActionBar()
    }

    /**
     * Called to set the proper orientation for this module.
     * By default, sets the portrait orientation.
     */
    protected open fun setOrientation() {
        activity?.requestedOrientation =
                ActivityInfo
                        .SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Called when the core wants us to save our instance state.
     *
     * @param outState bundle to put elements in
     */
    override fun onSaveInstanceState(
            outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the IDs are saved; onCreate rebuilds the module from them.
        outState.putString(STATE_SCENARIO, scenarioId)
        outState.putString(STATE_MODULE, moduleId)
    }

    /**
     * Called when the fragment is attached to the holding activity
     *
     * @param context linked activity
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fall back to the no-op callbacks so calls never need a null check; their scores are
        // always (0, 0).
        callbacks = if (context is Callbacks) context else sCallbacks
    }

    /**
     * Called when the fragment is detached from its activity
     */
    override fun onDetach() {
        releaseSoundPlayer()
        releaseAudioPlayer()
        // Reset so anything arriving after detach goes to the no-op callbacks instead of the old
        // activity.
        callbacks = sCallbacks
        handler.removeCallbacksAndMessages(null)
        super.onDetach()
    }

    /**
     * Called when we destroy the view
     */
    override fun onDestroyView() {
        launch {
            job.cancel()
        }
        releaseSoundPlayer()
        releaseAudioPlayer()
        // releaseAudioPlayer only stops playback and keeps the instance. Clearing it here stops
        // any later playAudio call from reaching it.
        audioPlayer = null
        fabToolAnimator?.release()
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
        System.gc()
    }

    /**
     * Called to display proper information on the action bar
     */
    protected open fun updateActionBar() {
        setActionBarTitle(module?.title)
    }

    /**
     * Changes the action bar's title
     *
     * @param title new title
     */
    protected fun setActionBarTitle(title: String?) {
        val activity = activity as AppCompatActivity?
        val orientation = resources.configuration.orientation
        try {
            // The action bar shows only in portrait with a non-empty title; in landscape it is
            // always hidden. Any error from the bar is logged, not thrown.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (title != null && title.isNotEmpty()) {
                    // The title is treated as Markdown.
                    activity?.supportActionBar?.title = MarkdownUtils.parseMarkdownToSpan(title)
                    activity?.supportActionBar?.show()
                } else {
                    activity?.supportActionBar?.hide()
                }
            } else {
                activity?.supportActionBar?.hide()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Error while handling toolbar", ex)
        }
    }

    private fun lockContinueButton() {
        if (fabContinue != null) {
            fabContinue!!.isEnabled = false
            fabContinue!!.alpha = FAB_DISABLED_ALPHA
        }
    }

    private fun unlockContinueButton() {
        if (fabContinue != null) {
            fabContinue!!.isEnabled = true
            fabContinue!!.alpha = FAB_DEFAULT_ALPHA
        }
    }

    /**
     * Displays the "tool" button, if needed.
     */
    private fun loadToolButton() {
        if (fabTool != null) {
            if (module != null && module!!.toolButton != null && module!!.toolButton.icon != null) {
                val icon = ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module!!.toolButton.icon))
                if (activity != null) {
                    ResourceLoader.loadBitmap(activity!!, icon).setCallback(ModuleFragmentToolButtonIconCallback(icon, fabTool!!, this))
                }
            }
            // The icon may load even without an action, but the button is shown, animated and
            // clickable only when an action exists.
            if (module?.toolButton?.action != null) {
                fabTool?.setOnClickListener { onToolButtonClick() }
                fabToolAnimator = ClickMeAnimator(fabTool)
                fabToolAnimator?.start()
                fabTool?.show()
                view?.findViewById<View>(R.id.extra_ui)?.visibility = View.VISIBLE
            } else {
                fabTool?.hide()
            }
        }
    }

    /**
     * Called when the tool button is clicked by the user
     */
    private fun onToolButtonClick() {
        // Stops the attention animation on the first click. The action then goes through
        // handleActions, so it is queued ahead of pending actions.
        fabToolAnimator?.release()
        if (module?.toolButton?.action != null) {
            val actions = ArrayList<Action>()
            actions.add(module!!.toolButton.action)
            handleActions(actions)
        }
    }

    /**
     * Plays an audio file as music. The resId is passed to the DataProvider,
     * so it must be a resource hashed field from module (sound, music, etc)
     *
     * @param resId resource ID
     * @param loop  whether to loop the audio
     */
    protected fun playAudio(resId: String, loop: Boolean) {
        if (activity == null) return

        val resource = DataProvider.getResource(resId)
        // Nothing plays if no usable resource is found.
        val uri = ResourceLoader.getBestAvailableResource(activity, resource) ?: return

        ResourceLoader.downloadFile(requireActivity(), uri).setCallback(
                object : FutureCallback<File> {
                    // Download errors are logged only; a file, if one is returned, is still
                    // played.
                    override fun onCompleted(e: Exception?, result: File?) {
                        if (e != null) {
                            Log.e(TAG, "Error loading sound", e)
                        }
                        if (result != null) {
                            try {
                                audioPlayer?.playTrack(Uri.fromFile(result), loop)
                            } catch (ex: Exception) {
                                Log.e(TAG, "Error playing sound", ex)
                            }
                        }
                    }
                })
    }

    /**
     * Plays an audio file as music a resource ID
     *
     * @param resId raw resource ID
     * @param loop  whether to loop the audio
     */
    protected fun playAudio(resId: Int, loop: Boolean) {
        try {
            audioPlayer?.playTrack(resId, loop)
        } catch (ex: Exception) {
            Log.e(TAG, "Error playing sound", ex)
        }
    }

    /**
     * Plays a sound file
     *
     * @param resId  resource ID
     * @param volume playback volume, ranging from 0 to 1
     */
    @JvmOverloads
    protected fun playSound(resId: Int, volume: Float = 1.0f) {
        try {
            // Loads the sound on first use if it was not preloaded. If there is no player, nothing
            // plays.
            if (soundPlayer == null || !soundPlayer!!.isSoundLoaded(resId)) {
                soundPlayer?.loadSound(resId)
            }
            soundPlayer?.play(resId, volume)
        } catch (ex: Exception) {
            Log.e(TAG, "Error playing sound", ex)
        }
    }

    /**
     * Plays a module's music
     */
    protected fun playMusic() {
        val musicResId = module?.music
        if (musicResId != null && musicResId.isNotEmpty()) {
            playAudio(musicResId, true)
        }
    }

    /**
     * The player is dropped after release, so later playSound calls do nothing until a new one is
     * created.
     */
    protected fun releaseSoundPlayer() {
        if (soundPlayer != null) {
            try {
                soundPlayer!!.release()
            } catch (ex: Exception) {
                Log.e(TAG, "Error releasing sound player", ex)
            }
            soundPlayer = null
        }
    }

    protected fun releaseAudioPlayer() {
        try {
            audioPlayer?.stopAll()
        } catch (ex: Exception) {
            Log.e(TAG, "Error releasing audio player", ex)
        }
    }

    /**
     * Displays the big animated score message in the module view
     *
     * @param message message to display
     * @param sound   sound resource to play
     * @param delay   delay before playing sound and animation
     */
    @JvmOverloads
    protected fun showScoreMessage(message: String, @RawRes sound: Int, delay: Long = SCORE_DELAY) {
        if (bigScore != null) {
            // Runs through the score view's own post queue after delay ms (250 by default), so the
            // handler cleanup in loadNextModule does not cancel it.
            bigScore!!.postDelayed({
                playSound(sound)
                if (bigScoreAnimator != null) {
                    bigScoreAnimator!!.start(message)
                }
            }, delay)
        }
    }

    /**
     * Displays a big animated "WASTED" message in the module view
     *
     * @param delay delay before starting animation and playing sound
     */
    @JvmOverloads
    protected fun showWasted(delay: Long = SCORE_DELAY) {
        val msg = getString(R.string.module_score_wasted)
        showScoreMessage(msg, R.raw.buzzer, delay)
    }

    /**
     * Displays a big animated score increase (+ value) in the module view
     *
     * @param score points gained
     * @param delay delay before starting animation and playing sound
     */
    @JvmOverloads
    protected fun showPointGain(score: Int, delay: Long = SCORE_DELAY) {
        // A score of zero or less shows the "wasted" text with the buzzer instead of a gain.
        var msg: String = getString(R.string.module_score_wasted)
        var sound: Int = R.raw.buzzer
        if (score > 0) {
            msg = getString(R.string.module_score_template, score)
            sound = R.raw.score_ring
        }
        showScoreMessage(msg, sound, delay)
    }

    /**
     * Displays the big animated module score in the module view (score / total)
     *
     * @param score    user's score
     * @param maxScore user's total score
     * @param delay    delay before starting animation and playing sound
     */
    @JvmOverloads
    protected fun showScore(score: Int, maxScore: Int, delay: Long = SCORE_DELAY) {
        val msg: String = getString(R.string.module_score_complete_template, score, maxScore)
        // A zero score still shows score / total, but with the buzzer sound.
        showScoreMessage(msg, if (score > 0) R.raw.score_ring else R.raw.buzzer, delay)
    }

    /**
     * Handles pending actions, including this module's next behavior.
     * Note that a module could force the loading of next one before pending actions are resolved.
     */
    fun loadNextModule() {
        // With onNext logic present, that logic decides what happens next and the activity is not
        // asked to load the next module directly. Both paths first drop queued handler posts and
        // stop media.
        if ((module?.onNext?.size ?: 0) > 0) {
            // Dispatch next track actions
            handler.removeCallbacksAndMessages(null)
            releaseSoundPlayer()
            releaseAudioPlayer()
            handleNextLogic(module!!.onNext)
        } else {
            // Remove pending callbacks and media players
            handler.removeCallbacksAndMessages(null)
            releaseSoundPlayer()
            releaseAudioPlayer()

            // If no logic to be handled here, delegate to the activity
            callbacks.loadNextModule()
        }
    }

    /**
     * Central action dispatcher. Really just forwards actions to the activity's callback
     * by default, but may be overriden in case of a fragment-specific action needs to be handled.
     * @param actions list of actions
     */
    protected open fun handleActions(actions: ArrayList<Action>) {
        // Load pending actions
        val pendingActions = DataProvider.getPendingActions() ?: LinkedList()

        // Add new actions and save (NOTE: these have PRIORITY over pending actions)
        pendingActions.addAll(0, actions)
        DataProvider.setPendingActions(pendingActions)

        // Handle redirection locally
        val i = pendingActions.iterator()
        while (i.hasNext()) {
            val action = i.next()
            // Null entries are dropped from the saved list.
            if (action == null) {
                i.remove()
                continue
            }

            // If action is handled locally, remove it from pending actions
            if ("play_sound" == action.type) {
                // A play_sound action with an empty sound plays nothing but is still removed, so
                // it never reaches the activity.
                if (action.sound.isNotEmpty()) {
                    playAudio(action.sound, false)
                }
                i.remove()
            }
        }
        // Saved again so the stored list no longer holds the sounds played here; the activity only
        // sees the remaining actions.
        DataProvider.setPendingActions(pendingActions)

        // Tell the callback to dispatch actions
        callbacks.handlePendingActions()
    }

    protected open fun handleNextLogic(logics: List<Logic> = listOf()) {
        for (logic in logics) {

            // The first logic entry without conditions always fires and ends the scan, so any
            // entry after it is never checked. Entries are tried in list order.
            if (logic.conditions.isEmpty()) {
                handleActions(ArrayList(logic.actions))
                return
            }
            var match = true
            // Every condition is evaluated, even after one fails; the entry matches only if all of
            // them hold.
            for (condition in logic.conditions) {

                val r = checkLogicCondition(condition)
                if (!r) {
                    match = false
                }
            }
            if (match) {
                handleActions(ArrayList(logic.actions))
                // Only the first matching entry runs its actions; later matches are ignored. If
                // nothing matches, no actions run and callbacks.loadNextModule() is not called
                // either.
                break
            }
        }
    }

    /**
     * A null condition, or one with no variable, counts as met. An unknown variable yields null,
     * which never meets a condition.
     */
    protected open fun checkLogicCondition(condition: Condition?): Boolean {
        if (condition != null && !condition.variable.isNullOrEmpty()) {

            // With no range given, the bounds are 0 to Int.MAX_VALUE, so a negative value fails
            // unless the condition sets its own lower bound.
            val min = condition.range?.min ?: 0
            val max = condition.range?.max ?: Int.MAX_VALUE

            val value: Int? = when (condition.variable) {
                "experience.score" -> {
                    DataProvider.getScore()
                }
                "experience.scorePercent" -> {
                    val maxScore = DataProvider.getMaxScore().toFloat()
                    val score = DataProvider.getScore()
                    // Float division, truncated toward zero: score 45 of max 60 gives 45 * 100 /
                    // 60 = 75. A max of zero or less yields 0 instead of dividing by it.
                    if (maxScore <= 0) 0 else (score * 100 / maxScore).toInt()
                }
                "module.score" -> {
                    module?.score
                }
                "module.scorePercent" -> {
                    val maxScore = module?.maxScore?.toFloat() ?: 0f
                    val score = module?.score ?: 0
                    if (maxScore <= 0) 0 else (score * 100 / maxScore).toInt()
                }
                "track.score" -> {
                    // Adds the stored track score to the first value from the callbacks. With no
                    // current track the value is null and the condition fails.
                    val score = callbacks.getScore().first;
                    val track = DataProvider.getTrack(DataProvider.getCurrentTrack());
                    if (track != null) {
                        track.score + score
                    } else null
                }
                "track.scorePercent" -> {
                    100
                }
                "scenario.score" -> {
                    callbacks.getScore().first
                }
                "scenario.scorePercent" -> {
                    val maxScore = callbacks.getScore().second.toFloat()
                    val score = callbacks.getScore().first
                    if (maxScore <= 0) 0 else (score * 100 / maxScore).toInt()
                }
                else -> {
                    null;
                }
            }

            // Both bounds are inclusive: a range of 50..100 accepts exactly 50 and exactly 100.
            if (value != null && min <= value && max >= value) {
                return true
            }
            return false
        }
        // No condition or no variable to check: the condition is met
        return true
    }

    /**
     * Returns true to consume the back key when the module forbids going back. With no module
     * loaded, canGoBack is false, so back is always consumed.
     */
    open fun onKeyDown(keyCode: Int,
                       event: KeyEvent): Boolean =
            keyCode == KeyEvent.KEYCODE_BACK && !canGoBack()

    open fun onKeyLongPress(keyCode: Int,
                            event: KeyEvent): Boolean =
            keyCode == KeyEvent.KEYCODE_BACK && !canGoBack()

    companion object {
        /**
         * Log tag
         */
        internal val TAG: String? = ModuleFragment::class.java.simpleName

        /**
         * Scenario extra (value: {@value})
         */
        const val STATE_SCENARIO = "scenario"

        /**
         * Module extra (value: {@value})
         */
        const val STATE_MODULE = "module"

        /**
         * FAB default alpha level
         */
        const val FAB_DEFAULT_ALPHA = 1.0f

        /**
         * FAB disabled alpha level
         */
        const val FAB_DISABLED_ALPHA = 0.4f

        /**
         * Delay before showing score indicator by default
         */
        const val SCORE_DELAY = 250L

        /**
         * Callbacks actually doing nothing
         */
        private val sCallbacks = object : Callbacks {
            override fun handlePendingActions() {}
            override fun loadNextModule() {}

            override fun getScore(): Pair<Int, Int> {
                return Pair(0, 0)
            }

            override fun getTotalScore(): Pair<Int, Int> {
                return Pair(0, 0)
            }
        }

        /**
         * Factory method to create a new instance of this fragment
         *
         * @param scenarioId scenario ID
         * @param moduleId   module ID
         *
         * @return a new instance of ModuleFragment
         */
        fun newInstance(scenarioId: String,
                        moduleId: String): ModuleFragment<Module> {
            // Arguments use the same keys as the saved state, so onCreate reads both the same way.
            val fragment: ModuleFragment<Module> = ModuleFragment()
            val b = Bundle()
            b.putString(STATE_SCENARIO, scenarioId)
            b.putString(STATE_MODULE, moduleId)
            fragment.arguments = b
            return fragment
        }
    }
}
