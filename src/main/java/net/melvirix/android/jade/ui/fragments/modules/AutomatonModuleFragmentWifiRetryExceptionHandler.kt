/*
 * Coroutine exception handler for the wifi retry work that writes the failure, with its stack
 * trace, to the error log under the fragment's tag.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class AutomatonModuleFragmentWifiRetryExceptionHandler(key : CoroutineContext.Key<*>) : CoroutineExceptionHandler,
    AbstractCoroutineContextElement(key) {
    /**
     * Nothing is rethrown and the context argument is not used.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e(AutomatonModuleFragment.TAG, "Error retrying wifi connection", exception)
    }

}
