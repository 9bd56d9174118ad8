/*
 * Exposes a Scarlet stream as a coroutine ReceiveChannel for service methods.
 */
package net.melvirix.android.jade.automaton.ws

import com.tinder.scarlet.Stream
import com.tinder.scarlet.StreamAdapter
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.reactive.asFlow
import org.reactivestreams.Publisher

class ReceiveChannelStreamAdapter<T : Any> : StreamAdapter<T, ReceiveChannel<T>> {
    /**
     * produceIn starts collecting in GlobalScope at once, so collection is not tied to any caller
     * scope; cancelling the returned channel stops it.
     */
    override fun adapt(stream: Stream<T>): ReceiveChannel<T> = (stream as Publisher<T>).asFlow().produceIn(GlobalScope)
}
