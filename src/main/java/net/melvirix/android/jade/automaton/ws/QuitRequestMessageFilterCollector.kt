/*
 * Forwards only quit-request messages from an upstream flow to the wrapped collector.
 */
package net.melvirix.android.jade.automaton.ws

import kotlinx.coroutines.flow.FlowCollector
import net.melvirix.android.jade.automaton.Message

class QuitRequestMessageFilterCollector(
    private val downstream: FlowCollector<Any?>,
    private val owner: WebSocketFlowsQuitRequestMessageFilterFlow
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Null and any other value fail this check and are dropped silently.
        if (value is Message.QuitRequestMessage) {
            downstream.emit(value)
        }
    }
}
