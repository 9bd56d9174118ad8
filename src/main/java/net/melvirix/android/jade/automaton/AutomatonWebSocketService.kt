/*
 * Declares a Scarlet WebSocket service whose implementation Scarlet generates: each @Receive
 * method exposes one stream of incoming data or connection events, and each @Send method pushes an
 * outgoing text frame.
 */
package net.melvirix.android.jade.automaton

import com.tinder.scarlet.Lifecycle
import com.tinder.scarlet.WebSocket
import com.tinder.scarlet.ws.Receive
import com.tinder.scarlet.ws.Send
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

interface AutomatonWebSocketService {
    @Receive fun observeText(): Flow<String>

    @Receive fun observeBytes(): Flow<ByteArray>

    @Receive fun observeState(): Flow<com.tinder.scarlet.State>

    @Receive fun observeEvent(): Flow<com.tinder.scarlet.Event>

    @Receive fun observeWebSocketEvent(): Flow<WebSocket.Event>

    /**
     * This is the only observer that returns a coroutine channel rather than a Flow.
     */
    @Receive fun observeConnectionState(): ReceiveChannel<Lifecycle.State>

    @Send fun sendText(message: String)

    /**
     * Same outgoing message as sendText, but the caller gets a Boolean result back from Scarlet.
     */
    @Send fun sendTextAndConfirm(message: String): Boolean
}
