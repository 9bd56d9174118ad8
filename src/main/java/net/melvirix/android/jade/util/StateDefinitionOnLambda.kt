package net.melvirix.android.jade.util

import kotlin.jvm.functions.Function2

internal class StateDefinitionOnLambda<S : Any, in E : Any>(private val createTransitionTo: (S, E) -> StateMachine.Graph.State.TransitionTo<S>) : Function2<S, E, StateMachine.Graph.State.TransitionTo<S>> {
    override operator fun invoke(state: S, event: E): StateMachine.Graph.State.TransitionTo<S> {
        return createTransitionTo(state, event)
    }
}
