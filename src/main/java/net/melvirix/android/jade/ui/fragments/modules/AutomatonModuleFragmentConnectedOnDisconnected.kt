/*
 * Maps the OnDisconnected event in State.Connected to a transition into State.Disconnected, built
 * through the injected state builder.
 */
package net.melvirix.android.jade.ui.fragments.modules

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentConnectedOnDisconnected(
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Connected>
) : (State.Connected, Event.OnDisconnected) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    /**
     * The event's contents are not read, so any OnDisconnected leads to the same target.
     */
    override fun invoke(state: State.Connected, event: Event.OnDisconnected) =
        with(stateBuilder) { state.transitionTo(State.Disconnected) }
}
