/*
 * Lays a ScratchImageView out at 200 by 100 and draws full-width horizontal strokes with synthetic
 * touch events. It then checks the revealed share from getScratchProgess and the listener's
 * reports.
 */
package net.melvirix.android.jade.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchImageViewTest {

    private static boolean touch(ScratchImageView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and the meta state is 0. The return value says
        // whether the view consumed the event.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A stroke across the view at the height y */
    private static boolean scratch(ScratchImageView view, float y) {
        // Only the down event's result is returned; it tells whether the view takes the stroke at
        // all.
        boolean taken = touch(view, MotionEvent.ACTION_DOWN, 0, y);
        touch(view, MotionEvent.ACTION_MOVE, 200, y);
        touch(view, MotionEvent.ACTION_UP, 200, y);
        return taken;
    }

    @Test
    public void reportsTheRevealedRatioAndStopsAtTheObjective() {
        // a 40-pixel brush on a 200 x 100 view
        ScratchImageView view = new ScratchImageView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 200, 100);
        view.setScratchObjective(80);
        List<float[]> reports = new ArrayList<>();
        view.setScratchListener((scratched, progress, totalProgress) -> reports.add(new float[]{progress, totalProgress}));

        // Worked numbers: a 40-pixel band at y 40 covers rows 20 to 60, 40 of 100, so 40 % of the
        // view. The report's first value is relative to the objective, 40 of 80 giving 50, and its
        // second is the absolute 40.
        scratch(view, 40);
        assertEquals(40, view.getScratchProgess(), 0.01);
        float[] last = reports.get(reports.size() - 1);
        assertEquals(50, last[0], 0.01);
        assertEquals(40, last[1], 0.01);

        // the same band again reveals nothing more; another one reaches the objective
        scratch(view, 40);
        assertEquals(40, view.getScratchProgess(), 0.01);
        // The band at y 80 covers rows 60 to 100, 40 more, for 80 % in all, which is 100 % of the
        // objective.
        scratch(view, 80);
        last = reports.get(reports.size() - 1);
        assertEquals(100, last[0], 0.01);
        assertEquals(80, last[1], 0.01);

        int count = reports.size();
        // Once the objective is reached, a new stroke is not taken, sends no report and leaves the
        // progress at 80.
        assertFalse(scratch(view, 10));
        assertEquals(count, reports.size());
        assertEquals(80, view.getScratchProgess(), 0.01);
    }
}
