package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Turns a view (the expand button of a filter) from one angle to another.
 */
public final class RotationAnimator {

    private static final long DURATION = 300;

    private RotationAnimator() {
    }

    public static void animate(View view, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, from, to);
        animator.setDuration(DURATION);
        animator.start();
    }
}
