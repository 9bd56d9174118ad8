/*
 * Draws a row of dots for a fixed-length PIN and fills one per character entered. Callers set the
 * length, push keys with input, remove them with delete or clearCode, and read the code back with
 * getCode. Every change to the code redraws the view and tells the listener whether the code now
 * has exactly the set length. The size and positions of the dots are derived from the same dp
 * constants in both onMeasure and onDraw, so the row comes out centred.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import net.melvirix.android.jade.R;

/**
 * The PIN entry of the kiosk screen: one dot per digit of the code, filled as the digits are typed.
 */
public class CodeView extends View {

    public interface CodeListener {
        void onCodeCompleted(String code);

        void onCodeNotCompleted(String code);
    }

    private static final float DOT_RADIUS_DP = 8;
    private static final float DOT_SPACING_DP = 16;

    private final StringBuilder mCode = new StringBuilder();
    private int mCodeLength;
    private CodeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CodeView(Context context) {
        this(context, null);
    }

    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ContextCompat.getColor(context, R.color.color_primary));
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setListener(CodeListener listener) {
        mListener = listener;
    }

    /**
     * Cutting back an over-long code here does not call the listener; only input, delete and
     * clearCode report changes. requestLayout is needed because the measured width depends on the
     * length.
     */
    public void setCodeLength(int codeLength) {
        mCodeLength = codeLength;
        if (mCode.length() > codeLength) {
            mCode.setLength(codeLength);
        }
        requestLayout();
        invalidate();
    }

    /** Adds a key to the code unless it is complete; returns the code's new length. */
    public int input(String key) {
        // Once the code is full, further keys are ignored and the returned length stays the same,
        // so callers can tell that the key was not taken.
        if (mCode.length() < mCodeLength) {
            mCode.append(key);
            onCodeChanged();
        }
        return mCode.length();
    }

    /** Removes the last key; returns the code's new length. */
    public int delete() {
        if (mCode.length() > 0) {
            mCode.setLength(mCode.length() - 1);
            onCodeChanged();
        }
        return mCode.length();
    }

    public void clearCode() {
        mCode.setLength(0);
        onCodeChanged();
    }

    public String getCode() {
        return mCode.toString();
    }

    private void onCodeChanged() {
        invalidate();
        if (mListener == null) {
            return;
        }
        // A code is complete only when its length equals the set length. Anything shorter,
        // including a cleared code, goes to onCodeNotCompleted.
        if (mCode.length() == mCodeLength) {
            mListener.onCodeCompleted(getCode());
        } else {
            mListener.onCodeNotCompleted(getCode());
        }
    }

    /** As wide as the dots, as high as one */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Each dot takes its diameter plus one spacing. For example, with 4 dots at density 2 the
        // width is 4 × (16 + 16) × 2 = 256 px and the height is 32 px.
        int width = Math.round(mCodeLength * (2 * DOT_RADIUS_DP + DOT_SPACING_DP) * density);
        int height = Math.round(2 * DOT_RADIUS_DP * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float radius = DOT_RADIUS_DP * density;
        float step = 2 * radius + DOT_SPACING_DP * density;
        // The last dot has no trailing spacing, so the row is n × step − spacing wide and is
        // centred in the view. With a width of 256 px and 4 dots at density 2, the step is 64 and
        // x = (256 − 224) / 2 + 16 = 32, which puts the centres at 32, 96, 160 and 224.
        float x = (getWidth() - (mCodeLength * step - DOT_SPACING_DP * density)) / 2 + radius;
        for (int i = 0; i < mCodeLength; i++) {
            // The first mCode.length() dots are filled and the rest are drawn as outlines.
            // Shrinking the radius by the stroke width keeps outlined dots inside their slot.
            mPaint.setStyle(i < mCode.length() ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius - mPaint.getStrokeWidth(), mPaint);
        }
    }
}
