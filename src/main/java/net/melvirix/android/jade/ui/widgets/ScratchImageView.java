package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A picture to scratch off with a finger, showing what lies under it. The scratched part is kept on a grid of
 * cells a brush radius wide, from which the view reports the percentage revealed, and, once the objective
 * (a percentage) is reached, stops.
 */
public class ScratchImageView extends ImageView {

    public interface ScratchListener {
        /**
         * @param progress      percentage of the objective reached, at most 100
         * @param totalProgress percentage of the picture revealed
         */
        void onScratchProgress(ScratchImageView view, float progress, float totalProgress);
    }

    private static final float BRUSH_DP = 40;

    private final Path mPath = new Path();
    private final Paint mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private boolean[] mRevealed = new boolean[0];
    private int mColumns;
    private int mRevealedCount;
    private float mLastX, mLastY;
    private int mObjective = 100;
    private ScratchListener mListener;

    public ScratchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = BRUSH_DP / 2 * getResources().getDisplayMetrics().density;
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeWidth(2 * mRadius);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setScratchObjective(int percent) {
        mObjective = percent;
    }

    public void setScratchListener(ScratchListener listener) {
        mListener = listener;
    }

    public float getScratchProgess() {
        return mRevealed.length == 0 ? 0 : 100f * mRevealedCount / mRevealed.length;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mColumns = (int) Math.ceil(w / mRadius);
        mRevealed = new boolean[mColumns * (int) Math.ceil(h / mRadius)];
        mRevealedCount = 0;
        mPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScratchProgess() >= mObjective) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPath.moveTo(x, y);
            mLastX = x;
            mLastY = y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mPath.lineTo(x, y);
        } else {
            return true;
        }
        // the cells under the brush along the stroke, a half radius apart
        int steps = 1 + (int) (2 * Math.hypot(x - mLastX, y - mLastY) / mRadius);
        for (int i = 0; i <= steps; i++) {
            reveal(mLastX + (x - mLastX) * i / steps, mLastY + (y - mLastY) * i / steps);
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        if (mListener != null) {
            float total = getScratchProgess();
            mListener.onScratchProgress(this, Math.min(100, 100 * total / Math.max(1, mObjective)), total);
        }
        return true;
    }

    /** Marks the cells whose centre lies under the brush at (x, y) */
    private void reveal(float x, float y) {
        int rows = mRevealed.length / Math.max(1, mColumns);
        for (int row = Math.max(0, (int) ((y - mRadius) / mRadius)); row < Math.min(rows, (y + mRadius) / mRadius); row++) {
            for (int column = Math.max(0, (int) ((x - mRadius) / mRadius)); column < Math.min(mColumns, (x + mRadius) / mRadius); column++) {
                int cell = row * mColumns + column;
                if (!mRevealed[cell] && Math.hypot((column + .5f) * mRadius - x, (row + .5f) * mRadius - y) <= mRadius) {
                    mRevealed[cell] = true;
                    mRevealedCount++;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        canvas.drawPath(mPath, mErasePaint);
        canvas.restoreToCount(layer);
    }
}
