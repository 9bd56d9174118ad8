/*
 * Completes a File future: when a file arrives, it launches a coroutine on the fragment that
 * uploads it with hash and then signals Event.OnRecipeSent. Errors from the callback or from
 * starting the coroutine go to handleRecipeException.
 */
package net.melvirix.android.jade.ui.fragments.modules

import com.koushikdutta.async.future.FutureCallback
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import net.melvirix.android.jade.automaton.Event

internal class AutomatonModuleFragmentSendRecipeClosure<T>(
    private val fragment: AutomatonModuleFragment,
    private val handleRecipeException: (Throwable) -> Unit,
    private val hash: String
) : FutureCallback<File> {
    override fun onCompleted(e: Exception?, file: File?) {
        try {
            // Rethrowing sends the callback's error into the catch below.
            if (e != null) throw e
            // A null file with no error stops here, and nothing is uploaded or reported.
            file ?: return

            // Exceptions inside the launched block are not caught by this try, so this context
            // handler passes them to handleRecipeException.
            fragment.launch(object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
                CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    handleRecipeException(exception)
                }
            }) {
                fragment.uploadRecipe(file, hash)
                // This is reached only if uploadRecipe returned without throwing.
                fragment.handleEvent(Event.OnRecipeSent)
            }
        } catch (t: Throwable) {
            handleRecipeException(t)
        }
    }
}
