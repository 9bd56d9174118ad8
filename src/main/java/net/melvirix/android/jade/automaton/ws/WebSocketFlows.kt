/*
 * Turns the WebSocket event stream of AutomatonWebSocketService into typed Message flows.
 * allMessagesFlow keeps only received-message events and passes each payload through
 * MessageResolver. A payload that fails to resolve is logged and skipped. The typed accessors and
 * observeStream then narrow that flow to one Message subclass. Each accessor call invokes
 * observeWebSocketEvent anew.
 */
package net.melvirix.android.jade.automaton.ws

import android.util.Log
import com.tinder.scarlet.WebSocket
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.transform
import net.melvirix.android.jade.automaton.AutomatonWebSocketService
import net.melvirix.android.jade.automaton.Message

class WebSocketFlows(private val webSocketService: AutomatonWebSocketService,
                     private val messageResolver: MessageResolver) {

    companion object {
        val TAG = WebSocketFlows::class.java.simpleName
    }

    fun handshakeRequestMessageFlow(): Flow<Message.HandshakeRequestMessage> {
        // The type argument of filterIsInstance is inferred from the declared return type, so each
        // accessor differs only in its signature.
        return allMessagesFlow().filterIsInstance()
    }

    fun successMessageFlow(): Flow<Message.SuccessMessage> {
        return allMessagesFlow().filterIsInstance()
    }

    fun errorMessageFlow(): Flow<Message.ErrorMessage> {
        return allMessagesFlow().filterIsInstance()
    }

    fun commandMessageFlow(): Flow<Message.CommandMessage> {
        return allMessagesFlow().filterIsInstance()
    }

    fun quitRequestMessageFlow(): Flow<Message.QuitRequestMessage> {
        return allMessagesFlow().filterIsInstance()
    }

    // The messages of type T, in a channel that the caller reads with a for loop
    inline fun <reified T : Message> observeStream(): ReceiveChannel<T> =
        allMessagesFlow().filterIsInstance<T>().produceIn(GlobalScope)

    fun allMessagesFlow(): Flow<Message> {
        return webSocketService.observeWebSocketEvent()
                               .filterIsInstance<WebSocket.Event.OnMessageReceived>()
                               .map { it.message }
                               .transform { message ->
                                   val resolved = try {
                                       messageResolver.resolveMessage(message)
                                   } catch (err: Throwable) {
                                       Log.e(TAG, "Error resolving message", err)
                                       // Returning from the lambda without calling emit drops this
                                       // message, and collection goes on with the next event.
                                       return@transform
                                   }
                                   emit(resolved)
                               }
    }
}
