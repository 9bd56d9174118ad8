/*
 * Configures State.Destroyed in the state graph by registering only an onEnter action that logs
 * and updates the fragment's automaton state label.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

internal class AutomatonModuleFragmentDestroyedState(
    private val block: AutomatonModuleFragmentStateGraph
):
    (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Destroyed>) -> Unit
{
    override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Destroyed>) {
        // Entering Destroyed shows the same "disconnected" label as State.Disconnected, and no
        // on(...) handlers are registered for this state here.
        stateBuilder.onEnter {
            Log.i(AutomatonModuleFragment.TAG, "State.Destroyed.onEnter")
            block.fragment.updateAutomatonState("disconnected") }
    }
}
