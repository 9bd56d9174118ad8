/*
 * Converts Scarlet messages to and from objects of one type through Gson json. The Factory
 * resolves a Gson TypeAdapter for each requested type and wraps it, together with its Gson, in an
 * adapter. Reads parse either text or UTF-8 bytes, and writes always produce a text message.
 */
package net.melvirix.android.jade.automaton.ws

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.tinder.scarlet.Message
import com.tinder.scarlet.MessageAdapter
import java.io.StringReader
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import okio.Buffer

/**
 * A concrete adapter that reuses a Gson to read and write messages as json text.
 */
class GsonMessageAdapter<T> private constructor(
        private val gson: Gson,
        private val typeAdapter: TypeAdapter<T>
) : MessageAdapter<T> {
    override fun fromMessage(message: Message): T {
        val messageText = when (message) {
            is Message.Text -> message.value
            is Message.Bytes -> String(message.value)
        }

        val jsonReader = gson.newJsonReader(StringReader(messageText))
        // A json null literal makes the type adapter return null, which the !! turns into a
        // NullPointerException instead of a null T.
        return typeAdapter.read(jsonReader)!!
    }

    override fun toMessage(data: T): Message {
        val buffer = Buffer()
        val bufferWriter = buffer.outputStream().writer(StandardCharsets.UTF_8)
        val jsonWriter = gson.newJsonWriter(bufferWriter)
        typeAdapter.write(jsonWriter, data)
        // Closing flushes the UTF-8 writer into the buffer; without it, buffered characters would
        // be missing from the read below.
        jsonWriter.close()

        return Message.Text(buffer.readByteString().utf8())
    }

    /**
     * Factory implementation that uses a pre-existing or default Gson object.
     */
    class Factory @JvmOverloads constructor(
            private val gson: Gson = DEFAULT_GSON
    ) : MessageAdapter.Factory {
        override fun create(type: Type, annotations: Array<Annotation>): MessageAdapter<*> {
            // Annotations are ignored; only the type decides which adapter is used.
            val adapter = gson.getAdapter(TypeToken.get(type))
            return GsonMessageAdapter(gson, adapter)
        }

        companion object {
            private val DEFAULT_GSON = Gson()
        }
    }
}
