/*
 * Writes web socket closing, closed and failed events to the session log and ignores other event
 * types.
 */
package net.melvirix.android.jade.ui.fragments.modules

import com.tinder.scarlet.WebSocket

import kotlinx.coroutines.flow.FlowCollector

class AutomatonModuleFragmentWebSocketEventCollector(
        private val fragment: AutomatonModuleFragment
) : FlowCollector<WebSocket.Event> {
    override suspend fun emit(event: WebSocket.Event) {
        when (event) {
            is WebSocket.Event.OnConnectionClosing -> {
                // Closing and closed entries record the shutdown code in parentheses, followed by
                // the reason text.
                fragment.logToSession("socket_event", "OnConnectionClosing(${ event.shutdownReason.code }): ${ event.shutdownReason.reason }")
            }
            is WebSocket.Event.OnConnectionClosed -> {
                fragment.logToSession("socket_event", "OnConnectionClosed(${ event.shutdownReason.code }): ${ event.shutdownReason.reason }")
            }
            is WebSocket.Event.OnConnectionFailed -> {
                // The throwable is written through its toString, so the entry holds its class name
                // and message but no stack trace.
                fragment.logToSession("socket_event", "OnConnectionFailed: ${ event.throwable }")
            }
            else -> {}
        }
    }
}
