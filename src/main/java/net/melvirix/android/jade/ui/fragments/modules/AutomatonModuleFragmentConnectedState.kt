/*
 * Defines the Connected state. Entering it reports the automaton as connected and calls
 * handleConnection. Three event types are handed to separate handler objects, and each handler is
 * given this state's builder so it can create its own transition.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentConnectedState(private val fragment: AutomatonModuleFragment) :
    Function1<StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Connected>, Unit> {
    override fun invoke(builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Connected>) {
        builder.onEnter {
            Log.i(AutomatonModuleFragment.TAG, "State.Connected.onEnter")
            fragment.updateAutomatonState("connected")
            fragment.handleConnection()
        }
        // Any event type other than these three gets no transition in this definition.
        builder.on(StateMachine.Matcher.any(Event.OnAppairing::class.java), AutomatonModuleFragmentConnectedOnAppairing(builder))
        builder.on(StateMachine.Matcher.any(Event.OnDone::class.java), AutomatonModuleFragmentConnectedOnDone(builder))
        builder.on(StateMachine.Matcher.any(Event.OnDisconnected::class.java), AutomatonModuleFragmentConnectedOnDisconnected(builder))
    }
}
