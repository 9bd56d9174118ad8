/*
 * Check whose kind defaults to CODE; every other field defaults to null.
 */
package net.melvirix.android.jade.models.check

data class CodeCheck(
    override val type: CheckTypes = CheckTypes.CODE,
    val code: String? = null,
    override var clue: String? = null,
    override var scenario: String? = null
) : Check
