/*
 * Matches an argument when it equals the stored value by ==; a null value never matches.
 */
package net.melvirix.android.jade.util

class MatcherEqPredicate<T : Any>(private val value: T?): (T) -> Boolean {
    override operator fun invoke(it: T): Boolean {
        return it == value
    }
}
