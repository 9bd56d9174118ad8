/*
 * Check whose kind defaults to IMAGE, with an optional database and target; unset fields stay
 * null.
 */
package net.melvirix.android.jade.models.check

data class ImageCheck(
    override val type: CheckTypes = CheckTypes.IMAGE,
    val database: String? = null,
    val target: ImageCheckTarget? = null,
    override var clue: String? = null,
    override var scenario: String? = null
) : Check
