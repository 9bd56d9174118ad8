/*
 * Wraps a function that builds a StateMachine.Graph.State.TransitionTo from a state and an event
 * in a Function2 class. Its invoke passes both arguments through and returns the built transition
 * unchanged.
 */
package net.melvirix.android.jade.util

import kotlin.jvm.functions.Function2

internal class StateDefinitionOnLambda<S : Any, in E : Any, SE : Any>(private val createTransitionTo: (S, E) -> StateMachine.Graph.State.TransitionTo<S, SE>) : Function2<S, E, StateMachine.Graph.State.TransitionTo<S, SE>> {
    override operator fun invoke(state: S, event: E): StateMachine.Graph.State.TransitionTo<S, SE> {
        return createTransitionTo(state, event)
    }
}
