/*
 * Takes the result of an asynchronous bitmap load and shows the bitmap on a floating action
 * button.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.graphics.Bitmap

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.koushikdutta.async.future.FutureCallback

internal class ModuleFragmentToolButtonIconCallback(
    private val iconRes: String,
    private val fab: FloatingActionButton,
    private val fragment: ModuleFragment<*>): FutureCallback<Bitmap> {

    /**
     * Sets the loaded icon on the tool button
     */
    override fun onCompleted(e: Exception?, icon: Bitmap?) {
        // A null bitmap, as after a failed load, leaves the button's current image as it is, and e
        // is not examined.
        if (icon != null) {
            fab.setImageBitmap(icon)
        }
    }
}
