/*
 * Stand-in for the 360-degree library's view hotspot (see Oculus): an Android view shown in the sphere. The eye coming
 * onto it or leaving it is a hover entering or leaving the view.
 */
package net.melvirix.android.oculus.plugins.hotspot;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.plugins.OCAbsPlugin;

public class OCView extends OCAbsPlugin {

    private final View view;

    public OCView(OCViewBuilder builder) {
        super(builder.tag, builder.position, builder.width, builder.height);
        view = builder.view;
    }

    @Override
    public void setFocused(boolean focused) {
        long now = SystemClock.uptimeMillis();
        MotionEvent hover = MotionEvent.obtain(now, now,
                focused ? MotionEvent.ACTION_HOVER_ENTER : MotionEvent.ACTION_HOVER_EXIT,
                view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.onHoverEvent(hover);
        hover.recycle();
    }
}
