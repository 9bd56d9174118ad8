/*
 * Defines the Appaired state of the fragment's automaton as a function applied to a state
 * definition builder. On entry it reports the automaton as connected and sends the recipe. Once
 * the recipe is sent, the timer starts and the machine moves to Ready, while a disconnect moves it
 * to Disconnected.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentAppairedState(private val fragment: AutomatonModuleFragment) :
  (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Appaired>) -> Unit {
  override fun invoke(
    builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Appaired>
  ): Unit = with(builder) {
    onEnter {
      Log.i(AutomatonModuleFragment.TAG, "State.Appaired.onEnter")
      fragment.updateAutomatonState("connected")
      fragment.sendRecipe()
    }

    on(StateMachine.Matcher.any(Event.OnRecipeSent::class.java)) {
      fragment.startTimer()
      transitionTo(State.Ready)
    }

    // The OnDone handler is given the builder so it can build its own transition within that
    // builder's scope.
    on(StateMachine.Matcher.any(Event.OnDone::class.java), AutomatonModuleFragmentAppairedOnDone(builder))
    on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) {
      transitionTo(State.Disconnected)
    }
  }
}
