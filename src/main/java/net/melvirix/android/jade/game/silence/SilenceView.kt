/*
 * Draws a SilenceModel's actors onto a canvas of any size, fitting the 540×960 playfield with one
 * uniform scale and centring it. Drawing holds the model object's lock, so code that changes the
 * model under the same lock cannot interleave with a frame.
 */
package net.melvirix.android.jade.game.silence

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Log
import android.view.View

class SilenceView : View {

    companion object {

        private val TAG = SilenceView::class.java.simpleName
    }

    /**
     * Model to render
     */
    var model: SilenceModel? = null

    private var currentOffsetX = 0f
    private var currentOffsetY = 0f
    private var currentScale = 0f

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (model == null) {
            return
        }

        synchronized(model!!) {
            canvas?.save()

            val w = canvas?.width ?: 0
            val h = canvas?.height ?: 0

            // For example, a 1080×2400 canvas gives min(2, 2.5) = 2, so currentOffsetX is 0 and
            // currentOffsetY is (1200 − 960) / 2 = 120.
            val scale = Math.min(w.toFloat() / SilenceModel.WIDTH.toFloat(), h.toFloat() / SilenceModel.HEIGHT.toFloat())
            currentScale = scale

            currentOffsetX = (w / currentScale - SilenceModel.WIDTH) / 2f
            currentOffsetY = (h / currentScale - SilenceModel.HEIGHT) / 2f

            canvas?.scale(currentScale, currentScale)
            // Subtracting the camera shake position moves the whole scene opposite to the shake.
            canvas?.translate(currentOffsetX - model!!.cameraShake.position.x, currentOffsetY - model!!.cameraShake.position.y)

            try {
                // Actors are drawn in list order, so later actors appear on top; hidden actors are
                // skipped.
                val count = model!!.actors.size
                var i = 0
                while (i < count) {
                    val a = model!!.actors[i]
                    if (!a.hidden) {
                        a.draw(canvas)
                    }
                    i++
                }
            } catch (e: Exception) {
                // A failing actor stops the rest of the frame, but restore below still runs.
                Log.e(TAG, "Error drawing actors", e)
            }

            // canvas.restore() resets scale transforms, must be called now.
            canvas?.restore()
        }
    }
}
