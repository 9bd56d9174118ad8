/*
 * Defines the messages exchanged as JSON through Gson, using a common base class that stamps each
 * instance with a random UUID. Every concrete kind is nested here and carries a "type" string
 * taken from MessageTypes, so a reader can tell the kinds apart. Fields are marked @Expose, so a
 * Gson instance that excludes unannotated fields still writes them.
 */
package net.melvirix.android.jade.automaton

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * The private constructor means only the classes nested here can extend Message, so the set of
 * message kinds is fixed.
 */
abstract class Message private constructor() {
    /**
     * Each new instance gets a fresh random UUID. Data-class equals and hashCode ignore it because
     * it is declared in the base class, so two messages built with equal arguments compare equal
     * despite different uuids.
     */
    @Expose
    @SerializedName("uuid")
    var uuid: UUID? = UUID.randomUUID()

    /**
     * For example, CommandMessage() keeps its default and is written with type "command".
     */
    enum class MessageTypes(val type: String) {
        HANDSHAKE("handshake"),
        COMMAND("command"),
        STATE_CHANGED("stateChanged"),
        STEP_CHANGED("stepChanged"),
        QUIT("quit"),
        SUCCESS("success"),
        ERROR("error")
    }

    /**
     * The sender id is written under the JSON key "senderUid", not "senderUuid". The same holds in
     * every message below.
     */
    data class CommandMessage(
        @Expose @SerializedName("type") val type: String = MessageTypes.COMMAND.type,
        @Expose @SerializedName("stepId") val stepId: String? = null,
        @Expose @SerializedName("parameters") val parameters: Map<String, Any?>? = null,
        @Expose @SerializedName("senderUid") var senderUuid: UUID? = null
    ): Message()
    data class StateChangedMessage(@Expose @SerializedName("type") val type: String = MessageTypes.STATE_CHANGED.type, @Expose @SerializedName("state") val state: String? = null, @Expose @SerializedName("senderUid") var senderUuid: UUID? = null): Message()
    data class StepChangedMessage(@Expose @SerializedName("type") val type: String = MessageTypes.STEP_CHANGED.type, @Expose @SerializedName("step") val step: String? = null, @Expose @SerializedName("senderUid") var senderUuid: UUID? = null): Message()
    /**
     * recipeExists defaults to false rather than null.
     */
    data class SuccessMessage(@Expose @SerializedName("type") val type: String = MessageTypes.SUCCESS.type, @Expose @SerializedName("status") var status: String? = null, @Expose @SerializedName("recipeExists") var recipeExists: Boolean? = false, @Expose @SerializedName("senderUid") var senderUuid: UUID? = null): Message()
    data class ErrorMessage(@Expose @SerializedName("type") val type: String = MessageTypes.ERROR.type, @Expose @SerializedName("msg") var msg: String? = null, @Expose @SerializedName("source") var source: String? = null, @Expose @SerializedName("senderUid") var senderUuid: UUID? = null): Message()
    data class HandshakeRequestMessage(@Expose @SerializedName("type") val type: String = MessageTypes.HANDSHAKE.type, @Expose @SerializedName("recipeId") var recipeId: String? = null, @Expose @SerializedName("senderUid") var senderUuid: UUID? = null): Message()
    /**
     * Has no fields of its own, so its JSON holds only the uuid and no "type".
     */
    class EndedEventMessage : Message()
    data class QuitRequestMessage(@Expose @SerializedName("type") val type: String = MessageTypes.QUIT.type, @Expose @SerializedName("senderUid") var senderUuid: UUID? = null): Message()
}
