/*
 * Exposes a Scarlet stream as a cold Kotlin Flow, so service methods can return Flow.
 */
package net.melvirix.android.jade.automaton.ws

import com.tinder.scarlet.Stream
import com.tinder.scarlet.StreamAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactive.asFlow
import org.reactivestreams.Publisher

class FlowStreamAdapter<T : Any> : StreamAdapter<T, Flow<T>> {
    /**
     * Nothing subscribes until the Flow is collected.
     */
    override fun adapt(stream: Stream<T>): Flow<T> = (stream as Publisher<T>).asFlow()
}
