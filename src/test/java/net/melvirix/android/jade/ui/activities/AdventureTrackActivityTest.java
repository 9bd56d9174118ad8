/*
 * Drives the adventure track screen through NormalTrackActivityTest's helpers. startTrack gives
 * the intent for a park track, open builds the activity, opened reports the scenario screen it
 * launched, and closeOpened runs after each test. The first test reads the header's counters and
 * timer, opens points from the footer list and by moving to one, then checks score and timer once
 * back on the map. The second follows the menu item back to the photo hunt track.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.moveTo;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.open;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.opened;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdventureTrackActivityTest {

    @After
    public void close() {
        NormalTrackActivityTest.closeOpened();
    }

    @Test
    public void headerCountsDownFooterOpensPointsAndTheirEventAddsItsScore() throws InterruptedException {
        Intent intent = startTrack("exp-park", "tr-adventure");
        assertEquals(AdventureTrackActivity.class.getName(), intent.getComponent().getClassName());
        // the photo hunt's end started the adventure's 15-minute timer
        DataProvider.startTimer("tm-adventure");
        ActivityController<AdventureTrackActivity> controller = open(AdventureTrackActivity.class, intent);
        AdventureTrackActivity activity = controller.get();
        List<String> header = Start.texts(activity.findViewById(R.id.adventure_header));
        // The header texts serve as the failure message.
        assertTrue(header.toString(), header.contains("0 points") && header.contains("0 objectives")
                && (header.contains("15:00") || header.contains("14:59")));

        RecyclerView footer = activity.findViewById(R.id.adventure_footer).findViewById(android.R.id.list);
        // The footer lists two points.
        assertEquals(2, footer.getChildCount());
        // The first click opens nothing; only the second opens the point's scenario.
        footer.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(opened(activity));
        footer.getChildAt(1).performClick();
        assertEquals("ScenarioActivity:sc-orientation", opened(activity));

        moveTo(45.50465, -73.5572);
        // Reaching these coordinates opens the workshop point's scenario without a click.
        assertEquals("ScenarioActivity:sc-workshop", opened(activity));

        // back on the map: both points are checked, the event stops the timer and adds its score
        controller.pause().resume();
        header = Start.texts(activity.findViewById(R.id.adventure_header));
        // With two checked points the header shows 2 objectives and 20 points in all.
        assertTrue(header.toString(), header.contains("20 points") && header.contains("2 objectives"));
        // A start time of 0 marks the timer as stopped.
        assertEquals(0, DataProvider.getCurrentExperience().timers.get("tm-adventure").startTime);
    }

    @Test
    public void menuGoesBackToThePhotoHunt() throws InterruptedException {
        AdventureTrackActivity activity = open(AdventureTrackActivity.class, startTrack("exp-park", "tr-adventure")).get();
        activity.findViewById(R.id.fab_menu_item).performClick();
        ViewGroup menu = activity.findViewById(R.id.fab_menu);
        assertEquals("Back to the hunt", Start.texts(menu.getChildAt(1)).get(0));
        menu.getChildAt(1).performClick();
        // The item starts the photo hunt activity, makes its track current and finishes this one.
        assertEquals(PhotoHuntTrackActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertEquals("tr-photo-hunt", DataProvider.getCurrentTrack());
        assertTrue(activity.isFinishing());
    }
}
