/*
 * Draws a `SonometerModel` on a view: it scales the fixed 540x960 model space to fit the canvas
 * without distortion, centres it, and offsets it by the model's camera shake. It then draws each
 * visible actor in list order while holding the model's monitor.
 */
package net.melvirix.android.jade.game.sonometer

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Log
import android.view.View
import kotlin.math.min

class SonometerView : View {

    companion object {
        private val TAG = SonometerView::class.java.simpleName
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var model: SonometerModel? = null

    private var currentScale = 0f
    private var currentOffsetX = 0f
    private var currentOffsetY = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        var model = this.model ?: return

        synchronized(model) {
            canvas?.save()

            val canvasWidth = canvas?.width ?: 0
            val canvasHeight = canvas?.height ?: 0
            // The smaller ratio wins so that all of the model space fits, e.g. a 1080x2400 canvas
            // gives min(2, 2.5) = 2.
            val newScale = min(canvasWidth.toFloat() / SonometerModel.WIDTH, canvasHeight.toFloat() / SonometerModel.HEIGHT)
            currentScale = newScale
            currentOffsetX = (canvasWidth / newScale - SonometerModel.WIDTH) / 2f
            // The offsets are in model units because the translate comes after the scale: (2400 /
            // 2 - 960) / 2 = 120 in the example above.
            currentOffsetY = (canvasHeight / newScale - SonometerModel.HEIGHT) / 2f

            canvas?.scale(newScale, newScale)
            canvas?.translate(currentOffsetX - this.model!!.cameraShake.position.x,
                    currentOffsetY - this.model!!.cameraShake.position.y)

            try {
                var i = 0
                // The size is read once, so an actor added during drawing is not drawn until the
                // next frame.
                var size = this.model!!.actors.size
                while (i < size) {
                    val actor = this.model!!.actors[i]
                    if (!actor.hidden) {
                        actor.draw(canvas)
                    }
                    ++i
                }
            } catch (e:Exception) {
                Log.e(TAG, "Error drawing actors", e)
            }
            canvas?.restore()
        }
    }
}
