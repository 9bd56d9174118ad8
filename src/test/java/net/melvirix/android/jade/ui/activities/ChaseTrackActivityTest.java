package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;

/** The chase of the sample harbour: a runner follows the quay to the dock, which the player must reach first */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class ChaseTrackActivityTest {

    private ChaseTrackActivity chase;

    @Before
    public void setUp() {
        TrackPlayer.start("exp-harbour", "tr-chase");
        chase = Robolectric.buildActivity(ChaseTrackActivity.class,
                ChaseTrackActivity.getLaunchIntent(RuntimeEnvironment.getApplication())).setup().get();
        TrackPlayer.idle(1);
    }

    private void assertOpened(String scenario) {
        Intent next = TrackPlayer.nextScreen(chase);
        assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(scenario, next.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
    }

    @Test
    public void reachingTheDockFirstScoresInFullAndOpensItsScenario() {
        assertTrue(Start.texts(chase.getWindow().getDecorView()).contains("Rejoignez le quai avant le coureur."));
        TrackPlayer.moveTo(45.50445, -73.5570);
        TrackPlayer.moveTo(45.50462, -73.5562);
        TrackPlayer.idle(2);

        assertEquals("30 / 30", ((TextView) chase.findViewById(R.id.big_score)).getText().toString());
        assertEquals(30, DataProvider.getScore());
        assertOpened("sc-dock");
        assertTrue(chase.isFinishing());
    }

    @Test
    public void theRunnerCatchingThePlayerOpensTheFailureScenario() {
        // on the quay, 31 m down the runner's path: it comes within twice its reach, then within its reach
        TrackPlayer.moveTo(45.50405, -73.5564);
        TrackPlayer.idle(12);
        assertEquals(View.VISIBLE, chase.findViewById(R.id.panic_layer).getVisibility());
        TrackPlayer.idle(10);

        assertEquals(0, DataProvider.getScore());
        assertEquals(30, DataProvider.getMaxScore());
        assertOpened("sc-caught");
    }

    @Test
    public void theTimeLimitOpensTheFailureScenario() {
        TrackPlayer.idle(590);
        assertEquals(null, TrackPlayer.nextScreen(chase));
        TrackPlayer.idle(12);

        assertOpened("sc-caught");
    }
}
