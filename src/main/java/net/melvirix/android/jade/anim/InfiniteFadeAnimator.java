/*
 * Fades a view in and out without end, showing it on start and hiding it on stop.
 */
package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Looping fade in and out of a view (the panic layer when an entity is near).
 */
public class InfiniteFadeAnimator {

    private static final long DURATION = 700;

    private final View mView;
    private ObjectAnimator mAnimator;

    public InfiniteFadeAnimator(View view) {
        mView = view;
    }

    public void start() {
        // Running just means an animator exists, so a second start adds no animator.
        if (isRunning()) {
            return;
        }
        // Made visible before the fade starts at alpha 0; with REVERSE a full in-and-out cycle
        // takes 1400 ms.
        mView.setVisibility(View.VISIBLE);
        mAnimator = ObjectAnimator.ofFloat(mView, View.ALPHA, 0f, 1f);
        mAnimator.setDuration(DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.start();
    }

    public void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Hidden even if start never ran; the next start fades from 0 again, whatever alpha cancel
        // left.
        mView.setVisibility(View.GONE);
    }

    public boolean isRunning() {
        return mAnimator != null;
    }
}
