package net.melvirix.android.jade.ui.fragments.modules

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.Message

/**
 * Returns true if [event] is a message indicating that the automaton has transitioned to the "running" state.
 */
internal object AutomatonModuleFragmentCommandStartConfirmationClosure : (Event.OnMessageReceived<*>) -> Boolean {
    override operator fun invoke(event: Event.OnMessageReceived<*>): Boolean {
        val message = event.message as? Message.StateChangedMessage ?: return false
        return message.state == "running"
    }
}
