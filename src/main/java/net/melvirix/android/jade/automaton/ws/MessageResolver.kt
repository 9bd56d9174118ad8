/*
 * Turns a WebSocket frame, a JSON string or a flat string map into a typed Message. Each entry
 * point ends with both the JSON text and a string map of its top-level fields. The map's "type"
 * value picks the Message subclass, and Gson then builds that subclass from the whole JSON text,
 * so fields beyond "type" come only from the JSON.
 */
package net.melvirix.android.jade.automaton.ws

import com.google.gson.Gson
import com.google.gson.JsonObject
import net.melvirix.android.jade.automaton.Message
import net.melvirix.android.jade.automaton.Message.MessageTypes.*

class MessageResolver(private val gson: Gson = Gson()) {

    // Byte frames become text through String(ByteArray), which uses the platform's default
    // charset.
    fun resolveMessage(message: com.tinder.scarlet.Message): Message {
        val json = when(message) {
            is com.tinder.scarlet.Message.Text -> { message.value }
            is com.tinder.scarlet.Message.Bytes -> { String(message.value) }
        }
        return resolveMessageFromJson(json)
    }

    // Values stay strings when the map is serialized, so a subclass expecting a number receives a
    // JSON string there.
    fun resolveMessageFromMap(jsonMap: Map<String, String>): Message {
        val json = mapToJson(jsonMap)
        return resolveMessage(json, jsonMap)
    }

    fun resolveMessageFromJson(json: String): Message {
        val jsonMap = jsonToMap(json)
        return resolveMessage(json, jsonMap)
    }

    private fun resolveMessage(json: String, jsonMap: Map<String, String>): Message {
        // A missing type and an unknown type both end in a plain Exception; nothing falls back to
        // a default Message.
        val event = jsonMap["type"] ?: throw Exception("Message error: event json missing type key")
        return when (event) {
            HANDSHAKE.type -> deserializeJson(json, net.melvirix.android.jade.automaton.Message.HandshakeRequestMessage::class.java)
            COMMAND.type -> deserializeJson(json, net.melvirix.android.jade.automaton.Message.CommandMessage::class.java)
            STATE_CHANGED.type -> deserializeJson(json, net.melvirix.android.jade.automaton.Message.StateChangedMessage::class.java)
            STEP_CHANGED.type -> deserializeJson(json, net.melvirix.android.jade.automaton.Message.StepChangedMessage::class.java)
            QUIT.type -> deserializeJson(json, net.melvirix.android.jade.automaton.Message.QuitRequestMessage::class.java)
            SUCCESS.type -> deserializeJson(json, net.melvirix.android.jade.automaton.Message.SuccessMessage::class.java)
            ERROR.type -> deserializeJson(json, net.melvirix.android.jade.automaton.Message.ErrorMessage::class.java)
            else -> {
                throw Exception("Message error: unable to deserialize json $jsonMap")
            }
        }
    }

    // The top level must be a JSON object. Null fields are dropped, so a null "type" counts as
    // missing. Nested values are kept as raw JSON text, so {"type":"x","a":{"b":1}} maps "a" to
    // {"b":1}.
    private fun jsonToMap(json: String): HashMap<String, String> {
        val jsonObject = gson.fromJson(json, JsonObject::class.java)
        val map = HashMap<String, String>()
        for ((key, value) in jsonObject.entrySet()) {
            if (value.isJsonNull) continue
            map[key] = if (value.isJsonPrimitive) value.asString else value.toString()
        }
        return map
    }

    private fun mapToJson(messageData: Map<String, String>): String {
        return gson.toJson(messageData)
    }

    private fun <T> deserializeJson(jsonString: String, classOfT: Class<T>): T {
        return gson.fromJson(jsonString, classOfT)
    }
}
