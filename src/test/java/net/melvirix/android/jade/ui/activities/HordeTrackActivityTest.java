package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.ChaseTrackActivityTest.idle;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.map;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.moveTo;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.open;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.opened;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static net.melvirix.android.jade.ui.activities.PhotoHuntTrackActivityTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.provider.DataProvider;

/** The horde of the sample harbour: a gull spawns near the quay and comes for the player, who must reach the crane */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade") // the app's clock is the looper's: the horde runs in seconds
public class HordeTrackActivityTest {

    @After
    public void close() {
        // Destroys the screens opened through open(), so their location listeners do not reach
        // into the next test.
        NormalTrackActivityTest.closeOpened();
    }

    /** The harbour's session started, the horde opened as loadTrack opens it when the dock's scenario loads it */
    private static HordeTrackActivity openHorde() throws InterruptedException {
        // With a null trackId, the harbour's start-track intent is returned but never opened. The
        // horde is made current by hand instead.
        startTrack("exp-harbour", null);
        DataProvider.setCurrentTrack("tr-horde");
        return open(HordeTrackActivity.class, HordeTrackActivity.getLaunchIntent(RuntimeEnvironment.getApplication())).get();
    }

    @Test
    public void theGullSpawnsNearTheQuayAndReachingTheCraneUnharmedScoresInFull() throws InterruptedException {
        HordeTrackActivity horde = openHorde();
        // The loop below treats the argument of idle as seconds.
        idle(1);
        GeoJsonSource gulls = map(horde).getStyle().getSourceAs("entity-source");
        Point gull = (Point) gulls.querySourceFeatures(null).get(0).geometry();
        // Location.distanceTo gives metres, so the gull must spawn within 60 m of the quay.
        assertTrue(place(45.50445, -73.5564).distanceTo(place(gull.latitude(), gull.longitude())) <= 60);

        moveTo(45.50417, -73.5563);
        idle(2);
        // 30 is the full score, so reaching the crane unharmed loses nothing.
        assertEquals(30, DataProvider.getScore());
        assertEquals("ScenarioActivity:sc-crane", opened(horde));
        assertTrue(horde.isFinishing());
    }

    @Test
    public void timeInTheGullsReachCostsScoreAndTheTimeLimitOpensTheFailureScenario() throws InterruptedException {
        HordeTrackActivity horde = openHorde();
        // the player waits by the spawn point: the gull comes, always once enraged after five minutes
        moveTo(45.50445, -73.5564);
        // The 400 s bound exceeds the five minutes before the gull is enraged, so the loop always
        // ends. The assertion after it fails if the panic layer never showed.
        for (int seconds = 0; seconds < 400 && horde.findViewById(R.id.panic_layer).getVisibility() != View.VISIBLE; seconds += 5) {
            idle(5);
        }
        assertEquals(View.VISIBLE, horde.findViewById(R.id.panic_layer).getVisibility());
        // 600 s is 600000 ms, the same span the score formula below divides by.
        idle(600);

        HordeTrack track = (HordeTrack) DataProvider.getTrack("tr-horde");
        assertTrue(track.aggroDuration > 0);
        // For example, 120000 ms spent in the gull's reach gives 30 × 480000 / 600000 = 24. The
        // tolerance of 1 absorbs rounding of the stored score.
        assertEquals(30 * (600000 - track.aggroDuration) / 600000.0, DataProvider.getScore(), 1);
        // The maximum stays at 30 however much score was lost.
        assertEquals(30, DataProvider.getMaxScore());
        assertEquals("ScenarioActivity:sc-caught", opened(horde));
    }
}
