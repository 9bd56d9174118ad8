/*
 * Wraps an upstream flow so that collecting it yields only its success messages.
 */
package net.melvirix.android.jade.automaton.ws

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WebSocketFlowsSuccessMessageFilterFlow(private val upstream: Flow<*>) : Flow<Any?> {
    /**
     * Each call collects upstream anew through a fresh filtering collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(
            SuccessMessageFilterCollector(collector, this)
        )
    }
}
