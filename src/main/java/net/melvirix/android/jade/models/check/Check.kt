/*
 * Shared shape of checks: a kind, plus an optional clue and scenario.
 */
package net.melvirix.android.jade.models.check

interface Check {

    val type: CheckTypes
    val clue: String?
    val scenario: String?
}
