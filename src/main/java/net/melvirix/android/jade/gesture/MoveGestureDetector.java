package net.melvirix.android.jade.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows a finger that drags a view, in screen (raw) coordinates, so that the view may move under it:
 * {@link #getRawDelta()} is the distance moved since the last call of the listener.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final OnMoveGestureListener mListener;
    private final PointF mPrevious = new PointF();
    private final PointF mDelta = new PointF();
    private boolean mInProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInProgress = true;
                mDelta.set(0, 0);
                mPrevious.set(event.getRawX(), event.getRawY());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // the first finger may change: start again from the next move
                mPrevious.set(Float.NaN, Float.NaN);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mInProgress) {
                    return false;
                }
                boolean restart = Float.isNaN(mPrevious.x);
                mDelta.set(event.getRawX() - mPrevious.x, event.getRawY() - mPrevious.y);
                mPrevious.set(event.getRawX(), event.getRawY());
                return restart || mListener.onMove(this);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetState();
                return true;
            default:
                return false;
        }
    }

    public void resetState() {
        mInProgress = false;
        mDelta.set(0, 0);
    }

    public PointF getRawDelta() {
        return mDelta;
    }
}
