/*
 * Defines the RunningCommand state, which covers a command between its start and end
 * confirmations. On entry and on each step-change message, the last step, if there is one, is
 * published as the automaton state. An end confirmation updates the command list and returns to
 * Ready, where the next command is processed.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentRunningCommandState(private val fragment: AutomatonModuleFragment) :
  (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RunningCommand>) -> Unit {
  override fun invoke(
    builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RunningCommand>
  ): Unit = with(builder) {
    onEnter {
      Log.i(AutomatonModuleFragment.TAG, "State.RunningCommand.onEnter")
      // If no step has been reported yet, the published state is left unchanged.
      if (fragment.lastStep != null) {
        fragment.updateAutomatonState("step_${fragment.lastStep}")
      }
    }

    on(fragment.commandEndConfirmation()) {
      Log.i(AutomatonModuleFragment.TAG, "State.RunningCommand.commandEndConfirmation")
      // A command with no repeats left is removed, otherwise one repeat is consumed
      fragment.currentCommand?.apply {
        // The removal check runs before the decrement. A command with repeat 2 is therefore
        // decremented to 1 and then to 0, and it is removed only on its third end confirmation.
        if (repeat == 0)
          fragment.commands.remove(this)

        if (repeat > 0)
          repeat -= 1
      }
      transitionTo(State.Ready)
    }

    on(fragment.stepChangedMessageReceived()) {
      Log.i(AutomatonModuleFragment.TAG, "State.RunningCommand.onStepChanged")
      if (fragment.lastStep != null) {
        fragment.updateAutomatonState("step_${fragment.lastStep}")
      }
      // A step update keeps the machine in RunningCommand while the command continues.
      dontTransition()
    }
    on(StateMachine.Matcher.any(Event.OnDone::class.java)) {
      Log.i(AutomatonModuleFragment.TAG, "State.RunningCommand.OnDone")
      transitionTo(State.Done)
    }
    on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) {
      transitionTo(State.Disconnected)
    }
  }
}
