/*
 * Groups optional background, music, sound and instruction strings, all null by default.
 */
package net.melvirix.android.jade.models.modules

data class AutomatonState(
    var background: String? = null,
    var music: String? = null,
    var sound: String? = null,
    var instruction: String? = null
)
