/*
 * Handles each message from the automaton flow. The message is serialized to JSON and logged to
 * the session, a few message types update fragment state or report errors, and then every message
 * is passed to the fragment as an OnMessageReceived event.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.Message

class AutomatonModuleFragmentAllMessagesCollector(
        private val fragment: AutomatonModuleFragment
) : FlowCollector<Message> {
    override suspend fun emit(message: Message) {
        // Serialization and this first log call happen outside the try, so a failure here goes to
        // the collecting coroutine rather than being logged below.
        val serializedMessage = fragment.gson.toJson(message)
        fragment.logToSession("message_received", serializedMessage)
        try {
            when (message) {
                is Message.StepChangedMessage -> {
                    // The step is stored before handleEvent runs, so event handling already sees
                    // the new step.
                    fragment.lastStep = message.step
                }
                is Message.ErrorMessage -> {
                    Log.e(AutomatonModuleFragment.TAG, "Error message from automaton: ${ message.msg }")
                    if (fragment.isTestModeEnabled) {
                        Toast.makeText(fragment.context, "Error: ${ message.msg }", Toast.LENGTH_SHORT).show()
                    }
                    // A null msg is logged as an empty string.
                    fragment.logToSession("automaton_error", message.msg ?: "")
                }
            }
            fragment.handleEvent(Event.OnMessageReceived(message))
        } catch (e: Throwable) {
            // Handling errors are logged and swallowed, so emit returns normally and collection
            // continues with the next message.
            Log.e(AutomatonModuleFragment.TAG, "Error handling message", e)
            fragment.logToSession("error", "Error handling message: ${ e.message }")
        }
    }
}
