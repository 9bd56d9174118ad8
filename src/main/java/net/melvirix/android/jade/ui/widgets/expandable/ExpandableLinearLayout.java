/*
 * Animates its own height between zero and its measured natural height, and tells a listener
 * before and after each open and close. Each toggle cancels any running animation and starts from
 * the current height, so a reversal mid-way carries on from where it was. When the animation ends,
 * the height goes back to wrap-content, and a closed layout is also set to gone. The listener
 * defaults to an adapter that does nothing.
 */
package net.melvirix.android.jade.ui.widgets.expandable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A linear layout that opens and closes by growing and shrinking its height. It starts closed when the layout
 * makes it gone.
 */
public class ExpandableLinearLayout extends LinearLayout {

    private static final long DURATION = 300;

    private ExpandableLayoutListenerAdapter mListener = new ExpandableLayoutListenerAdapter();
    private boolean mExpanded;
    private ValueAnimator mAnimator;

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only VISIBLE counts as open; an INVISIBLE or GONE layout starts closed.
        mExpanded = getVisibility() == View.VISIBLE;
    }

    public void setListener(ExpandableLayoutListenerAdapter listener) {
        mListener = listener;
    }

    public void toggle() {
        // Cancelling fires that animator's cancel callback before its end callback. Its cancelled
        // flag then keeps it from resetting the height or hiding the view.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mExpanded = !mExpanded;
        // If the view is visible, the animation starts from its current height, even part-way
        // through an earlier animation; if it is not visible, it starts from zero.
        int from = getVisibility() == View.VISIBLE ? getHeight() : 0;
        int to = 0;
        if (mExpanded) {
            mListener.onPreOpen();
            View parent = (View) getParent();
            // Measures at the parent's content width with no height limit to get the full open
            // height. This needs the parent to be a laid-out View; with a width of zero the text
            // would wrap to nothing.
            measure(MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            to = getMeasuredHeight();
            // The view is made visible only after measuring, with its height starting at from, so
            // it grows from there and does not flash at full size.
            setVisibility(View.VISIBLE);
        } else {
            mListener.onPreClose();
        }
        mAnimator = ValueAnimator.ofInt(from, to).setDuration(DURATION);
        mAnimator.addUpdateListener(animation -> {
            // Each frame writes the height straight into the layout params and asks for a new
            // layout.
            getLayoutParams().height = (int) animation.getAnimatedValue();
            requestLayout();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                // Going back to wrap-content lets an open layout follow later changes to its
                // content.
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (mExpanded) {
                    requestLayout();
                    mListener.onOpened();
                } else {
                    setVisibility(View.GONE);
                    mListener.onClosed();
                }
            }
        });
        mAnimator.start();
    }
}
