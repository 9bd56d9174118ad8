package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.provider.DataProvider;

/** The horde of the sample harbour: a gull spawns near the quay and comes for the player, who must reach the crane */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.melvirix.android.jade")
public class HordeTrackActivityTest {

    private HordeTrackActivity horde;

    @Before
    public void setUp() {
        TrackPlayer.start("exp-harbour", "tr-horde");
        horde = Robolectric.buildActivity(HordeTrackActivity.class,
                HordeTrackActivity.getLaunchIntent(RuntimeEnvironment.getApplication())).setup().get();
        TrackPlayer.idle(1);
    }

    private void assertOpened(String scenario) {
        Intent next = TrackPlayer.nextScreen(horde);
        assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(scenario, next.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
    }

    @Test
    public void theGullSpawnsNearTheQuayAndReachingTheCraneUnharmedScoresInFull() {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) horde.findViewById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        TrackPlayer.idle(1);
        GeoJsonSource gulls = map[0].getStyle().getSourceAs("entity-source");
        Point gull = (Point) gulls.querySourceFeatures(null).get(0).geometry();
        Location spawn = new Location("");
        spawn.setLatitude(45.50445);
        spawn.setLongitude(-73.5564);
        Location location = new Location("");
        location.setLatitude(gull.latitude());
        location.setLongitude(gull.longitude());
        assertTrue(spawn.distanceTo(location) <= 60);

        TrackPlayer.moveTo(45.50417, -73.5563);
        TrackPlayer.idle(2);
        assertEquals(30, DataProvider.getScore());
        assertOpened("sc-crane");
        assertTrue(horde.isFinishing());
    }

    @Test
    public void timeInTheGullsReachCostsScoreAndTheTimeLimitOpensTheFailureScenario() {
        // the player waits by the spawn point: the gull comes, always once enraged after five minutes
        TrackPlayer.moveTo(45.50445, -73.5564);
        for (int seconds = 0; seconds < 400 && horde.findViewById(R.id.panic_layer).getVisibility() != View.VISIBLE; seconds += 5) {
            TrackPlayer.idle(5);
        }
        assertEquals(View.VISIBLE, horde.findViewById(R.id.panic_layer).getVisibility());
        TrackPlayer.idle(600);

        HordeTrack track = (HordeTrack) DataProvider.getTrack("tr-horde");
        assertTrue(track.aggroDuration > 0);
        assertEquals(30 * (600000 - track.aggroDuration) / 600000.0, DataProvider.getScore(), 1);
        assertEquals(30, DataProvider.getMaxScore());
        assertOpened("sc-caught");
    }
}
