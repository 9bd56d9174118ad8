/*
 * Defines the machine's behaviour while pairing. Entering the state reports the automaton as
 * connected, and each registered event picks the next state. A success message leads to Ready,
 * starting the timer, or to Appaired, depending on whether the message reports an existing recipe.
 * A reappairing success resumes RunningCommand or goes to Ready. Errors and pairing failures move
 * to a retry wait that carries an incremented retry count, while OnDone and OnDisconnected end in
 * Done or Disconnected.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.Message
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentAppairingState(private val fragment: AutomatonModuleFragment) :
    Function1<StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Appairing>, Unit> {
    override fun invoke(builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Appairing>) {
        builder.onEnter {
            Log.i(AutomatonModuleFragment.TAG, "State.Appairing.onEnter")
            fragment.updateAutomatonState("connected")
        }

        builder.on(fragment.successMessageReceived()) {
            Log.i(AutomatonModuleFragment.TAG, "State.Appairing.appairingSuccess")
            // A null message, or one that is not a SuccessMessage, counts as having no recipe and
            // leads to Appaired.
            val msg = it.message as? Message.SuccessMessage
            val exists = msg?.recipeExists ?: false
            if (exists) {
                fragment.startTimer()
                builder.transitionTo(this, State.Ready)
            }
            else {
                builder.transitionTo(this, State.Appaired)
            }
        }

        builder.on(fragment.reappairingSuccess()) {
            Log.i(AutomatonModuleFragment.TAG, "State.Appairing.reappairingSuccess")
            // Here the timer starts before either branch, whereas on the success path only the
            // Ready branch starts it.
            fragment.startTimer()
            val currentCommand = fragment.currentCommand
            // Resume the interrupted command if one was in progress
            if (currentCommand != null && fragment.lastStep != null) {
                builder.transitionTo(this, State.RunningCommand)
            }
            else {
                builder.transitionTo(this, State.Ready)
            }
        }

        builder.on(fragment.errorMessageReceived()) {
            Log.i(AutomatonModuleFragment.TAG, "State.Appairing.ErrorMessage")
            // scheduleAppairingRetry() runs while the new state is built, and its result becomes
            // the waiting state's first argument. The count grows by one per failure; for example,
            // a failure in a state with retryCount 2 yields a wait with count 3.
            builder.transitionTo(this, State.WaitingToRetryAppairing(fragment.scheduleAppairingRetry(), retryCount + 1, 3_000L))
        }

        builder.on(StateMachine.Matcher.any(Event.OnAppairingFailed::class.java)) {
            Log.i(AutomatonModuleFragment.TAG, "State.Appairing.OnAppairingFailed")
            // A pairing failure takes the same route as an error message.
            builder.transitionTo(this, State.WaitingToRetryAppairing(fragment.scheduleAppairingRetry(), retryCount + 1, 3_000L))
        }

        builder.on(StateMachine.Matcher.any(Event.OnDone::class.java)) {
            Log.i(AutomatonModuleFragment.TAG, "State.Appairing.OnDone")
            builder.transitionTo(this, State.Done)
        }
        builder.on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) {
            builder.transitionTo(this, State.Disconnected)
        }
    }
}
