/*
 * Kinds of check, each carrying its lowercase string form in type.
 */
package net.melvirix.android.jade.models.check

enum class CheckTypes(val type: String) {
    CODE("code"),
    QRCODE("qrcode"),
    IMAGE("image")
}
