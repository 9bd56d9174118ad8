/*
 * Logs any uncaught exception from the security time limit coroutine to the Android error log
 * under ModuleFragment's tag, keeping its stack trace, and does nothing else.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

class ModuleFragmentSecurityTimeLimitExceptionHandler(key: CoroutineContext.Key<*>) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(ModuleFragment.TAG, "Error executing security time limit coroutine", exception)
    }

}
