/*
 * Defines the wait between pairing attempts. Entering it reports the automaton as connected. An
 * OnAppairing event returns the machine to Appairing with the stored retry count, while OnDone or
 * OnDisconnected leave the retry loop for Done or Disconnected.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentWaitingToRetryAppairingState(private val fragment: AutomatonModuleFragment) :
    Function1<StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.WaitingToRetryAppairing>, Unit> {
    override fun invoke(builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.WaitingToRetryAppairing>) {
        builder.onEnter {
            Log.i(AutomatonModuleFragment.TAG, "State.WaitingToRetryAppairing.onEnter")
            fragment.updateAutomatonState("connected")
        }
        builder.on(StateMachine.Matcher.any(Event.OnAppairing::class.java)) {
            // The count is passed on unchanged because it was already incremented when this state
            // was created from Appairing.
            builder.transitionTo(this, State.Appairing(retryCount))
        }
        builder.on(StateMachine.Matcher.any(Event.OnDone::class.java)) {
            Log.i(AutomatonModuleFragment.TAG, "State.WaitingToRetryAppairing.OnDone")
            builder.transitionTo(this, State.Done)
        }
        builder.on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) {
            // The job stored in this state, which came from scheduleAppairingRetry() when the
            // state was built, is cancelled before the machine moves to Disconnected.
            timerJob.cancel()
            builder.transitionTo(this, State.Disconnected)
        }
    }
}
