/*
 * Receives every transition of the automaton; the safe cast to Transition.Valid drops any other
 * kind, and each valid one is written to the fragment's session log.
 */
package net.melvirix.android.jade.ui.fragments.modules

import net.melvirix.android.jade.automaton.Event
import net.melvirix.android.jade.automaton.SideEffect
import net.melvirix.android.jade.automaton.State
import net.melvirix.android.jade.util.StateMachine

/*
 * Logs every valid state transition to the session.
 */
internal class AutomatonModuleFragmentTransitionLogger(
    private val block: AutomatonModuleFragmentStateGraph
) : (StateMachine.Transition<out State, out Event, out SideEffect>) -> Unit
{
    override fun invoke(transition: StateMachine.Transition<out State, out Event, out SideEffect>) {
        (transition as? StateMachine.Transition.Valid)?.let { validTransition ->
            block.fragment.logToSession(
                "state_transition",
                "${validTransition.toState::class.simpleName}: ${validTransition.event::class.simpleName}"
            )
            if (validTransition.fromState == validTransition.toState) return
        }
    }
}
