/*
 * Defines the fragment's automaton as a state graph: invoking it with a builder sets Disconnected
 * as the start state, registers a handler for each State class, and attaches a transition logger.
 * Most handlers are separate objects built from the fragment, while the Disconnected and Destroyed
 * handlers and the logger receive this graph object instead and reach the fragment through its
 * property. Quitting and Done are defined inline.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

// Builds the automaton's state graph for the fragment
internal class AutomatonModuleFragmentStateGraph(val fragment: AutomatonModuleFragment):
    (StateMachine.GraphBuilder<State, Event, SideEffect>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<State, Event, SideEffect>) {
        builder.initialState(State.Disconnected)
        builder.state(StateMachine.Matcher.any(State.Disconnected::class.java), AutomatonModuleFragmentDisconnectedState(this))
        builder.state(StateMachine.Matcher.any(State.Connected::class.java), AutomatonModuleFragmentConnectedState(fragment))
        builder.state(StateMachine.Matcher.any(State.WaitingToRetryAppairing::class.java), AutomatonModuleFragmentWaitingToRetryAppairingState(fragment))
        builder.state(StateMachine.Matcher.any(State.Appairing::class.java), AutomatonModuleFragmentAppairingState(fragment))
        builder.state(StateMachine.Matcher.any(State.Appaired::class.java), AutomatonModuleFragmentAppairedState(fragment))
        builder.state(StateMachine.Matcher.any(State.Ready::class.java), AutomatonModuleFragmentReadyState(fragment))
        builder.state(StateMachine.Matcher.any(State.RunningCommand::class.java), AutomatonModuleFragmentRunningCommandState(fragment))
        // Quitting reports done and sends the quit request on entry, then waits for a
        // confirmation, an OnDone or a disconnect.
        builder.state(StateMachine.Matcher.any(State.Quitting::class.java)) {
            onEnter {
                Log.i(AutomatonModuleFragment.TAG, "State.Quitting.onEnter")
                fragment.updateAutomatonState("done")
                fragment.sendQuit()
            }
            // Confirmation events are matched by a matcher that the fragment supplies, and are
            // handled by an object given this graph.
            on(fragment.quitConfirmation(), AutomatonModuleFragmentQuittingOnQuitConfirmation(this))
            on(StateMachine.Matcher.any(Event.OnDone::class.java)) {
                Log.i(AutomatonModuleFragment.TAG, "State.Quitting.OnDone")
                transitionTo(State.Done)
            }
            // A disconnect in Quitting or Done drops back to Disconnected instead of finishing.
            on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) {
                transitionTo(State.Disconnected)
            }
        }
        builder.state(StateMachine.Matcher.any(State.Done::class.java)) {
            // Unlike Quitting, entering Done also stops everything and shows the continue button,
            // which is skipped when fabContinue is null; sendQuit runs again here.
            onEnter {
                Log.i(AutomatonModuleFragment.TAG, "State.Done.onEnter")
                fragment.stopAll()
                fragment.updateAutomatonState("done")
                fragment.fabContinue?.show()
                fragment.sendQuit()
            }
            on(StateMachine.Matcher.any(Event.OnDisconnected::class.java)) {
                transitionTo(State.Disconnected)
            }
        }
        builder.state(StateMachine.Matcher.any(State.Destroyed::class.java), AutomatonModuleFragmentDestroyedState(this))
        builder.onTransition(AutomatonModuleFragmentTransitionLogger(this))
    }
}
