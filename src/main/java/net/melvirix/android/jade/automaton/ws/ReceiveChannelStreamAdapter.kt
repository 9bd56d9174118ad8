package net.melvirix.android.jade.automaton.ws

import com.tinder.scarlet.Stream
import com.tinder.scarlet.StreamAdapter
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.reactive.openSubscription
import org.reactivestreams.Publisher

class ReceiveChannelStreamAdapter<T> : StreamAdapter<T, ReceiveChannel<T>> {
    override fun adapt(stream: Stream<T>): ReceiveChannel<T> = (stream as Publisher<T>).openSubscription()
}
