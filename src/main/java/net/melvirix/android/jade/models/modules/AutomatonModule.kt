/*
 * A Module carrying points, Wi-Fi settings, host, recipe fields, named states and an ordered
 * command list.
 */
package net.melvirix.android.jade.models.modules

import java.util.LinkedHashMap

import net.melvirix.android.jade.models.WifiConfiguration

/**
 * Every instance starts with its own empty commands list.
 */
data class AutomatonModule(
    var points: Int = 0,
    var wifi: WifiConfiguration? = null,
    var host: String? = null,
    var recipeId: String? = null,
    var recipe: String? = null,
    var states: LinkedHashMap<String, AutomatonState>? = null,
    var commands: MutableList<AutomatonCommand> = ArrayList<AutomatonCommand>()
) : Module()
