/*
 * Handles a message received while quitting by logging the quit confirmation and moving the
 * automaton to Done.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentQuittingOnQuitConfirmation(
  private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Quitting>
) : (State.Quitting, Event.OnMessageReceived<*>) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
  override fun invoke(
    state: State.Quitting,
    event: Event.OnMessageReceived<*>
  ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    Log.i(AutomatonModuleFragment.TAG, "State.Quitting.quitConfirmation")
    // transitionTo is available only inside the builder's scope, which is why the builder is held
    // and used here on the current state.
    return with(builder) { state.transitionTo(State.Done) }
  }
}
