/*
 * Holds a nullable variable name and a nullable integer range, both mutable.
 */
package net.melvirix.android.jade.models

data class Condition(
    var variable: String?,
    var range: ConditionRange?
)
