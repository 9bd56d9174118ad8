/*
 * Groups a list of conditions with a list of actions, both empty by default.
 */
package net.melvirix.android.jade.models

data class Logic(
    var conditions: List<Condition> = listOf(),
    var actions: List<Action> = listOf()
)
