package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * The digital countdown of the timed modules and tracks: the time it is given as [h:]mm:ss, with
 * hundredths when asked, centred. Its colour is the default one until a countdown sets it to the
 * elapsed or the remaining one, and the pressed one while pressed.
 */
public class CountingTimerView extends View {

    private static final float TEXT_SIZE_RATIO = 0.2f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected int mDefaultColor;
    protected int mRemainingColor;
    protected int mElapsedColor;
    protected int mPressedColor;

    private String mTimeStr = "";
    private boolean mShowTime = true;
    private boolean mCounting;
    private boolean mElapsed;

    public CountingTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
        invalidate();
    }

    public void setRemainingColor(int color) {
        mRemainingColor = color;
        invalidate();
    }

    public void setElapsedColor(int color) {
        mElapsedColor = color;
        invalidate();
    }

    public void setPressedColor(int color) {
        mPressedColor = color;
        invalidate();
    }

    /**
     * @param time           time to show, in milliseconds
     * @param showHundredths whether to show the hundredths of a second
     * @param update         whether to redraw now
     */
    public void setTime(long time, boolean showHundredths, boolean update) {
        long hundredths = Math.max(time, 0) / 10;
        long seconds = hundredths / 100;
        long hours = seconds / 3600;
        String str = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        if (showHundredths) {
            str += String.format(Locale.US, ".%02d", hundredths % 100);
        }
        mTimeStr = str;
        if (update) {
            invalidate();
        }
    }

    public void showTime(boolean visible) {
        mShowTime = visible;
        invalidate();
    }

    /**
     * Shows the time in the elapsed colour, or in the remaining colour.
     *
     * @param elapsed whether the time is drawn as elapsed
     * @param update  whether to redraw now
     */
    public void elapsedTimeStr(boolean elapsed, boolean update) {
        mCounting = true;
        mElapsed = elapsed;
        if (update) {
            invalidate();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mShowTime) {
            return;
        }
        int color = !mCounting ? mDefaultColor : mElapsed ? mElapsedColor : mRemainingColor;
        mPaint.setColor(isPressed() ? mPressedColor : color);
        mPaint.setTextSize(Math.min(getWidth(), getHeight()) * TEXT_SIZE_RATIO);
        float baseline = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2;
        canvas.drawText(mTimeStr, getWidth() / 2f, baseline, mPaint);
    }
}
