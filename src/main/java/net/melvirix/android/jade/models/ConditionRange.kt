/*
 * Mutable min and max integers, each zero by default.
 */
package net.melvirix.android.jade.models

data class ConditionRange(
    var min: Int = 0,
    var max: Int = 0
)
