/*
 * Shows a message that pops in by scaling from 0 to 1 in 300 ms, waits 1200 ms and then fades out
 * over 500 ms, 2000 ms in all. It is hidden at the end.
 */
package net.melvirix.android.jade.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a big score message: it pops in, stays a moment, then fades out.
 */
public class ScoreTextAnimator {

    private static final long POP_DURATION = 300;
    private static final long SHOW_DURATION = 1200;
    private static final long FADE_DURATION = 500;

    private final TextView mText;
    private AnimatorSet mAnimator;

    public ScoreTextAnimator(TextView text) {
        mText = text;
    }

    public void start(String message) {
        if (mAnimator != null) {
            // Cancelling also ends the old set, and its listener hides the text; that is why
            // visibility is set again below.
            mAnimator.cancel();
        }
        mText.setText(message);
        // The earlier fade may have left the text partly or fully transparent.
        mText.setAlpha(1f);
        mText.setVisibility(View.VISIBLE);

        AnimatorSet pop = new AnimatorSet();
        pop.playTogether(ObjectAnimator.ofFloat(mText, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(mText, View.SCALE_Y, 0f, 1f));
        pop.setDuration(POP_DURATION);
        ObjectAnimator fade = ObjectAnimator.ofFloat(mText, View.ALPHA, 1f, 0f);
        // In the sequence the delay counts after the pop ends, so the fade starts at 1500 ms.
        fade.setStartDelay(SHOW_DURATION);
        fade.setDuration(FADE_DURATION);

        mAnimator = new AnimatorSet();
        mAnimator.playSequentially(pop, fade);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The text is hidden both when the run finishes and when a newer message cancels
                // it.
                mText.setVisibility(View.GONE);
            }
        });
        mAnimator.start();
    }
}
