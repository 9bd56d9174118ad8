/*
 * Turns web socket lifecycle state changes into session log entries and automaton events for the
 * fragment. Only OnStateChange events are used. Each known state is logged under socket_event and
 * then mapped to OnConnected, OnDisconnected or OnDestroyed.
 */
package net.melvirix.android.jade.ui.fragments.modules

import com.tinder.scarlet.Event
import com.tinder.scarlet.State

import kotlinx.coroutines.flow.FlowCollector

class AutomatonModuleFragmentSocketStateCollector(
        private val fragment: AutomatonModuleFragment
) : FlowCollector<Event> {
    override suspend fun emit(event: Event) {
        // All other event kinds are ignored.
        if (event !is Event.OnStateChange<*>) return
        when (event.state) {
            is State.Connected -> {
                fragment.logToSession("socket_event", "Connected")
                fragment.handleEvent(net.melvirix.android.jade.automaton.Event.OnConnected)
            }
            is State.Connecting -> {
                fragment.logToSession("socket_event", "Connecting")
                // Connecting is reported as OnDisconnected, so the fragment treats the socket as
                // unavailable until Connected arrives.
                fragment.handleEvent(net.melvirix.android.jade.automaton.Event.OnDisconnected)
            }
            is State.Disconnecting -> {
                fragment.logToSession("socket_event", "Disconnecting")
                fragment.handleEvent(net.melvirix.android.jade.automaton.Event.OnDisconnected)
            }
            is State.Disconnected -> {
                fragment.logToSession("socket_event", "Disconnected")
                fragment.handleEvent(net.melvirix.android.jade.automaton.Event.OnDisconnected)
            }
            is State.Destroyed -> {
                fragment.logToSession("socket_event", "Destroyed")
                // Destroyed gets its own event, separate from the disconnect states.
                fragment.handleEvent(net.melvirix.android.jade.automaton.Event.OnDestroyed)
            }
            else -> {}
        }
    }
}
