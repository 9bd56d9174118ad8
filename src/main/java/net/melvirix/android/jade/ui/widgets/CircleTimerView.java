package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The circular countdown of the timed modules. So far it holds what the built files call,
 * the theme's colours; the countdown itself comes with the timed modules.
 */
public class CircleTimerView extends View {

    private static final float STROKE_DP = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mElapsedColor;

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density);
    }

    public void setRemainingColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setElapsedColor(int color) {
        mElapsedColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = (Math.min(getWidth(), getHeight()) - mPaint.getStrokeWidth()) / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
    }
}
