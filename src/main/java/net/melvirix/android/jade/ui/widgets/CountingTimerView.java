package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The digital countdown of the timed modules. So far it holds what the built files call,
 * the theme's colours; the time display comes with the timed modules.
 */
public class CountingTimerView extends View {

    protected int mDefaultColor;
    protected int mRemainingColor;
    protected int mElapsedColor;
    protected int mPressedColor;

    public CountingTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
        invalidate();
    }

    public void setRemainingColor(int color) {
        mRemainingColor = color;
        invalidate();
    }

    public void setElapsedColor(int color) {
        mElapsedColor = color;
        invalidate();
    }

    public void setPressedColor(int color) {
        mPressedColor = color;
        invalidate();
    }
}
