/*
 * Pulses a view's scale between 1 and 1.15 without end, until stop or release puts it back to its
 * normal size.
 */
package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Repeating "tap me" pulse on a button, until it is stopped or released.
 */
public class ClickMeAnimator {

    private static final long DURATION = 600;
    /**
     * Peak scale; with DURATION and REVERSE, one grow-and-shrink cycle takes 1200 ms.
     */
    private static final float SCALE = 1.15f;

    private View mTarget;
    private ObjectAnimator mAnimator;

    public ClickMeAnimator(View target) {
        mTarget = target;
    }

    public void start() {
        // No target means release was called; a non-null animator means it is already pulsing, so
        // repeated starts do not stack.
        if (mTarget == null || mAnimator != null) {
            return;
        }
        mAnimator = ObjectAnimator.ofPropertyValuesHolder(mTarget,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, SCALE),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, SCALE));
        mAnimator.setDuration(DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.start();
    }

    public void stop() {
        if (mAnimator != null) {
            // cancel leaves the scale wherever the pulse was, which is why it is reset to 1 below.
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mTarget != null) {
            mTarget.setScaleX(1f);
            mTarget.setScaleY(1f);
        }
    }

    /**
     * Stops the pulse for good: a released animator does not start again.
     */
    public void release() {
        stop();
        // Without a target, later start calls return at once.
        mTarget = null;
    }
}
