/*
 * Draws a coloured stroked circle that fills the smaller side of the view. Two animations are
 * offered: one scales it in from nothing with an overshoot, and the other scales it back to
 * nothing.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * The ring that marks a difference on a picture: it grows in when placed and shrinks out when taken back.
 */
public class DifferenceView extends View {

    private static final float STROKE_DP = 4;
    private static final long ANIMATION_DURATION = 250;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DifferenceView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void startGrowAnimation() {
        // The scale is reset to zero before animating, so the grow always starts from nothing even
        // if the view was already showing. The overshoot carries it past full size before it
        // settles at 1.
        setScaleX(0);
        setScaleY(0);
        animate().scaleX(1).scaleY(1).setDuration(ANIMATION_DURATION).setInterpolator(new OvershootInterpolator()).start();
    }

    public void startShrinkAnimation() {
        // The view is left in place at scale zero; it is not hidden or removed.
        animate().scaleX(0).scaleY(0).setDuration(ANIMATION_DURATION).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the circle, so taking half the stroke off each side keeps the
        // whole ring inside the view.
        float radius = (Math.min(getWidth(), getHeight()) - mPaint.getStrokeWidth()) / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
    }
}
