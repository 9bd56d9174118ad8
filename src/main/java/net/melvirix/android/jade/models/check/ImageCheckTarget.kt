/*
 * Optional target data held by ImageCheck; every field defaults to null.
 */
package net.melvirix.android.jade.models.check

data class ImageCheckTarget(
    val name: String? = null,
    val resource: String? = null,
    val overlay: String? = null
)
