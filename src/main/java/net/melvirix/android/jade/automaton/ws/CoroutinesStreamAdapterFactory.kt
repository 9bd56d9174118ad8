package net.melvirix.android.jade.automaton.ws

import com.tinder.scarlet.StreamAdapter
import com.tinder.scarlet.utils.getRawType
import java.lang.reflect.Type
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

/**
 * The stream adapter factory is responsible for bridging the gap between WebSocket's
 * streams and the coroutine based channels we want to use to process incoming data with
 */
class CoroutinesStreamAdapterFactory : StreamAdapter.Factory {
    override fun create(type: Type): StreamAdapter<Any, Any> =
            when (type.getRawType()) {
                ReceiveChannel::class.java -> ReceiveChannelStreamAdapter<Any>()
                Flow::class.java -> FlowStreamAdapter<Any>()
                else -> throw IllegalArgumentException()
            }
}
