package net.melvirix.android.jade.ui.widgets.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The number wheel of the session and multiplayer modules, on Android's own. So far it holds
 * what the built files call, the theme's colours; the modules that use it bring the rest.
 */
public class NumberPicker extends android.widget.NumberPicker {

    protected int mDividerColor;
    protected int mSelectedTextColor;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    public void setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        invalidate();
    }
}
