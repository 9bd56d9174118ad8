/*
 * Draws a white circle at the centre of the view. It is a small outline normally, and larger and
 * filled when setFocusStatus has been given true.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The gaze reticle of the 360-degree screens: a ring in the middle of the view, larger and filled while the eye is
 * on a widget.
 */
public class OculusReticle extends View {

    private static final float RADIUS_DP = 6;
    private static final float FOCUSED_RADIUS_DP = 10;
    private static final float STROKE_DP = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mFocused;

    public OculusReticle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        // At density 2 the stroke is 4 px and the radius is 12 px, or 20 px when focused.
        mPaint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density);
    }

    public void setFocusStatus(boolean focused) {
        // A redraw is requested only when the state actually flips, so repeated calls with the
        // same value cost nothing.
        if (mFocused != focused) {
            mFocused = focused;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // FILL_AND_STROKE also paints the stroke, so the focused dot reaches half a stroke beyond
        // its radius.
        mPaint.setStyle(mFocused ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        float radius = (mFocused ? FOCUSED_RADIUS_DP : RADIUS_DP) * getResources().getDisplayMetrics().density;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
    }
}
