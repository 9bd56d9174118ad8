package net.melvirix.android.jade.ui.fragments.modules

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.Message

/**
 * Returns true if [event] is an error message.
 */
internal object AutomatonModuleFragmentErrorMessageReceivedClosure : (Event.OnMessageReceived<*>) -> Boolean {
    override operator fun invoke(event: Event.OnMessageReceived<*>): Boolean = event.message is Message.ErrorMessage
}
