/*
 * Same fields as CodeCheck, but its kind defaults to QRCODE.
 */
package net.melvirix.android.jade.models.check

data class QRCodeCheck(
    override val type: CheckTypes = CheckTypes.QRCODE,
    val code: String? = null,
    override var clue: String? = null,
    override var scenario: String? = null
) : Check
