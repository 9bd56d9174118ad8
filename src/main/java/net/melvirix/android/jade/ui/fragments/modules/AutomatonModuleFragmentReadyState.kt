/*
 * Defines the Ready state of the fragment's automaton. Each entry asks the fragment to process its
 * next command, and the machine then waits for the start of that command to be confirmed before
 * moving to RunningCommand. A done event moves the machine to Quitting and a disconnect moves it
 * to Disconnected.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentReadyState(private val fragment: AutomatonModuleFragment) :
  (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Ready>) -> Unit {
  override fun invoke(
    builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Ready>
  ): Unit = with(builder) {
    onEnter {
      Log.i(AutomatonModuleFragment.TAG, "State.Ready.onEnter")
      fragment.processNextCommand()
    }

    // The fragment supplies this matcher, so it decides which events count as a start
    // confirmation.
    on(fragment.commandStartConfirmation()) {
      Log.i(AutomatonModuleFragment.TAG, "State.Ready.commandStartConfirmation")
      transitionTo(State.RunningCommand)
    }

    on(StateMachine.Matcher.any(Event.OnDone::class.java)) {
      Log.i(AutomatonModuleFragment.TAG, "State.Ready.OnDone")
      transitionTo(State.Quitting)
    }
    on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) {
      transitionTo(State.Disconnected)
    }
  }
}
