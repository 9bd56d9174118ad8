package net.melvirix.android.jade.ui.fragments.modules

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.Message

/**
 * Stateless singleton predicate; the star projection lets it accept received-message events with
 * any type argument.
 */
internal object AutomatonModuleFragmentSuccessMessageReceivedClosure : (Event.OnMessageReceived<*>) -> Boolean {
    override fun invoke(event: Event.OnMessageReceived<*>): Boolean {
        // True only for a Message.SuccessMessage; every other message kind gives false.
        return event.message is Message.SuccessMessage
    }
}
