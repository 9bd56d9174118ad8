/*
 * Holds a step id, optional insertion-ordered parameters and a repeat count.
 */
package net.melvirix.android.jade.models.modules

import java.util.LinkedHashMap

data class AutomatonCommand(
    var stepId: String,
    var parameters: LinkedHashMap<String, Any>? = null,
    var repeat: Int = 0
)
