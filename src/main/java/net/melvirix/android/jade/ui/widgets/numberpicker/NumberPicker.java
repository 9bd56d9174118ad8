package net.melvirix.android.jade.ui.widgets.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * The number wheel of the session and multiplayer modules, on Android's own (its value,
 * formatter and text colour), between the layout's android:min and android:max.
 */
public class NumberPicker extends android.widget.NumberPicker {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    protected int mDividerColor;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(attrs.getAttributeIntValue(ANDROID_NS, "min", 0));
        setMaxValue(attrs.getAttributeIntValue(ANDROID_NS, "max", 0));
    }

    public void setDividerColor(int color) {
        mDividerColor = color;
        invalidate();
    }

    /** Colours the number shown in the middle of the wheel */
    public void setSelectedTextColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setTextColor(color);
            }
        }
        invalidate();
    }
}
