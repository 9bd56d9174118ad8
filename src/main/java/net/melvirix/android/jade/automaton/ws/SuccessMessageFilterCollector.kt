/*
 * Forwards only success messages from an upstream flow to the wrapped collector.
 */
package net.melvirix.android.jade.automaton.ws

import kotlinx.coroutines.flow.FlowCollector
import net.melvirix.android.jade.automaton.Message

class SuccessMessageFilterCollector(
    private val downstream: FlowCollector<Any?>,
    private val owner: WebSocketFlowsSuccessMessageFilterFlow
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Values of any other type, and null, are dropped without error.
        if (value is Message.SuccessMessage) {
            downstream.emit(value)
        }
    }
}
