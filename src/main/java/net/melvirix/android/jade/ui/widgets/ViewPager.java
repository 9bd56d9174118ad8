/*
 * Lets swiping be switched off while keeping the rest of the pager's behaviour. When it is off,
 * the pager neither intercepts nor handles touches, so drags go to the pages or nowhere.
 */
package net.melvirix.android.jade.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A view pager whose swiping can be turned off, for pages that follow a timeline.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    private boolean mSwipeable = true;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false means the pager never takes the gesture from its children.
        return mSwipeable && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When swiping is off the pager ignores touches that reach it, so no drag can change the
        // page.
        return mSwipeable && super.onTouchEvent(event);
    }
}
