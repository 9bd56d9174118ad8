/*
 * Adapts a (state, cause) listener lambda into a Function2 class whose invoke passes both
 * arguments straight through.
 */
package net.melvirix.android.jade.util

import kotlin.jvm.functions.Function2

internal class StateDefinitionOnEnterLambda<in S : Any, in E : Any>(private val listener: (S, E) -> Unit) : Function2<S, E, Unit> {
    override operator fun invoke(state: S, cause: E) {
        listener(state, cause)
    }
}
