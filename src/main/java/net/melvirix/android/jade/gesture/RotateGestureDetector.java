package net.melvirix.android.jade.gesture;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

/**
 * Follows two fingers that turn a view: {@link #getRotationDegreesDelta()} is the angle, in degrees, that the
 * line between them turned since the last call of the listener, counter-clockwise on the screen.
 * Measured in the screen's (raw) coordinates, a view that turns with the fingers does not feed its own
 * turn back into the angle; in the view's own coordinates otherwise.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener mListener;
    private final boolean mRawCoordinates;
    private double mPreviousAngle;
    private float mDelta;
    private boolean mInProgress;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener, boolean rawCoordinates) {
        mListener = listener;
        mRawCoordinates = rawCoordinates;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mInProgress = true;
                mPreviousAngle = angle(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mInProgress || event.getPointerCount() < 2) {
                    return false;
                }
                double angle = angle(event);
                boolean restart = Double.isNaN(mPreviousAngle);
                // the short way round
                mDelta = (float) ((mPreviousAngle - angle + 540) % 360 - 180);
                mPreviousAngle = angle;
                return restart || mListener.onRotate(this);
            case MotionEvent.ACTION_POINTER_UP:
                // the fingers may change: start again from the next move, if two stay down
                mInProgress = event.getPointerCount() > 2;
                mPreviousAngle = Double.NaN;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetState();
                return true;
            default:
                return false;
        }
    }

    /** The angle of the line from the first finger to the second, in degrees, clockwise on the screen */
    private double angle(MotionEvent event) {
        return Math.toDegrees(Math.atan2(y(event, 1) - y(event, 0), x(event, 1) - x(event, 0)));
    }

    private float x(MotionEvent event, int index) {
        if (!mRawCoordinates) {
            return event.getX(index);
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? event.getRawX(index) : event.getX(index) + event.getRawX() - event.getX();
    }

    private float y(MotionEvent event, int index) {
        if (!mRawCoordinates) {
            return event.getY(index);
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? event.getRawY(index) : event.getY(index) + event.getRawY() - event.getY();
    }

    public void resetState() {
        mInProgress = false;
        mDelta = 0;
    }

    public float getRotationDegreesDelta() {
        return mDelta;
    }
}
