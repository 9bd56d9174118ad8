/*
 * Runs one scenario module that controls a remote automaton. It joins a configured Wi-Fi network,
 * opens a websocket to the module's host, performs a handshake, uploads a recipe, sends commands
 * and shows each state the automaton reports. The `stateMachine` field is the hub: socket
 * lifecycle changes and incoming messages become Events, and every valid transition is logged and
 * launches its side effect, such as reconnecting Wi-Fi or sending the next command. The socket may
 * run only while the fragment is resumed and `websocketNeededLifecycle.needed` is true, and the
 * Wi-Fi code sets that flag once the expected network is reached. `onViewCreated` must run first
 * because it creates the Job behind every `launch` here; `validate()` scores the module and hands
 * over to the next one.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.future.FutureCallback
import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.Scarlet
import com.tinder.scarlet.ShutdownReason
import com.tinder.scarlet.lifecycle.LifecycleRegistry
import com.tinder.scarlet.websocket.okhttp.newWebSocketFactory
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import net.melvirix.android.jade.R
import net.melvirix.android.jade.Config
import net.melvirix.android.jade.automaton.AutomatonWebSocketService
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.Message
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.automaton.ws.CoroutinesStreamAdapterFactory
import net.melvirix.android.jade.automaton.ws.MessageResolver
import net.melvirix.android.jade.automaton.ws.WebSocketFlows
import net.melvirix.android.jade.models.modules.AutomatonCommand
import net.melvirix.android.jade.models.modules.AutomatonModule
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader
import net.melvirix.android.jade.provider.SessionProvider
import net.melvirix.android.jade.ui.Theme
import net.melvirix.android.jade.ui.easing.Linear
import net.melvirix.android.jade.ui.widgets.CircleTimerView
import net.melvirix.android.jade.ui.widgets.CountingTimerView
import net.melvirix.android.jade.util.MarkdownUtils
import net.melvirix.android.jade.util.PrefUtils
import net.melvirix.android.jade.util.StateMachine
import net.melvirix.android.jade.util.ignoreAllSSLErrors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Acts as its own CoroutineScope, so every bare `launch` in the class is tied to `job` and ends
 * when `onDestroyView` cancels it.
 */
class AutomatonModuleFragment : ModuleFragment<AutomatonModule>(), CoroutineScope {

    /**
     * Assigned in `onViewCreated`, so reading `coroutineContext` before then throws because the
     * property is lateinit.
     */
    private lateinit var job: Job

    /**
     * The context is rebuilt on each access from the current `job`, and the main dispatcher lets
     * launched blocks touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Reloaded from Config in `onViewCreated` and again in each `onResume`; while it is false,
     * `logToSession` reports nothing.
     */
    private var isLogEnabled = false

    private var background: ImageView? = null
    private var instructionCard: CardView? = null
    private var tvInstruction: TextView? = null
    private var tvState: TextView? = null
    private var timerView: View? = null
    private var timerText: CountingTimerView? = null
    private var timerCircle: CircleTimerView? = null
    private var moduleConfirmation: View? = null

    /**
     * Id of the last requested background; `loadBackground` returns early when asked for the same
     * id again, so repeated states do not reload the picture.
     */
    private var backgroundResource: String? = null
    /**
     * Kept so a newer background load, `cancelPendingRequests` or `releaseBackground` can cancel
     * the load still in flight.
     */
    private var backgroundRequest: Future<Any>? = null

    /**
     * Same early-return rule as `backgroundResource`, applied to the looping music track.
     */
    private var musicResource: String? = null
    private var musicRequest: Future<File>? = null

    /**
     * Same early-return rule, applied to the one-shot state sound.
     */
    private var soundResource: String? = null
    private var soundRequest: Future<File>? = null

    /**
     * A new random value on every view creation, sent as `senderUuid` in the handshake, command
     * and quit messages.
     */
    private var sessionUuid: UUID? = null
    /**
     * Last step named by a StepChangedMessage; a message repeating this step is treated as a
     * reconnection and does not refresh the UI. `stopAll` clears it.
     */
    var lastStep: String? = null
    /**
     * Set by `processNextCommand` to the head of `commands`, and cleared by `stopAll`.
     */
    var currentCommand: AutomatonCommand? = null

    /**
     * False until the first `validate()`; only that first call scores the module, and later calls
     * go straight to the next module.
     */
    private var validated = false
    /**
     * Zero means the countdown is not running; `stopTimer` resets it, and `startTimer` keeps a
     * nonzero value so the countdown resumes from the original start.
     */
    private var startTime: Long = 0L
    /**
     * Recomputed on every tick, so ticks come closer together as the time limit runs out.
     */
    private var beepInterval: Long = BEEP_INTERVAL_MAX
    private val beepEasing = Linear()
    /**
     * Time of the last tick sound; starting at 0 makes the first timer tick beep at once.
     */
    private var lastBeep = 0L
    /**
     * Lazy, so the first read needs an attached context; after that the value stays fixed for this
     * fragment instance.
     */
    internal val isTestModeEnabled: Boolean by lazy {
        PrefUtils.isTestModeEnabled(requireContext())
    }

    // When this is set to true, will trigger a new connection
    private var websocketNeededLifecycle = WebsocketNeededLifecycle()

    /**
     * Built only if a command parameter needs `{acceleration}`, because `onViewCreated` observes
     * it only in that case.
     */
    private val accelerationData by lazy {
        AccelerationLiveData(requireContext())
    }

    /**
     * Countdown loop on `handler`: it reposts itself every 25 ms until `stopTimer` or `validate`
     * removes it, or the time runs out.
     */
    private val updateTimeRunnable = object : Runnable {
        override fun run() {
            // Elvis binds tighter than `>`, so a null module or null time limit counts as 0 and
            // the tick does nothing but repost.
            if (startTime > 0 && module?.timeLimit ?: 0 > 0) {
                val now = System.currentTimeMillis()
                val passed = now - startTime
                // `timeLimit` is in seconds. Example: a limit of 60 after 52000 ms gives 8000 ms
                // remaining, which takes the last-ten-seconds branch below.
                val remaining = module!!.timeLimit*1000 - passed
                // The interval eases from `BEEP_INTERVAL_MAX` by a change of `BEEP_INTERVAL_MIN −
                // BEEP_INTERVAL_MAX` over the whole limit in ms, with elapsed time as the
                // progress.
                beepInterval = beepEasing.easeIn(passed.toDouble(), BEEP_INTERVAL_MAX.toDouble(), BEEP_INTERVAL_MIN.toDouble() - BEEP_INTERVAL_MAX.toDouble(), module!!.timeLimit*1000.0).toLong()
                if (remaining > 10000) {
                    timerText?.setTime(remaining, false, true)
                } else if (remaining <= 0) {
                    // When time runs out, the module ends: the timer is stopped, zero is shown,
                    // `stopAll` fires OnDone and `sendQuit` asks the automaton to quit. The return
                    // skips the repost, so the loop stops.
                    stopTimer()
                    timerText?.setTime(0, false, true)
                    stopAll()
                    sendQuit()
                    return
                } else {
                    timerText?.setTime(remaining, true, true)
                }
                // A tick sound plays once `beepInterval` has passed since the last one, so its
                // rate follows the eased interval.
                if (lastBeep + beepInterval <= now) {
                    lastBeep = now
                    playSound(R.raw.timer_tick, 0.3f)
                }
            }
            // The loop reposts even while `startTime` is 0, so it keeps polling until its
            // callbacks are removed.
            handler.postDelayed(this, 25)
        }
    }

    /**
     * Created in `onViewCreated` for the module's host; the collectors launched there dereference
     * it with `!!`.
     */
    internal var webSocketService: AutomatonWebSocketService? = null
    /**
     * Wraps `webSocketService` with a Gson-based MessageResolver, so `observeStream<Message>()`
     * yields typed messages.
     */
    internal var webSocketFlows: WebSocketFlows? = null
    internal val gson = Gson()
    /**
     * Guard that makes `connectToWifi` return early while a connection attempt is marked in
     * progress. It is cleared on Wi-Fi success, when the socket starts, and by
     * `disconnectFromWifi`.
     */
    private var connectingToWifi = false
    /**
     * The single registered network request callback. Each connect path unregisters the previous
     * one before storing a new one.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Per-view copy of the module's commands, filled in `onViewCreated` and replaced by an empty
     * list in `stopAll`.
     */
    var commands: MutableList<AutomatonCommand> = ArrayList()
    /**
     * Module state currently shown; the empty string stands for none, and `updateAutomatonState`
     * ignores a repeat of the same value.
     */
    private var lastState: String = ""
    /**
     * Latest value from AccelerationLiveData, between 0 and 100. It is truncated to an Int when
     * substituted into command parameters.
     */
    private var lastAcceleration: Float = 0f

    /**
     * The graph object built from this fragment is applied to the builder first, and then the
     * states below are declared. An event with no entry for the current state produces a
     * transition that is not Valid, which both `onTransition` listeners ignore.
     */
    private val stateMachine = StateMachine.create<State, Event, SideEffect> {
        AutomatonModuleFragmentStateGraph(this@AutomatonModuleFragment)(this)
        initialState(State.Disconnected)
        state<State.Disconnected> {
            on<Event.OnConnected> {
                transitionTo(State.Connecting)
            }
            on<Event.OnAppairing> {
                transitionTo(State.Appairing(0))
            }
            on<Event.OnRepairing> {
                transitionTo(State.Repairing)
            }
            on<Event.OnDone> {
                transitionTo(State.Done)
            }
        }
        state<State.Connecting> {
            on<Event.OnAppairing> {
                transitionTo(State.Appairing(0))
            }
            on<Event.OnRepairing> {
                transitionTo(State.Repairing)
            }
            on<Event.OnDisconnected> {
                transitionTo(State.Disconnected)
            }
            on<Event.OnDone> {
                transitionTo(State.Done)
            }
        }
        // Each entry into Appairing starts a delayed `appairAutomaton`, and an OnAppairingFailed
        // event targets Appairing again.
        state<State.Appairing> {
            onEnter {
                scheduleAppairingRetry()
            }
            on<Event.OnAppairingFailed> {
                transitionTo(State.Appairing(0))
            }
            on<Event.OnDisconnected> {
                transitionTo(State.Disconnected)
            }
            on<Event.OnReappairing> {
                transitionTo(State.Reappairing)
            }
            on<Event.OnDone> {
                transitionTo(State.Done)
            }
            // Both SuccessMessage and StateChangedMessage match this rule and move to Reappairing;
            // only a SuccessMessage also starts a recipe upload and emits the OnLoadRecipe side
            // effect, which the side-effect listener maps to Unit.
            on(successMessageReceived()) {
                transitionTo(State.Reappairing).also { _ ->
                    it.message.let {
                        if (it is Message.SuccessMessage) {
                            sendRecipe()
                            sendSideEffect(SideEffect.OnLoadRecipe)
                        }
                    }
                }
            }
            on(errorMessageReceived()) {
                transitionTo(State.Disconnected)
            }
        }
        state<State.Repairing> {
            onEnter {
                scheduleAppairingRetry()
            }
            on<Event.OnReappairing> {
                transitionTo(State.Reappairing)
            }
            on<Event.OnDisconnected> {
                transitionTo(State.Disconnected)
            }
            on<Event.OnAppairing> {
                // Unlike in the other states, OnAppairing here leads to Reappairing, not to a
                // fresh Appairing.
                transitionTo(State.Reappairing)
            }
            on((successMessageReceived())) {
                transitionTo(State.Reappairing)
            }
            on(errorMessageReceived()) {
                transitionTo(State.Disconnected)
            }
            on<Event.OnDone> {
                transitionTo(State.Done)
            }
        }
        // Entering Reappairing uploads the recipe; leaving it, by any event, emits OnLoadRecipe.
        state<State.Reappairing> {
            onEnter { sendRecipe() }
            onExit { sendSideEffect(SideEffect.OnLoadRecipe) }
            on<Event.OnAppairing> {
                transitionTo(State.Appairing(0))
            }
            on<Event.OnDisconnected> {
                transitionTo(State.Disconnected)
            }
            // A StepChangedMessage means the automaton has taken up a step, so the countdown is
            // reset and the module waits in Paused for a start confirmation.
            on((reappairingSuccess())) {
                stopTimer()
                transitionTo(State.Paused)
            }
            on<Event.OnDone> {
                transitionTo(State.Done)
            }
        }
        state<State.Paused> {
            on<Event.OnAppairing> {
                transitionTo(State.Appairing(0))
            }
            on<Event.OnRepairing> {
                transitionTo(State.Repairing)
            }
            on<Event.OnReappairing> {
                transitionTo(State.Reappairing)
            }
            on<Event.OnDisconnected> {
                transitionTo(State.Disconnected)
            }
            // Any state other than "paired" counts as a started command, so the countdown begins
            // or resumes.
            on((commandStartConfirmation())) {
                startTimer()
                transitionTo(State.Active)
            }
            on<Event.OnDone> {
                transitionTo(State.Done)
            }
        }
        state<State.Active> {
            on<Event.OnAppairing> {
                transitionTo(State.Appairing(0))
            }
            on<Event.OnRepairing> {
                transitionTo(State.Repairing)
            }
            on<Event.OnReappairing> {
                transitionTo(State.Reappairing)
            }
            on<Event.OnDisconnected> {
                transitionTo(State.Disconnected)
            }
            // The timer is not stopped here, so `startTime` stays set and the next `startTimer`
            // continues the same countdown. The time limit therefore covers all commands together.
            on((commandEndConfirmation())) {
                transitionTo(State.Paused)
            }
            on((reappairingSuccess())) {
                stopTimer()
                transitionTo(State.Paused)
            }
            on<Event.OnDone> {
                transitionTo(State.Done)
            }
        }
        // Done has no OnDone entry, so extra `stopAll` or `validate` calls while Done cause no
        // transition.
        state<State.Done> {
            on<Event.OnAppairing> {
                transitionTo(State.Appairing(0))
            }
            on<Event.OnRepairing> {
                transitionTo(State.Repairing)
            }
            on<Event.OnReappairing> {
                transitionTo(State.Reappairing)
            }
            on<Event.OnDisconnected> {
                transitionTo(State.Disconnected)
            }
            // A SuccessMessage while Done confirms the quit: the shown state is cleared, the
            // process leaves the Wi-Fi network and the socket is no longer needed.
            // `dontTransition` keeps the machine in Done.
            on((quitConfirmation())) {
                updateAutomatonState("")
                disconnectFromWifi()
                websocketNeededLifecycle.needed = false
                dontTransition()
            }
        }
        // Logs each valid transition by simple class names, for example "Paused ->
        // [OnMessageReceived] -> Active".
        onTransition {
            val validTransition = it as? StateMachine.Transition.Valid ?: return@onTransition
            logToSession(LOG_TYPE_STATE_TRANSITION, "${validTransition.fromState::class.java.simpleName} -> [${validTransition.event::class.java.simpleName}] -> ${validTransition.toState::class.java.simpleName}")
        }
        // The side effect runs in its own coroutine. Dispatchers.Main posts it, so it runs after
        // `transition()` returns, not inside it.
        onTransition {
            val validTransition = it as? StateMachine.Transition.Valid ?: return@onTransition
            launch {
                when (val sideEffect = validTransition.sideEffect) {
                    null -> {}
                    SideEffect.OnConnect -> connectToWifi()
                    SideEffect.OnDisconnect -> disconnectFromWifi()
                    SideEffect.OnSkip -> validate()
                    is SideEffect.OnRegisterAutomaton -> Unit
                    SideEffect.OnLoadRecipe -> Unit
                    SideEffect.OnAutomatonConnected -> handleConnection()
                    SideEffect.OnDeleteAutomaton -> processNextCommand()
                    SideEffect.OnCommand -> processNextCommand()
                    SideEffect.OnQuit -> sendQuit()
                    SideEffect.OnStop -> stopAll()
                }
            }
        }
    }

    /**
     * Matches SuccessMessage and StateChangedMessage; every other message type gives false.
     */
    internal fun successMessageReceived(): StateMachine.Matcher<Event, Event.OnMessageReceived<*>> {
        return StateMachine.Matcher.any<Event, Event.OnMessageReceived<*>>().where {
            when (message) {
                is Message.SuccessMessage -> true
                is Message.StateChangedMessage -> true
                is Message.SuccessMessage -> true
                else -> false
            }
        }
    }

    /**
     * Used by Appairing and Repairing to fall back to Disconnected on an ErrorMessage.
     */
    internal fun errorMessageReceived(): StateMachine.Matcher<Event, Event.OnMessageReceived<*>> {
        return StateMachine.Matcher.any<Event, Event.OnMessageReceived<*>>().where {
            when (message) {
                is Message.ErrorMessage -> true
                else -> false
            }
        }
    }

    /**
     * Matches every StepChangedMessage, whatever step it names.
     */
    internal fun stepChangedMessageReceived(): StateMachine.Matcher<Event, Event.OnMessageReceived<*>> {
        return StateMachine.Matcher.any<Event, Event.OnMessageReceived<*>>().where {
            message is Message.StepChangedMessage
        }
    }

    /**
     * The same matcher as `stepChangedMessageReceived`, under the name used by Reappairing and
     * Active.
     */
    fun reappairingSuccess(): StateMachine.Matcher<Event, Event.OnMessageReceived<*>> {
        return stepChangedMessageReceived()
    }

    /**
     * Example: a StateChangedMessage with state "running" matches, while one with "paired" does
     * not; other message types never match.
     */
    fun commandStartConfirmation(): StateMachine.Matcher<Event, Event.OnMessageReceived<*>> {
        return StateMachine.Matcher.any<Event, Event.OnMessageReceived<*>>().where {
            (message is Message.StateChangedMessage)
                    && !((message as Message.StateChangedMessage).state == "paired")
        }
    }

    /**
     * The mirror of `commandStartConfirmation`: only the exact state "paired" matches.
     */
    fun commandEndConfirmation(): StateMachine.Matcher<Event, Event.OnMessageReceived<*>> {
        return StateMachine.Matcher.any<Event, Event.OnMessageReceived<*>>().where {
            (message is Message.StateChangedMessage)
                    && (message as Message.StateChangedMessage).state == "paired"
        }
    }

    /**
     * Used only in Done, where any SuccessMessage is taken as the automaton's answer to the quit
     * request.
     */
    fun quitConfirmation(): StateMachine.Matcher<Event, Event.OnMessageReceived<*>> {
        return StateMachine.Matcher.any<Event, Event.OnMessageReceived<*>>().where {
            message is Message.SuccessMessage
        }
    }

    /**
     * Reached through the OnAutomatonConnected side effect. With no commands left, `stopAll` fires
     * OnDone and the module ends.
     */
    fun handleConnection() {
        // Appair with the automaton only when there are commands to run
        if (commands.isNotEmpty()) {
            appairAutomaton()
        } else {
            stopAll()
        }
    }

    /**
     * Sends the handshake. OnAppairing is fired first, and it moves Disconnected, Connecting,
     * Paused, Active or Done into Appairing. A failed or impossible send fires OnAppairingFailed.
     */
    private fun appairAutomaton() {
        handleEvent(Event.OnAppairing)
        // The hash of the recipe file takes precedence over the module's recipe id
        var recipeHash = module?.recipeId
        // If the recipe has no resource or no best file, `recipeHash` stays the module's
        // `recipeId`, which may be null.
        module?.recipe?.let { recipe ->
            val file = DataProvider.getResource(recipe)?.bestAvailableFile
            if (file != null) {
                recipeHash = file.hash
            }
        }
        val message = Message.HandshakeRequestMessage(
                senderUuid = sessionUuid,
                recipeId = recipeHash
        )
        val msgJson = gson.toJson(message)
        // A missing service counts as a failed send, and the message is logged whether or not it
        // went out.
        val sent = webSocketService?.sendTextAndConfirm(msgJson) ?: false
        logToSession(LOG_TYPE_MESSAGE_SENT, msgJson)
        if (!sent) {
            handleEvent(Event.OnAppairingFailed)
        }
    }

    /**
     * Returns the Job without keeping it, so the delayed retry still runs after the state has
     * moved on. Only cancelling `job` stops it.
     */
    fun scheduleAppairingRetry() = launch {
        Log.i(TAG, "delay before appairing retry: $APPAIRING_RETRY_BACKOFF")
        delay(APPAIRING_RETRY_BACKOFF)
        Log.i(TAG, "retry appairing")
        appairAutomaton()
    }

    /**
     * Downloads the recipe file, then uploads it from a coroutine and fires OnRecipeSent. Every
     * failure, synchronous or in a callback, goes through one handler that ends the module with
     * `stopAll`.
     */
    fun sendRecipe() {
        // Reports the failure to Crashlytics, the session log, SessionProvider and logcat before
        // ending the module.
        val handleRecipeException: (Throwable) -> Unit = { e ->
            val throwable = Throwable("Error sending automaton recipe: $e").fillInStackTrace()
            FirebaseCrashlytics.getInstance().recordException(throwable)
            logToSession(LOG_TYPE_ERROR, "Error sending automaton recipe: ${e.message}")
            SessionProvider.reportExceptionEvent("Error sending automaton recipe", throwable, true)
            Log.e(TAG, "Error sending automaton recipe", e)
            stopAll()
        }
        try {
            // A missing resource or missing URL is turned into an exception, so the catch below
            // handles it like any other failure.
            val resource = DataProvider.getResource(module?.recipe) ?: throw Exception("Resource not found")
            val url = ResourceLoader.getBestAvailableResource(context, resource) ?: throw Exception("No url for recipe")
            // This hash becomes the last path segment of the upload URL.
            val hash = resource.bestAvailableFile.hash
            ResourceLoader.downloadFile(requireContext(), url)
                    .setCallback(object : FutureCallback<File> {
                        override fun onCompleted(e: Exception?, result: File?) {
                            // If both the error and the result are null, nothing happens and no
                            // event is fired.
                            if (e != null) {
                                handleRecipeException(e)
                            } else if (result != null) {
                                // The upload is a suspend call, so it runs in this fragment's
                                // scope; cancelling `job` drops it together with the OnRecipeSent
                                // that would follow.
                                launch {
                                    try {
                                        uploadRecipe(result, hash)
                                        handleEvent(Event.OnRecipeSent)
                                    } catch (t: Throwable) {
                                        handleRecipeException(t)
                                    }
                                }
                            }
                        }
                    })
        } catch (e: Throwable) {
            handleRecipeException(e)
        }
    }

    suspend fun uploadRecipe(file: File, hash: String) {
        // Adding `job` keeps the upload under the fragment's job, and the IO dispatcher keeps the
        // blocking `execute()` off the main thread.
        withContext(job + Dispatchers.IO) {
            val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("recipe", file.name, file.asRequestBody("application/zip".toMediaType()))
                    .build()
            val request = Request.Builder()
                    .url("https://${module?.host ?: "localhost"}/recipe/$hash")
                    .post(requestBody)
                    .build()
            val client = OkHttpClient.Builder().ignoreAllSSLErrors().build()
            // `use` closes the response whether or not the status check throws.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
            }
        }
    }

    /**
     * Sends the head of `commands` without removing it from the list; an empty list ends the
     * module through `stopAll`.
     */
    fun processNextCommand() {
        if (commands.isEmpty()) {
            stopAll()
        } else {
            currentCommand = commands[0]
            sendCommand(currentCommand)
        }
    }

    /**
     * A null command sends nothing.
     */
    private fun sendCommand(command: AutomatonCommand?) {
        if (command != null) {
            // The parameters are copied so that the substitution below leaves the command's own
            // map unchanged; a null map stays null in the message.
            val params = command.parameters?.let { LinkedHashMap(it) }
            // Replacing the value of an existing key does not change the map's structure, so
            // changing values while iterating over `keys` is allowed. Example: "{acceleration}"
            // with a `lastAcceleration` of 42.7 becomes 42.
            params?.keys?.forEach {
                val value = params[it]
                if (value is String && value == "{acceleration}") {
                    params[it] = lastAcceleration.toInt()
                    Log.i(TAG, "acceleration: ${lastAcceleration}")
                }
            }
            val msg = gson.toJson(Message.CommandMessage(
                    stepId = command.stepId,
                    parameters = params,
                    senderUuid = sessionUuid
            ))
            // The confirm result is ignored here, unlike in the handshake, so a failed command
            // send fires no event.
            webSocketService?.sendTextAndConfirm(msg)
            logToSession(LOG_TYPE_MESSAGE_SENT, msg)
        }
    }

    /**
     * Uses plain `sendText`, so nothing here checks whether the quit was sent.
     */
    internal fun sendQuit() {
        val msg = gson.toJson(Message.QuitRequestMessage(senderUuid = sessionUuid))
        webSocketService?.sendText(msg)
        logToSession(LOG_TYPE_MESSAGE_SENT, msg)
    }

    /**
     * Resets command progress and the timer, then fires OnDone. Every state declared here except
     * Done handles OnDone, so a call while Done changes nothing.
     */
    internal fun stopAll() {
        currentCommand = null
        commands = mutableListOf()
        lastStep = null
        stopTimer()
        handleEvent(Event.OnDone)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_automaton_module, container, false)
    }

    /**
     * Order matters here: `job` must exist before any `launch`, and `webSocketService` must exist
     * before the collectors below dereference it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        job = Job()

        sessionUuid = UUID.randomUUID()
        // Starts with the socket not needed and no process network binding; `onResume` then calls
        // `checkWifi`, which sets the flag once the right network is reached.
        websocketNeededLifecycle.needed = false
        disconnectFromWifi()
        webSocketService = createWebSocketService()

        val config = Config.getInstance()
        isLogEnabled = config.isAutomatonLogEnabled()

        background = view.findViewById(R.id.background)
        instructionCard = view.findViewById(R.id.instruction_card)
        tvInstruction = view.findViewById(R.id.instruction)
        tvState = view.findViewById(R.id.tvState)
        timerView = view.findViewById(R.id.timer)
        timerText = view.findViewById(R.id.timer_text)
        timerCircle = view.findViewById(R.id.timer_circle)

        moduleConfirmation = view.findViewById(R.id.module_confirmation)
        moduleConfirmation?.findViewById<TextView>(R.id.text)?.setText(R.string.automaton_skip_question)
        moduleConfirmation?.setOnClickListener {
            dismissConfirmation()
        }
        // Skipping ends the module: if the module is not Done yet, the commands are dropped and a
        // quit is sent before `validate`, which also fires OnDone and sends another quit.
        moduleConfirmation?.findViewById<View>(R.id.fab_confirm)?.setOnClickListener {
            logToSession(LOG_TYPE_ERROR, "User skipped module")
            if (stateMachine.state == State.Done) {
                validate()
            } else {
                stopAll()
                sendQuit()
                validate()
            }
        }
        moduleConfirmation?.findViewById<View>(R.id.fab_cancel)?.setOnClickListener {
            dismissConfirmation()
        }

        loadBackground(module?.background)
        loadMusic(module?.music)

        // Once the module is Done, this button validates right away; before that, it first shows
        // the skip confirmation.
        fabContinue?.setOnClickListener {
            if (stateMachine.state == State.Done) {
                validate()
            } else {
                showConfirmation()
            }
        }
        if (PrefUtils.isTestModeEnabled(context)) {
            val testCard = view.findViewById<View>(R.id.test_card)
            testCard?.visibility = View.VISIBLE
        }

        // Mutable copy of the module's commands
        commands = module?.commands?.map { it.copy() }?.toMutableList() ?: mutableListOf()
        // Only parameter values that are exactly the string "{acceleration}" count.
        val hasAcceleration = commands.any { command -> command.parameters?.values.orEmpty().any { it is String && it == "{acceleration}" } }
        if (hasAcceleration) {
            // Observing through the view lifecycle keeps the sensor listener registered only while
            // the view is started.
            accelerationData.observe(viewLifecycleOwner, Observer {
                lastAcceleration = it
            })
        }

        loadInstruction(module?.instruction)
        updateAutomatonState("disconnected")
        applyTheme()

        // `securityTimeLimit` is in seconds. Example: 30 shows `fabContinue` after 30000 ms.
        // Errors in this block go to an empty handler.
        if (module?.securityTimeLimit ?: 0 > 0) {
            launch(context = CoroutineExceptionHandler { context, throwable ->  }) {
                module?.securityTimeLimit?.let {
                    Log.i(TAG, "delay before security limit: $it")
                    delay(it * 1000L)
                    Log.i(TAG, "security limit reached: $it")
                    fabContinue?.show()
                }
            }
        }
        launch(context = CoroutineExceptionHandler { _, throwable ->
            FirebaseCrashlytics.getInstance().recordException(throwable)
            Log.e(TAG, "error: $throwable")
        }) {
            // Follows the socket lifecycle. The current state's `stopTimeoutOnConnect()` decides
            // whether a Started event is forwarded as OnConnected.
            for (state in webSocketService!!.observeConnectionState()) {
                logToSession(LOG_TYPE_SOCKET_EVENT, state::class.java.canonicalName)
                when (state) {
                    Lifecycle.State.Started -> {
                        if (!stateMachine.state.stopTimeoutOnConnect()) {
                            Log.i(TAG, "socket connected [1]")
                            connectingToWifi = false
                            stateMachine.transition(Event.OnConnected)
                        }
                    }
                    Lifecycle.State.Stopped.AndAborted -> {
                        Log.i(TAG, "socket stopped")
                    }
                    is Lifecycle.State.Stopped.WithReason -> {
                        Log.i(TAG, "socket stopped (with reason, ${state.shutdownReason.reason})")
                        // Codes 1000 to 1015 fire OnDisconnected, including the 1000 close emitted
                        // when `needed` is set to false.
                        if (state.shutdownReason.code >= 1000 && state.shutdownReason.code <= 1015) { // web socket close codes
                            stateMachine.transition(Event.OnDisconnected)
                        }
                        // If the socket is still wanted after a close, Wi-Fi is reconnected after
                        // 2000 ms, which sets `needed` again once it succeeds.
                        if (websocketNeededLifecycle.needed) {
                            launch(context = CoroutineExceptionHandler { context, throwable ->  }) {
                                delay(2000)
                                connectToWifi()
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
        webSocketFlows = WebSocketFlows(webSocketService!!, MessageResolver(gson))
        // Three more collectors are started in this scope, each receiving this fragment and built
        // with its own wrapped exception handler.
        launch(AutomatonModuleFragmentSocketStatesExceptionHandler(CoroutineExceptionHandler), block = AutomatonModuleFragmentCollectSocketStates(this))
        launch(AutomatonModuleFragmentWebSocketEventsExceptionHandler(CoroutineExceptionHandler), block = AutomatonModuleFragmentCollectWebSocketEvents(this))
        launch(AutomatonModuleFragmentAllMessagesExceptionHandler(CoroutineExceptionHandler), block = AutomatonModuleFragmentCollectAllMessages(this))
        launch(context = CoroutineExceptionHandler { _, throwable ->
            FirebaseCrashlytics.getInstance().recordException(throwable)
            Log.e(TAG, "error: $throwable")
        }) {
            // Every message is logged to the session and to Crashlytics before it is handled by
            // type.
            for (message in webSocketFlows!!.observeStream<Message>()) {
                logToSession(LOG_TYPE_MESSAGE_RECEIVED, gson.toJson(message))
                FirebaseCrashlytics.getInstance().log("onMessage < ${gson.toJson(message)}")
                when (message) {
                    is Message.SuccessMessage -> {
                        FirebaseCrashlytics.getInstance().log("Handshake response < ${gson.toJson(message)}")
                        Log.i(TAG, "Handshake response < ${gson.toJson(message)}")
                        // Only an explicit true leads to OnReappairing; false or null leads to
                        // OnAppairing.
                        if (message.recipeExists == true) {
                            stateMachine.transition(Event.OnReappairing)
                        } else {
                            stateMachine.transition(Event.OnAppairing)
                        }
                    }
                    is Message.CommandMessage -> {
                        FirebaseCrashlytics.getInstance().log("onMessage < ${gson.toJson(message)}")
                        Log.i(TAG, "onMessage < ${gson.toJson(message)}")
                    }
                    is Message.QuitRequestMessage -> Log.i(TAG, "onMessage < ${gson.toJson(message)}")
                    is Message.EndedEventMessage -> Log.i(TAG, "Ended")
                    is Message.StateChangedMessage -> {
                        FirebaseCrashlytics.getInstance().log("onMessage < ${gson.toJson(message)}")
                        Log.i(TAG, "onMessage < ${gson.toJson(message)}")
                        logToSession(LOG_TYPE_ERROR, "Error: ${message.state}")
                    }
                    is Message.StepChangedMessage -> {
                        logToSession(LOG_TYPE_MESSAGE_RECEIVED, "Step changed: ${message.step}")
                        // A message for the step already shown is only logged. A new step updates
                        // `lastStep` and the screen, with a null step shown as "".
                        if (lastStep == message.step) {
                            // Same step again: reconnecting
                            FirebaseCrashlytics.getInstance().log("onMessage < ${gson.toJson(message)}")
                            Log.i(TAG, "onMessage < ${gson.toJson(message)}")
                        } else {
                            lastStep = message.step
                            updateAutomatonState(message.step ?: "")
                        }
                    }
                    is Message.ErrorMessage -> {
                        FirebaseCrashlytics.getInstance().log("onMessage < ${gson.toJson(message)}")
                        Log.i(TAG, "onMessage < ${gson.toJson(message)}")
                    }
                    is Message -> Log.i(TAG, "Unidentified message < ${gson.toJson(message)}")
                }
            }
        }
    }

    /**
     * Refreshes the log flag, asks Config to fetch, then checks Wi-Fi so that `needed` can become
     * true again after each resume.
     */
    override fun onResume() {
        super.onResume()
        val config = Config.getInstance()
        isLogEnabled = config.isAutomatonLogEnabled()
        Config.getInstance().fetch()
        checkWifi()
    }

    /**
     * The cancellation is itself launched on the main dispatcher, so `job` is cancelled on a later
     * main-thread turn, after the cleanup below has run.
     */
    override fun onDestroyView() {
        launch {
            job.cancel()
        }
        cancelPendingRequests()
        releaseBackground()
        // Clears the process network binding and unregisters the Wi-Fi callback.
        disconnectFromWifi()
        super.onDestroyView()
    }

    /**
     * Applies the current Theme to the card, the timer views, the continue button and the
     * confirmation overlay.
     */
    override fun applyTheme() {
        super.applyTheme()
        Theme.getInstance().apply(instructionCard)
        Theme.getInstance().applyForCardviewText(tvInstruction)
        Theme.getInstance().apply(timerText)
        Theme.getInstance().apply(timerCircle)
        Theme.getInstance().apply(fabContinue)
        Theme.getInstance().applyForModuleConfirmation(moduleConfirmation)
    }

    /**
     * Does nothing for modules without a positive time limit. Example: a limit of 90 started 20 s
     * ago gives the circle an interval of 90000 ms and a passed time of 20000 ms.
     */
    internal fun startTimer() {
        if (module?.timeLimit ?: 0 <= 0) {
            return
        }
        if (startTime <= 0) {
            startTime = System.currentTimeMillis()
        }
        timerCircle?.let {
            it.setTimerMode(true)
            it.setIntervalTime((module?.timeLimit ?: 0) * 1000L)
            it.setPassedTime(System.currentTimeMillis() - startTime, true)
            it.startIntervalAnimation()
        }
        timerText?.let {
            it.setTime((module?.timeLimit ?: 0) * 1000L, false, true)
            it.elapsedTimeStr(true, true)
            it.showTime(true)
        }
        timerView?.visibility = View.VISIBLE
        // Removing the callbacks before posting keeps a single tick chain, even when `startTimer`
        // is called twice.
        handler.removeCallbacks(updateTimeRunnable)
        handler.post(updateTimeRunnable)
    }

    /**
     * Resetting `startTime` makes the next `startTimer` begin a new countdown from the full limit.
     */
    internal fun stopTimer() {
        startTime = 0
        timerView?.visibility = View.GONE
        handler.removeCallbacks(updateTimeRunnable)
    }

    /**
     * A null or empty instruction hides the card; any other text is rendered as Markdown into it.
     */
    private fun loadInstruction(instruction: String?) {
        if (instruction.isNullOrEmpty()) {
            instructionCard?.visibility = View.GONE
        } else {
            MarkdownUtils.applyMarkdown(tvInstruction, instruction)
            instructionCard?.visibility = View.VISIBLE
        }
    }

    /**
     * A repeat of the same id returns at once. Otherwise the previous load is cancelled first, so
     * a late result cannot overwrite the new one.
     */
    private fun loadBackground(resourceId: String?) {
        if (resourceId == backgroundResource) return
        backgroundRequest?.cancel(true)
        backgroundResource = resourceId
        // A null or blank id keeps whatever picture is already shown.
        if (resourceId.isNullOrBlank()) {
            return
        }
        try {
            val resource = DataProvider.getResource(resourceId)
            backgroundRequest = ResourceLoader.loadPictureResource(requireContext(), resource, background)
        } catch (e: Throwable) {
            Log.e(TAG, "Error loading background", e)
        }
    }

    private fun cancelPendingRequests() {
        backgroundRequest?.cancel(true)
        musicRequest?.cancel(true)
    }

    /**
     * Clearing `backgroundResource` lets a later `loadBackground` with the same id load the
     * picture again.
     */
    private fun releaseBackground() {
        backgroundRequest?.cancel(true)
        background?.setImageBitmap(null)
        backgroundResource = null
    }

    /**
     * `musicResource` is updated even when no URL is found, so the same id is not tried again.
     */
    private fun loadMusic(resourceId: String?) {
        if (resourceId == musicResource) {
            return
        }
        musicRequest?.cancel(true)
        musicResource = resourceId
        val resource = DataProvider.getResource(resourceId)
        val url = ResourceLoader.getBestAvailableResource(context, resource)
        if (url != null) {
            musicRequest = ResourceLoader.downloadFile(requireContext(), url)
            musicRequest?.setCallback(object : FutureCallback<File> {
                override fun onCompleted(e: Exception?, result: File?) {
                    if (e != null) {
                        Log.e(TAG, "Error loading music", e)
                    } else if (result != null) {
                        try {
                            // The current "music" track is stopped before the new file starts on
                            // the same track name, with true passed where `loadSound` passes
                            // false.
                            audioPlayer?.stop("music")
                            audioPlayer?.playTrack("music",Uri.fromFile(result), true)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error playing music", e)
                        }
                    }
                }
            })
        }
    }

    /**
     * Works like `loadMusic`, but on the "sound" track and passing false to `playTrack`.
     */
    private fun loadSound(resourceId: String?) {
        if (resourceId == soundResource) {
            return
        }
        soundRequest?.cancel(true)
        soundResource = resourceId
        val resource = DataProvider.getResource(resourceId)
        val url = ResourceLoader.getBestAvailableResource(context, resource)
        if (url != null) {
            soundRequest = ResourceLoader.downloadFile(requireContext(), url)
            soundRequest?.setCallback(object : FutureCallback<File> {
                override fun onCompleted(e: Exception?, result: File?) {
                    if (e != null) {
                        Log.e(TAG, "Error loading sound", e)
                    } else if (result != null) {
                        try {
                            audioPlayer?.stop("sound")
                            audioPlayer?.playTrack("sound", Uri.fromFile(result), false)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error playing sound", e)
                        }
                    }
                }
            })
        }
    }

    /**
     * With no Wi-Fi configured, the socket is allowed at once.
     */
    private fun checkWifi() {
        val wifi = module?.wifi ?: return onWifiConnectionSuccess()
        val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // Android reports a UTF-8 SSID inside double quotes, hence the quoted compare: an ssid of
        // Lab is compared with "\"Lab\"". The BSSID check passes when either side is null.
        if (wifiInfo.ssid == "\"${wifi.ssid ?: ""}\"" && (wifi.macAddress == null || wifiInfo.bssid == null || wifi.macAddress == wifiInfo.bssid)) {
            // Already connected to the expected WiFi network
            onWifiConnectionSuccess()
            return
        }
        // Any other network leads to a fresh connection attempt.
        disconnectFromWifi()
        connectToWifi()
    }

    /**
     * Errors are logged; if unregistering throws, `networkCallback` keeps its value.
     */
    private fun unregisterNetworkCallback() {
        if (networkCallback != null) {
            try {
                val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(networkCallback!!)
                networkCallback = null
            } catch (e: Throwable) {
                Log.e(TAG, "Error unregistering network callback", e)
            }
        }
    }

    /**
     * Passing null to `bindToNetwork` removes the process-wide network binding.
     */
    private fun disconnectFromWifi() {
        connectingToWifi = false
        unregisterNetworkCallback()
        bindToNetwork(null)
    }

    /**
     * Failures to start the scan are only logged.
     */
    private fun startWifiScan() {
        try {
            val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.startScan()
        } catch (e: Throwable) {
            Log.e(TAG, "Error starting wifi scan", e)
        }
    }

    /**
     * Sets `needed` to false first, so the socket is stopped while the network changes. With no
     * Wi-Fi configured, it reports success at once.
     */
    private fun connectToWifi() {
        if (connectingToWifi) return
        connectingToWifi = true
        websocketNeededLifecycle.needed = false
        val wifi = module?.wifi
        if (wifi == null) {
            onWifiConnectionSuccess()
            return
        }
        disconnectFromWifi()
        // Android 10 and later take the network-specifier path; older versions add or update a
        // saved WifiConfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToWifiForAndroidQ()
        } else {
            val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiConfig = WifiConfiguration()
            wifiConfig.SSID = "\"${wifi.ssid ?: ""}\""
            if (!wifi.macAddress.isNullOrBlank()) {
                wifiConfig.BSSID = wifi.macAddress
            }
            // WPA_PSK is set whether or not the module gives a password.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
            if (!wifi.password.isNullOrEmpty()) {
                // A 64 hex digit key is passed raw, a passphrase is quoted
                if (wifi.password!!.matches(Regex("[0-9A-Fa-f]{64}"))) {
                    wifiConfig.preSharedKey = wifi.password
                } else {
                    wifiConfig.preSharedKey = "\"${wifi.password}\""
                }
            }
            var networkId: Int
            // A new WifiConfiguration has a `networkId` of -1, so this path adds the network.
            if (wifiConfig.networkId == -1) {
                networkId = wifiManager.addNetwork(wifiConfig)
            } else {
                networkId = wifiManager.updateNetwork(wifiConfig)
            }
            // If the add or update fails, a saved network with the same quoted SSID is used.
            // BSSIDs must match only when both configs have one, and the last match in the list
            // wins.
            if (networkId == -1) {
                val configuredNetworks = wifiManager.configuredNetworks
                configuredNetworks?.forEach {
                    if (it.SSID == wifiConfig.SSID) {
                        if (wifiConfig.BSSID == null || it.BSSID == null) {
                            networkId = it.networkId
                        } else if (it.BSSID == wifiConfig.BSSID) {
                            networkId = it.networkId
                        }
                    }
                }
            }
            if (networkId == -1) {
                onWifiConnectionFailed()
            } else {
                val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Asking for Wi-Fi without the internet capability lets a network that has no
                // internet access satisfy the request.
                val builder = NetworkRequest.Builder()
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val request = builder.build()
                unregisterNetworkCallback()
                networkCallback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.i(TAG, "NetworkCallback.onAvailable")
                        super.onAvailable(network)
                        onNetworkAvailable(network)
                    }
                }
                // If the network cannot be enabled, the config added here is removed and a retry
                // is scheduled.
                if (wifiManager.enableNetwork(networkId, true)) {
                    manager.requestNetwork(request, networkCallback!!)
                    startWifiScan()
                } else {
                    wifiManager.removeNetwork(networkId)
                    onWifiConnectionFailed()
                }
            }
        }
    }

    /**
     * A malformed `macAddress` makes MacAddress.fromString throw. Security "wpa3" selects a WPA3
     * passphrase; any other value, null included, selects WPA2.
     */
    private fun connectToWifiForAndroidQ() {
        val wifi = module?.wifi ?: return
        val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val specifierBuilder = WifiNetworkSpecifier.Builder()
                .setSsid(wifi.ssid ?: "")
        if (!wifi.macAddress.isNullOrBlank()) {
            specifierBuilder.setBssid(MacAddress.fromString(wifi.macAddress!!))
        }
        if (wifi.security == "wpa3") {
            specifierBuilder.setWpa3Passphrase(wifi.password ?: "")
        } else {
            specifierBuilder.setWpa2Passphrase(wifi.password ?: "")
        }
        val builder = NetworkRequest.Builder()
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifierBuilder.build())
        val request = builder.build()
        unregisterNetworkCallback()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "NetworkCallback.onAvailable")
                super.onAvailable(network)
                onNetworkAvailable(network)
            }
            override fun onUnavailable() {
                Log.i(TAG, "NetworkCallback.onUnavailable")
                super.onUnavailable()
                onWifiConnectionFailed()
            }
        }
        // If no matching network appears within WIFI_CONNECTION_TIMEOUT ms, `onUnavailable` fires,
        // and its failure path retries after 3000 ms.
        manager.requestNetwork(request, networkCallback!!, WIFI_CONNECTION_TIMEOUT)
        startWifiScan()
    }

    /**
     * Binds to the network and reports success only if the current Wi-Fi connection matches the
     * configured SSID and BSSID; on a mismatch it does nothing.
     */
    private fun onNetworkAvailable(network: Network?) {
        val wifi = module?.wifi
        if (wifi != null) {
            val wifiManager = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo.ssid == "\"${wifi.ssid ?: ""}\"" && (wifi.macAddress == null || wifiInfo.bssid == null || wifi.macAddress == wifiInfo.bssid)) {
                bindToNetwork(network)
                onWifiConnectionSuccess()
            }
        } else {
            onWifiConnectionSuccess()
        }
    }

    /**
     * Binding sends all of the process's traffic, including the websocket and the recipe upload,
     * over the given network; null removes the binding. Versions before M use the older static
     * call.
     */
    private fun bindToNetwork(network: Network?) {
        try {
            val manager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ConnectivityManager.setProcessDefaultNetwork(network)
            } else {
                manager.bindProcessToNetwork(network)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error binding to network", e)
        }
    }

    /**
     * Retries every 3000 ms for as long as this scope is alive; the exception handler drops
     * errors.
     */
    private fun onWifiConnectionFailed() {
        disconnectFromWifi()
        launch(CoroutineExceptionHandler { context, throwable ->  }){
            delay(3000)
            connectToWifi()
        }
    }

    /**
     * In Done the socket is not reopened. Otherwise setting `needed` to true lets the socket start
     * while the fragment is resumed.
     */
    private fun onWifiConnectionSuccess() {
        connectingToWifi = false
        if (stateMachine.state == State.Done) {
            return
        }
        websocketNeededLifecycle.needed = true
    }

    private fun createWebSocketService(): AutomatonWebSocketService {
        val client = OkHttpClient.Builder().ignoreAllSSLErrors()
                .pingInterval(PING_INTERVAL, TimeUnit.MILLISECONDS)
                .build()
        return Scarlet.Builder()
                .webSocketFactory(client.newWebSocketFactory(
                        "wss://${module?.host ?: "localhost"}/ws"))
                .lifecycle(LifecycleOwnerResumedLifecycle(this).combineWith(websocketNeededLifecycle))
                .addStreamAdapterFactory(CoroutinesStreamAdapterFactory())
                .build()
                .create()
    }

    /**
     * Sends the log to SessionProvider under the module id, but only while `isLogEnabled` is true.
     */
    internal fun logToSession(type: String?, message: String?) {
        if (isLogEnabled) {
            SessionProvider.reportAutomatonLog(module?._id, type, message)
        }
    }

    /**
     * Synchronized so that two callers cannot interleave the check and the update of `lastState`.
     * Example: from "" to heating, the log reads "state none -> heating".
     */
    @Synchronized
    internal fun updateAutomatonState(newState: String) {
        if (lastState == newState) return
        logToSession(LOG_TYPE_MODULE_STATE_TRANSITION, "state ${if (lastState.isBlank()) "none" else lastState} -> $newState")
        lastState = newState
        tvState?.text = "State: $lastState"
        // Only states listed in `module.states` change the instruction, background, music and
        // sound; an unknown name only updates the label and vibrates.
        module?.states?.get(lastState)?.let {
            loadInstruction(it.instruction)
            loadBackground(it.background)
            loadMusic(it.music)
            loadSound(it.sound)
        }
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        vibrator?.apply {
            // The pattern waits 0 ms and vibrates for 100 ms, and -1 means it does not repeat.
            val pattern = longArrayOf(0, 100)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                vibrate(pattern, -1)
            }
        }
    }

    internal fun handleEvent(event: Event) {
        stateMachine.transition(event)
    }

    /**
     * Removing every callback and message on `handler` also stops the countdown loop.
     */
    private fun validate() {
        handler.removeCallbacksAndMessages(null)
        if (validated) {
            handleEvent(Event.OnDone)
            sendQuit()
            loadNextModule()
            websocketNeededLifecycle.needed = false
            return
        }
        handleEvent(Event.OnDone)
        sendQuit()
        validated = true
        handler.removeCallbacksAndMessages(null)
        // With positive points, the score is shown and reported, and the next module loads
        // TRANSITION_DELAY ms later; otherwise it loads at once. Either way, the socket is marked
        // not needed after the next module is loaded.
        if (module?.points ?: 0 > 0) {
            module?.apply {
                maxScore = Math.max(points, 0)
                score = Math.max(points, 0)
                showScore(score, maxScore)
            }
            SessionProvider.reportModuleScoreEvent(module)
            handler.postDelayed(object : Runnable {
                override fun run() {
                    loadNextModule()
                    websocketNeededLifecycle.needed = false
                }
            }, TRANSITION_DELAY)
        } else {
            loadNextModule()
            websocketNeededLifecycle.needed = false
        }
    }

    private fun showConfirmation() {
        moduleConfirmation?.visibility = View.VISIBLE
    }

    private fun dismissConfirmation() {
        moduleConfirmation?.visibility = View.GONE
    }

    /**
     * Modules with a positive time limit block back navigation.
     */
    override fun canGoBack(): Boolean {
        if (module?.timeLimit ?: 0 > 0) {
            return false
        }
        return super.canGoBack()
    }

    /**
     * Scarlet lifecycle tied to the fragment lifecycle: each ON_RESUME emits Started and
     * ON_DESTROY completes the registry. Pausing emits nothing.
     */
    class LifecycleOwnerResumedLifecycle(
        private val lifecycleOwner: LifecycleOwner,
        private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(500L)
    ) : Lifecycle by lifecycleRegistry {
        init {
            // Registered at construction, and `createWebSocketService` passes the fragment itself,
            // so it follows the fragment's lifecycle rather than the view's.
            lifecycleOwner.lifecycle.addObserver(ALifecycleObserver())
        }

        inner class ALifecycleObserver : LifecycleObserver {
            @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
            fun onResume() {
                lifecycleRegistry.onNext(Lifecycle.State.Started)
            }

            @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                Lifecycle.State.Stopped.WithReason(ShutdownReason(1000, "Destroyed"))
                lifecycleRegistry.onComplete()
            }
        }
    }

    /**
     * Every assignment to `needed` emits a state, even when the value does not change. False emits
     * a stop with close code 1000, which the socket collector turns into OnDisconnected.
     */
    class WebsocketNeededLifecycle(
        private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry()
    ) : Lifecycle by lifecycleRegistry {
        var needed: Boolean = false
            set(value) {
                field = value
                lifecycleRegistry.onNext(if (value) {
                    Lifecycle.State.Started
                } else {
                    Lifecycle.State.Stopped.WithReason(ShutdownReason(1000, "No longer needed"))
                })
            }
    }

    // Emits the accelerometer movement accumulated over each shakeDuration, clamped to 0..100
    class AccelerationLiveData(context: Context) : LiveData<Float>() {

        private val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        /**
         * Null on devices without an accelerometer.
         */
        private val accelerometerSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        /**
         * Events arriving less than 2 ms after the previous one are dropped, which also keeps the
         * divisor below at 2 or more.
         */
        private val updateInterval = 2
        private var previousTime: Long = 0
        private var acceleration = 0f
        private var lastShake: Long = 0
        private val shakeDuration = 250L // ms

        private var previousValues = FloatArray(3)
        private val sensorEventListener = object : SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }

            // At most once per `shakeDuration`, it publishes the amount gathered so far, clamped
            // to 0..100, and restarts from zero. The current event is then added to the new
            // window.
            override fun onSensorChanged(event: SensorEvent?) {
                if (event != null && event.sensor != null && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    val now = System.currentTimeMillis()
                    val elapsed = now - previousTime
                    if (elapsed < updateInterval) {
                        return
                    }
                    if (now - lastShake > shakeDuration) {
                        lastShake = now
                        setValue(Math.max(Math.min(acceleration, 100f), 0f))
                        acceleration = 0f
                    }
                    val deltaX = Math.abs(event.values[0] - previousValues[0])
                    val deltaY = Math.abs(event.values[1] - previousValues[1])
                    val deltaZ = Math.abs(event.values[2] - previousValues[2])
                    // Example: axis changes of 0.5, 0.3 and 0.2 over 20 ms add 1.0 / 20 × 2 = 0.1.
                    // The first event has `previousTime` at 0, so its huge elapsed time makes its
                    // share almost zero.
                    acceleration += Math.abs(deltaX + deltaY + deltaZ) / elapsed * 2
                    previousValues = event.values.clone()
                    previousTime = now
                }
            }
        }

        /**
         * The sensor listens only while the LiveData has active observers; SENSOR_DELAY_GAME sets
         * the event rate.
         */
        override fun onActive() {
            super.onActive()
            sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME)
        }

        override fun onInactive() {
            super.onInactive()
            sensorManager.unregisterListener(sensorEventListener)
        }
    }

    companion object {
        /**
         * Type strings passed to `SessionProvider.reportAutomatonLog` through `logToSession`.
         */
        private const val LOG_TYPE_MODULE_STATE_TRANSITION = "module_state_transition"
        private const val LOG_TYPE_SOCKET_EVENT = "socket_event"
        private const val LOG_TYPE_STATE_TRANSITION = "state_transition"
        private const val LOG_TYPE_MESSAGE_SENT = "message_sent"
        private const val LOG_TYPE_MESSAGE_RECEIVED = "message_received"
        private const val LOG_TYPE_ERROR = "error"
        private const val LOG_TYPE_AUTOMATON_ERROR = "automaton_error"

        /**
         * All of these are in milliseconds; they are used as the socket ping interval, the wait
         * before the next module after scoring, the handshake retry delay, the Android 10 network
         * request timeout, and the bounds of the tick interval.
         */
        private const val PING_INTERVAL = 5000L
        private const val TRANSITION_DELAY = 1750L
        private const val APPAIRING_RETRY_BACKOFF = 3000L
        private const val WIFI_CONNECTION_TIMEOUT = 10000
        private const val BEEP_INTERVAL_MIN = 200L
        private const val BEEP_INTERVAL_MAX = 2000L

        internal val TAG = AutomatonModuleFragment::class.java.simpleName

        /**
         * Passes the ids through the arguments Bundle, which Android restores when it recreates
         * the fragment through its no-argument constructor.
         */
        @JvmStatic
        fun newInstance(scenarioId: String, moduleId: String): ModuleFragment<AutomatonModule> {
            val fragment = AutomatonModuleFragment()
            val arguments = Bundle()
            arguments.putString("scenario", scenarioId)
            arguments.putString("module", moduleId)
            fragment.arguments = arguments
            return fragment
        }
    }
}
