/*
 * Moves an icon up and down without end by a density-scaled height, until release.
 */
package net.melvirix.android.jade.anim;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Gentle up and down bounce of the speaker's icon while a conversation dialog is shown.
 */
public class ConversationBounceAnimator {

    private static final long DURATION = 900;
    private static final float HEIGHT_DP = 6;

    private View mIcon;
    private ObjectAnimator mAnimator;

    public ConversationBounceAnimator(View icon) {
        mIcon = icon;
    }

    public void start() {
        if (mIcon == null || mAnimator != null) {
            return;
        }
        // Converts dp to pixels: on a screen of density 2.0 the icon rises 12 px.
        float height = HEIGHT_DP * mIcon.getResources().getDisplayMetrics().density;
        // A negative translation moves the icon up from its resting place.
        mAnimator = ObjectAnimator.ofFloat(mIcon, View.TRANSLATION_Y, 0f, -height);
        mAnimator.setDuration(DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.start();
    }

    public void release() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mIcon != null) {
            // cancel leaves the icon mid-bounce, so it is put back; nulling the icon makes any
            // later start do nothing.
            mIcon.setTranslationY(0f);
            mIcon = null;
        }
    }
}
