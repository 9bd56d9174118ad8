package net.melvirix.android.jade.ui.fragments.modules

import kotlinx.coroutines.CoroutineScope

/**
 * Collect any message for logging and to pass it on to the fragment's event handling.
 */
internal class AutomatonModuleFragmentCollectAllMessages(
        private val fragment: AutomatonModuleFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without web socket flows nothing is collected and the call returns at once.
        fragment.webSocketFlows?.allMessagesFlow()
                ?.collect(AutomatonModuleFragmentAllMessagesCollector(fragment))
    }
}
