/*
 * Drives the harbour experience's chase track under Robolectric. Each test opens the chase through
 * the startTrack and open helpers shared with NormalTrackActivityTest, feeds positions with moveTo
 * and advances the main looper's clock with idle. It then checks the score, the DataProvider state
 * and which scenario the chase opened. Because the app's clock is instrumented to follow the
 * looper, minutes of chase pass in one test run, and the After hook closes the activity that the
 * shared helpers opened.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.moveTo;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.open;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.opened;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
import net.melvirix.android.jade.provider.DataProvider;

/** The chase of the sample harbour: a runner follows the quay to the dock, which the player must reach first */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade") // the app's clock is the looper's: the chase runs in seconds
public class ChaseTrackActivityTest {

    @After
    public void close() {
        // Uses the same release as NormalTrackActivityTest, so a chase left open here cannot leak
        // into the next test.
        NormalTrackActivityTest.closeOpened();
    }

    /** The chase as the harbour's start opens it */
    static ChaseTrackActivity openChase() throws InterruptedException {
        // The null track lets startTrack choose what the harbour starts; the assertion fails early
        // if that is anything but a chase, rather than later with a cast.
        Intent intent = startTrack("exp-harbour", null);
        assertEquals(ChaseTrackActivity.class.getName(), intent.getComponent().getClassName());
        return open(ChaseTrackActivity.class, intent).get();
    }

    static void idle(long seconds) {
        // Runs every main-looper task due within the given span, which is how the chase's timers
        // move forward without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void reachingTheDockFirstScoresInFullAndOpensItsScenario() throws InterruptedException {
        ChaseTrackActivity chase = openChase();
        assertTrue(Start.texts(chase.getWindow().getDecorView()).contains("Rejoignez le quai avant le coureur."));
        // Two fixes, the second at the dock, then two seconds of looper time for the chase to
        // react to the position.
        moveTo(45.50445, -73.5570);
        moveTo(45.50462, -73.5562);
        idle(2);

        // Full marks, 30 out of a maximum of 30, both shown and stored.
        assertEquals("30 / 30", ((TextView) chase.findViewById(R.id.big_score)).getText().toString());
        assertEquals(30, DataProvider.getScore());
        assertEquals("ScenarioActivity:sc-dock", opened(chase));
        assertTrue(chase.isFinishing());
    }

    @Test
    public void anInactiveDockReachedEndsNothing() throws InterruptedException {
        Intent intent = startTrack("exp-harbour", null);
        // a dock that the experience has inactive: the map leaves it out
        ((ChaseTrack) DataProvider.getTrack(DataProvider.getCurrentTrack())).points.get(0).active = false;
        ChaseTrackActivity chase = open(ChaseTrackActivity.class, intent).get();
        moveTo(45.50445, -73.5570);
        moveTo(45.50462, -73.5562);
        idle(2);

        // The dock counts for nothing: no score and no next screen.
        assertEquals(0, DataProvider.getScore());
        assertNull(opened(chase));
    }

    @Test
    public void theRunnerCatchingThePlayerOpensTheFailureScenario() throws InterruptedException {
        ChaseTrackActivity chase = openChase();
        // on the quay, 31 m down the runner's path: it comes within twice its reach, then within its reach
        moveTo(45.50405, -73.5564);
        // Twelve seconds bring the runner within twice its reach, which shows the panic layer; ten
        // more bring it within its reach and end the chase.
        idle(12);
        assertEquals(View.VISIBLE, chase.findViewById(R.id.panic_layer).getVisibility());
        idle(10);
        assertEquals(0, DataProvider.getScore());
        // The chase's 30 points still count toward the maximum although none were scored.
        assertEquals(30, DataProvider.getMaxScore());
        assertEquals("ScenarioActivity:sc-caught", opened(chase));
    }

    @Test
    public void theTimeLimitOpensTheFailureScenario() throws InterruptedException {
        ChaseTrackActivity chase = openChase();
        // At 590 seconds nothing has opened yet; 12 more pass the time limit, which therefore lies
        // between 590 and 602 seconds.
        idle(590);
        assertNull(opened(chase));
        idle(12);
        assertEquals("ScenarioActivity:sc-caught", opened(chase));
    }
}
