/*
 * Decides from a received message whether quitting is confirmed: only a SuccessMessage yields
 * true, and any other message yields false.
 */
package net.melvirix.android.jade.ui.fragments.modules

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.Message

internal object AutomatonModuleFragmentQuitConfirmationClosure : (Event.OnMessageReceived<*>) -> Boolean {
    override fun invoke(event: Event.OnMessageReceived<*>): Boolean = when (event.message) {
        is Message.SuccessMessage -> true
        else -> false
    }
}
