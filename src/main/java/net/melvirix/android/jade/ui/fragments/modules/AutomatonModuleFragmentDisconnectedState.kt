/*
 * Defines State.Disconnected in the graph: entry logs, stops the fragment's timer and shows
 * "disconnected"; OnConnected moves to State.Connected, OnDone logs and moves to State.Done, and a
 * repeated OnDisconnected keeps the state.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentDisconnectedState(private val block: AutomatonModuleFragmentStateGraph):
    (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Disconnected>) -> Unit
{
    override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Disconnected>) {
        with(stateBuilder) {
            onEnter {
                Log.i(AutomatonModuleFragment.TAG, "State.Disconnected.onEnter")
                // Stopping the timer in onEnter means every entry into Disconnected halts it,
                // whichever state the machine came from.
                block.fragment.stopTimer()
                block.fragment.updateAutomatonState("disconnected")
            }
            on(StateMachine.Matcher.any(Event.OnConnected::class.java)) { transitionTo(State.Connected) }
            on(StateMachine.Matcher.any(Event.OnDone::class.java)) {
                Log.i(AutomatonModuleFragment.TAG, "State.Disconnected.OnDone")
                transitionTo(State.Done)
            }
            // A second OnDisconnected while already disconnected is matched explicitly and
            // answered with dontTransition, so the state and its onEnter are left as they are.
            on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) { dontTransition() }
        }
    }
}
