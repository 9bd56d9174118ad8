package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * One-shot fade-in of a view.
 */
public class FadeAnimator {

    private static final long DURATION = 400;

    private final View mView;
    private ObjectAnimator mAnimator;

    public FadeAnimator(View view) {
        mView = view;
    }

    public void fadeIn() {
        stop();
        mAnimator = ObjectAnimator.ofFloat(mView, View.ALPHA, 0f, 1f);
        mAnimator.setDuration(DURATION);
        mAnimator.start();
    }

    /**
     * Ends the fade where it is meant to end: the view is left fully shown.
     */
    public void stop() {
        if (mAnimator != null) {
            mAnimator.end();
            mAnimator = null;
        }
    }
}
