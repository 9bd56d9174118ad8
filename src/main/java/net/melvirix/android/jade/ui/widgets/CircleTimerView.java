package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;

/**
 * The circular countdown of the timed modules and tracks: a ring whose elapsed part grows over
 * the interval in the elapsed colour, the rest in the remaining colour. While its animation runs
 * it follows the clock from the time passed it was given; in timer mode it stops full at the end
 * of the interval (red when asked), otherwise it starts again at each interval.
 */
public class CircleTimerView extends View {

    private static final float STROKE_DP = 4;
    private static final float START_ANGLE = -90;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mElapsedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final Easing mEasing = new Linear();
    protected int mElapsedColor;

    private boolean mTimerMode;
    private long mIntervalTime;
    private long mPassedTime;
    private long mIntervalStartTime;
    private boolean mDrawRed;
    private boolean mAnimating;

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density);
        mElapsedPaint.set(mPaint);
    }

    public void setRemainingColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setElapsedColor(int color) {
        mElapsedColor = color;
        invalidate();
    }

    /** In timer mode the ring counts down one interval; otherwise it turns once per interval. */
    public void setTimerMode(boolean timerMode) {
        mTimerMode = timerMode;
        invalidate();
    }

    public void setIntervalTime(long intervalTime) {
        mIntervalTime = intervalTime;
        invalidate();
    }

    /**
     * @param passedTime time already passed in the interval, in milliseconds
     * @param drawRed    whether the ring turns red once the interval is over (timer mode)
     */
    public void setPassedTime(long passedTime, boolean drawRed) {
        mPassedTime = passedTime;
        mIntervalStartTime = SystemClock.elapsedRealtime() - passedTime;
        mDrawRed = drawRed;
        invalidate();
    }

    public void startIntervalAnimation() {
        mIntervalStartTime = SystemClock.elapsedRealtime() - mPassedTime;
        mAnimating = true;
        invalidate();
    }

    /** Stops the ring where it stands */
    public void stopIntervalAnimation() {
        mPassedTime = getPassedTime();
        mAnimating = false;
        invalidate();
    }

    private long getPassedTime() {
        return mAnimating ? SystemClock.elapsedRealtime() - mIntervalStartTime : mPassedTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = (Math.min(getWidth(), getHeight()) - mPaint.getStrokeWidth()) / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        long passed = Math.max(getPassedTime(), 0);
        boolean over = mTimerMode && passed >= mIntervalTime;
        if (mIntervalTime <= 0) {
            canvas.drawCircle(cx, cy, radius, mPaint);
        } else if (over) {
            mElapsedPaint.setColor(mDrawRed ? Color.RED : mElapsedColor);
            canvas.drawCircle(cx, cy, radius, mElapsedPaint);
        } else {
            long inInterval = mTimerMode ? passed : passed % mIntervalTime;
            float sweep = (float) mEasing.easeIn(inInterval, 0, 360, mIntervalTime);
            mElapsedPaint.setColor(mElapsedColor);
            canvas.drawArc(mArcBounds, START_ANGLE, sweep, false, mElapsedPaint);
            canvas.drawArc(mArcBounds, START_ANGLE + sweep, 360 - sweep, false, mPaint);
        }

        if (mAnimating && !over) {
            postInvalidateOnAnimation();
        }
    }
}
