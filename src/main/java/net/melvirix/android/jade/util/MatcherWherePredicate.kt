/*
 * Wraps a predicate lambda in a class whose invoke passes each argument to it.
 */
package net.melvirix.android.jade.util

internal class MatcherWherePredicate<in T: Any>(private val predicate: (T) -> Boolean) : (T) -> Boolean {
    override operator fun invoke(it: T): Boolean {
        return predicate(it)
    }
}
