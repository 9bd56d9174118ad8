/*
 * Base for module fragments that run a game: it loads the game in three passes, then drives a
 * logic thread and a UI refresh handler. loadGame launches a coroutine on the fragment's own scope
 * that runs a main-thread pass, a pass on the IO dispatcher, then a final main-thread pass, each
 * an overridable hook. pause and resume stop and restart the handlers that startHandlers creates.
 * onDestroyView cancels loading, clears the shared event bus and sprite cache, and cancels the
 * scope.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.melvirix.android.jade.game.engine.AnimatedSprite
import net.melvirix.android.jade.game.engine.EventBus
import net.melvirix.android.jade.game.engine.GameLoop
import net.melvirix.android.jade.game.engine.LogicRefreshThread
import net.melvirix.android.jade.game.engine.UIRefreshHandler
import net.melvirix.android.jade.models.modules.Module
import kotlin.coroutines.CoroutineContext

abstract class GameModuleFragment<E : Module> : ModuleFragment<E>(), GameLoop, CoroutineScope {
    protected var uiRefreshHandler: UIRefreshHandler? = null
    protected var logicRefreshThread: LogicRefreshThread? = null
    protected var resumeAfterLoading = false
    protected var paused = false
    protected var finishedLoading = false
    var destroyed = false

    /**
     * Created in onViewCreated, so launching before then throws because this is lateinit.
     */
    private lateinit var job: Job
    private var loadGameTask: Job? = null
    /**
     * Coroutines launched here run on the main thread as children of job, so cancelling job
     * cancels them all.
     */
    override val coroutineContext: CoroutineContext
        get() = (Dispatchers.Main + job)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        job = Job()
    }

    override fun onDestroyView() {
        destroyed = true
        loadGameTask?.cancel()
        EventBus.getInstance().clearListeners()
        AnimatedSprite.clearCache()
        onDestroyHelper()
        launch {
            job.cancel()
        }
        super.onDestroyView()
    }

    protected open fun onDestroyHelper() {
    }

    /**
     * Before startHandlers has run, this only sets paused.
     */
    protected fun pause() {
        paused = true
        if (uiRefreshHandler != null) {
            logicRefreshThread?.stopHandler()
            uiRefreshHandler?.stop()
        }
    }

    protected open fun resume() {
        // Without handlers, the request is remembered and startHandlers calls resume again later.
        if (uiRefreshHandler == null) {
            resumeAfterLoading = true
        } else {
            logicRefreshThread?.startHandler(this)
        }
        paused = false
    }

    fun loadGame() {
        var availableMem = ActivityManager.MemoryInfo()
        (activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(availableMem)
        // availMem is in bytes, so 200 MiB free is below the 256 MiB limit and selects sample size
        // 2; a previous size of 4 is also brought back to 2.
        if(availableMem.availMem < AVAILABLE_MEMORY_REQUIRED || AnimatedSprite.lastUsedSampleSize > 2) {
            //with limited memory, decode sprites at a larger sample size to save memory space
            AnimatedSprite.lastUsedSampleSize = 2;
        }

        if (activity != null) {
            //Load in three passes: on the ui thread, in the background, then on the ui thread again
            loadGameTask = launch {
                withContext(Dispatchers.Main) {
                    firstPassLoadOnUiThread()
                    // The final pass starts only after this background pass returns.
                    withContext(Dispatchers.IO) {
                        secondPassLoadOnBackgroundThread()
                    }
                    finalPassLoadOnUiThread()
                }
            }
        }
    }

    /**
     * Overrides should call super to keep clearing stale listeners.
     */
    protected open fun secondPassLoadOnBackgroundThread() {
        EventBus.getInstance().clearListeners()
    }

    protected open fun firstPassLoadOnUiThread() {}
    protected open fun finalPassLoadOnUiThread() {}

    protected fun onFinishedLoading() {
        EventBus.getInstance().sendEvent(12)
        finishedLoading = true
    }

    protected fun startHandlers() {
        logicRefreshThread = LogicRefreshThread()
        logicRefreshThread?.start()
        uiRefreshHandler = UIRefreshHandler()
        System.gc()

        //A resume requested before the handlers existed is carried out now
        if (resumeAfterLoading) {
            resume()
        }
    }

    companion object {
        private val TAG = GameModuleFragment::class.java.simpleName
        /**
         * 256 MiB in bytes, 268435456, which fits in an Int.
         */
        private const val AVAILABLE_MEMORY_REQUIRED = 256 * 1024 * 1024
    }
}
