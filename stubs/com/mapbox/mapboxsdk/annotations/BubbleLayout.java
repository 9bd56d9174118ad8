/*
 * Stand-in for the Mapbox Maps SDK's BubbleLayout (an info-window container drawn as a speech bubble): a plain
 * LinearLayout that keeps its arrow's position; the bubble outline is not drawn.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BubbleLayout extends LinearLayout {

    private float arrowPosition;

    public BubbleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleLayout setArrowPosition(float arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }
}
