/*
 * Draws a horizontal track with two round thumbs on integer ticks from the tick start to the tick
 * end, with each tick's index drawn above its thumb. Touch input picks the nearer thumb on down
 * and snaps it to the nearest tick on each move. The thumbs are kept in order, left never above
 * right. Each change of range and each release is reported to the listener, with the indices also
 * passed as strings. Tick indices map to pixels through xOf, and pixels back to indices through
 * indexAt, both over the same padded track.
 */
package net.melvirix.android.jade.ui.widgets.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The two-thumb slider of the experience filter: the ticks go from the tick start to the tick end, one a unit,
 * and each thumb stands on a tick, whose index is its value. A thumb is dragged to the nearest tick; the
 * listener hears each change and the thumb's release.
 */
public class RangeBar extends View {

    private static final int NO_PIN = 0;
    private static final int LEFT_PIN = 1;
    private static final int RIGHT_PIN = 2;

    protected int mPinColor = Color.DKGRAY;
    protected int mConnectingLineColor = Color.GRAY;
    protected int mSelectorColor = Color.DKGRAY;

    private int mTickStart = 0;
    private int mTickEnd = 1;
    /**
     * The thumbs start at the two ends, 0 and 1, taken from the field initialisers above.
     */
    private int mLeftIndex = mTickStart;
    private int mRightIndex = mTickEnd;
    private int mDraggedPin = NO_PIN;

    private OnRangeBarChangeListener mListener;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mSelectorRadius;
    private final float mLineWidth;

    public interface OnRangeBarChangeListener {
        void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onRangePinReleased(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mSelectorRadius = 10 * density;
        mLineWidth = 4 * density;
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPinColor(int color) {
        mPinColor = color;
        invalidate();
    }

    public void setConnectingLineColor(int color) {
        mConnectingLineColor = color;
        invalidate();
    }

    public void setSelectorColor(int color) {
        mSelectorColor = color;
        invalidate();
    }

    public int getTickStart() {
        return mTickStart;
    }

    public int getTickEnd() {
        return mTickEnd;
    }

    /**
     * Sets the last tick and puts the thumbs back at both ends.
     */
    public void setTickEnd(int tickEnd) {
        // The end is kept at least one past the start, so xOf never divides by zero. For example,
        // setTickEnd(0) with a start of 0 gives an end of 1.
        mTickEnd = Math.max(tickEnd, mTickStart + 1);
        mLeftIndex = mTickStart;
        mRightIndex = mTickEnd;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is room for one thumb's diameter plus one line of label text above it, plus
        // vertical padding. The width takes whatever the parent offers.
        int height = (int) (2 * mSelectorRadius - mPaint.ascent() + mPaint.descent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private float barLeft() {
        // The track is inset by one thumb radius at each end so that thumbs on the first and last
        // ticks are not clipped.
        return getPaddingLeft() + mSelectorRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - mSelectorRadius;
    }

    private float xOf(int index) {
        // Ticks are spread evenly along the track. With ticks 0 to 4 and a track from 20 to 220
        // px, index 1 sits at 20 + 200 × 1 / 4 = 70.
        return barLeft() + (barRight() - barLeft()) * (index - mTickStart) / (mTickEnd - mTickStart);
    }

    private int indexAt(float x) {
        // The divisor is at least 1, so a view too narrow for a track does not divide by zero.
        float fraction = (x - barLeft()) / Math.max(1, barRight() - barLeft());
        // Rounds to the nearest tick and clamps to the range. With the same 0–4 track, x = 100
        // gives a fraction of 0.4, then 1.6, which rounds to 2. Touches past either end snap to
        // the end tick.
        int index = mTickStart + Math.round(fraction * (mTickEnd - mTickStart));
        return Math.max(mTickStart, Math.min(mTickEnd, index));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Thumb centres sit one radius above the bottom padding, leaving the space above them for
        // labels.
        float y = getHeight() - getPaddingBottom() - mSelectorRadius;
        mPaint.setStrokeWidth(mLineWidth / 2);
        // The full track is drawn thin and light grey, then the part between the thumbs is drawn
        // at full width in the connecting colour on top of it.
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(barLeft(), y, barRight(), y, mPaint);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setColor(mConnectingLineColor);
        canvas.drawLine(xOf(mLeftIndex), y, xOf(mRightIndex), y, mPaint);
        for (int index : new int[]{mLeftIndex, mRightIndex}) {
            mPaint.setColor(mSelectorColor);
            canvas.drawCircle(xOf(index), y, mSelectorRadius, mPaint);
            mPaint.setColor(mPinColor);
            // The label is the tick index itself, drawn with its descent just clear of the thumb's
            // top.
            canvas.drawText(String.valueOf(index), xOf(index), y - mSelectorRadius - mPaint.descent(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not take the down event, so it receives none of the rest of the
        // gesture.
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Ties go to the right thumb. The exception is when both thumbs share a tick and
                // the touch lands on a lower tick; then the left thumb moves, so stacked thumbs
                // can be pulled apart in either direction.
                boolean nearerLeft = Math.abs(event.getX() - xOf(mLeftIndex)) < Math.abs(event.getX() - xOf(mRightIndex))
                        || (mLeftIndex == mRightIndex && index < mLeftIndex);
                mDraggedPin = nearerLeft ? LEFT_PIN : RIGHT_PIN;
                // Keeps a scrolling parent from taking over the drag once a thumb is grabbed.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps straight to the touched tick on down, before any
                // movement.
                moveDraggedPin(index);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDraggedPin(index);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release is reported only after a drag that began with a down; a stray up or
                // cancel does nothing.
                if (mDraggedPin != NO_PIN) {
                    mDraggedPin = NO_PIN;
                    if (mListener != null) {
                        mListener.onRangePinReleased(this, mLeftIndex, mRightIndex, String.valueOf(mLeftIndex), String.valueOf(mRightIndex));
                    }
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveDraggedPin(int index) {
        // Only the dragged thumb moves, and it is clamped at the other thumb, so the thumbs never
        // cross. With no thumb dragged, both values stay the same and the method returns early.
        int left = mDraggedPin == LEFT_PIN ? Math.min(index, mRightIndex) : mLeftIndex;
        int right = mDraggedPin == RIGHT_PIN ? Math.max(index, mLeftIndex) : mRightIndex;
        // Moves within the same tick produce no redraw and no callback, so the listener hears only
        // real changes.
        if (left == mLeftIndex && right == mRightIndex) {
            return;
        }
        mLeftIndex = left;
        mRightIndex = right;
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(this, mLeftIndex, mRightIndex, String.valueOf(mLeftIndex), String.valueOf(mRightIndex));
        }
    }
}
