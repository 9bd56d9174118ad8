/*
 * Handles an OnDone event received in the Appaired state by logging it and moving the machine to
 * Done; it serves as a transition callback for that state's definition.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

/**
 * Holds the builder only to create the returned transition.
 */
internal class AutomatonModuleFragmentAppairedOnDone(private val builder:StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Appaired>) :
    Function2<State.Appaired, Event.OnDone, StateMachine.Graph.State.TransitionTo<State, SideEffect>> {
    override fun invoke(state: State.Appaired, event: Event.OnDone): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Log.i(AutomatonModuleFragment.TAG, "State.Appaired.OnDone")
        return builder.transitionTo(state, State.Done)
    }
}
