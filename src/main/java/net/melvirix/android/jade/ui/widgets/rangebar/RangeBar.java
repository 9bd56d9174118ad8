package net.melvirix.android.jade.ui.widgets.rangebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The two-thumb slider of the experience filter. So far it holds what the built files call,
 * the theme's colours; the filter screen brings the rest.
 */
public class RangeBar extends View {

    protected int mPinColor;
    protected int mConnectingLineColor;
    protected int mSelectorColor;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinColor(int color) {
        mPinColor = color;
        invalidate();
    }

    public void setConnectingLineColor(int color) {
        mConnectingLineColor = color;
        invalidate();
    }

    public void setSelectorColor(int color) {
        mSelectorColor = color;
        invalidate();
    }
}
