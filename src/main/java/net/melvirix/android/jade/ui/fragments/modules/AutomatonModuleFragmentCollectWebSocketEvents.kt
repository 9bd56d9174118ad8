/*
 * Coroutine body that passes the service's low-level web socket events to the logging collector,
 * and returns at once if the service is null.
 */
package net.melvirix.android.jade.ui.fragments.modules

import kotlinx.coroutines.CoroutineScope

/**
 * Collect low-level web socket events for logging.
 */
internal class AutomatonModuleFragmentCollectWebSocketEvents(
        private val fragment: AutomatonModuleFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.webSocketService?.observeWebSocketEvent()?.collect(AutomatonModuleFragmentWebSocketEventCollector(fragment))
    }
}
