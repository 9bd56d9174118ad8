/*
 * Handles OnDone in State.Connected by logging under the fragment's tag and returning a transition
 * into State.Done.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentConnectedOnDone(
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Connected>
) : (State.Connected, Event.OnDone) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(state: State.Connected, event: Event.OnDone): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        // The log text names the source state and event, which tells this path apart from the
        // OnDone handled in State.Disconnected.
        Log.i(AutomatonModuleFragment.TAG, "State.Connected.OnDone")
        return with(stateBuilder) { state.transitionTo(State.Done) }
    }
}
