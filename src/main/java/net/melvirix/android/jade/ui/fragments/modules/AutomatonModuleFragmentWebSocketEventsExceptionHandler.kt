/*
 * Logs any uncaught exception from the low-level web socket events coroutine at error level under
 * the fragment's tag, keeping its stack trace. The exception is not rethrown or shown to the user.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class AutomatonModuleFragmentWebSocketEventsExceptionHandler(
        key: CoroutineContext.Key<*>
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(AutomatonModuleFragment.TAG, "Error executing websocket events coroutine", exception)
    }
}
