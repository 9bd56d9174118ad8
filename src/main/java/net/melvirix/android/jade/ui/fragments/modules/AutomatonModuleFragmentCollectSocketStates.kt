package net.melvirix.android.jade.ui.fragments.modules

import kotlinx.coroutines.CoroutineScope

/**
 * Collect states from web socket to log and handle connection/disconnection.
 */
internal class AutomatonModuleFragmentCollectSocketStates(
        private val fragment: AutomatonModuleFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends while the event flow runs; with no service it returns at once.
        fragment.webSocketService?.observeEvent()?.collect(AutomatonModuleFragmentSocketStateCollector(fragment))
    }
}
