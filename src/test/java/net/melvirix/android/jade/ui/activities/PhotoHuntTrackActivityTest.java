package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;

/** The photo hunt of the sample park, its points shuffled: a bench found on the spot, a lamp by its QR code */
@RunWith(RobolectricTestRunner.class)
public class PhotoHuntTrackActivityTest {

    private static final String BENCH_CLUE = "Find the bench with a brass plate.";
    private static final String LAMP_CLUE = "The oldest lamp post has a code on it.";

    private PhotoHuntTrackActivity hunt;

    @Before
    public void setUp() {
        TrackPlayer.start("exp-park", "tr-photo-hunt");
        TrackPlayer.installCompass();
        hunt = Robolectric.buildActivity(PhotoHuntTrackActivity.class,
                PhotoHuntTrackActivity.getLaunchIntent(RuntimeEnvironment.getApplication())).setup().get();
        TrackPlayer.idle(1);
    }

    private List<String> texts() {
        return Start.texts(hunt.getWindow().getDecorView());
    }

    private String clue() {
        return ((TextView) hunt.findViewById(R.id.clue)).getText().toString();
    }

    /** The score the last point found brought, shown big for a moment */
    private String bigScore() {
        return ((TextView) hunt.findViewById(R.id.big_score)).getText().toString();
    }

    /** Shows the bench's clue, going to the next point when the lamp's shows */
    private void showBench() {
        if (!clue().equals(BENCH_CLUE)) {
            assertEquals(LAMP_CLUE, clue());
            hunt.findViewById(R.id.fab_next).performClick();
        }
        assertEquals(BENCH_CLUE, clue());
    }

    /** A point found: its scenario opens, then comes back */
    private void assertScenarioPlayed(String scenario) {
        TrackPlayer.idle(1);
        Intent next = TrackPlayer.nextScreen(hunt);
        assertEquals(scenario, next.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
        shadowOf(hunt).receiveResult(next, Activity.RESULT_OK, null);
    }

    @Test
    public void cluesLeadToPlacesFoundOnTheSpotAndByQRCodeThenTheEndScenario() {
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Score: 0", "0 / 2 places found")));
        showBench();

        TrackPlayer.moveTo(45.50520, -73.5575);
        hunt.findViewById(R.id.fab_found).performClick();
        assertTrue(texts().toString(), texts().contains("This is not the place in the picture."));

        TrackPlayer.moveTo(45.50480, -73.5575);
        hunt.findViewById(R.id.fab_found).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the points and the bonus of the guidance left unused
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Score: 15", "1 / 2 places found", LAMP_CLUE)));
        assertEquals("15 / 15", bigScore());
        assertScenarioPlayed("sc-hunt-photo");

        hunt.findViewById(R.id.fab_found).performClick();
        Intent scan = TrackPlayer.nextScreen(hunt);
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(Collections.singletonList("JADE-LAMP"), scan.getStringArrayListExtra(QRCodeActivity.EXTRA_VALIDE_CODES));
        shadowOf(hunt).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QRCodeActivity.EXTRA_RESULT_CODE, "JADE-LAMP"));
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Score: 25", "2 / 2 places found")));
        assertScenarioPlayed("sc-hunt-qr");

        assertEquals(25, DataProvider.getScore());
        assertEquals(25, DataProvider.getMaxScore());
        assertEquals("sc-hunt-end", TrackPlayer.nextScreen(hunt).getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
        assertTrue(hunt.isFinishing());
    }

    @Test
    public void compassGuidancePointsTheWayAndCostsThePlacesBonus() {
        showBench();
        hunt.findViewById(R.id.fab_guidance).performClick();
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.guidance_confirmation).getVisibility());
        hunt.findViewById(R.id.fab_confirm).performClick();
        View guidance = hunt.findViewById(R.id.guidance);
        assertEquals(View.VISIBLE, guidance.getVisibility());

        // 40 m west of the bench: the arrow points east, less the way the device faces
        TrackPlayer.moveTo(45.50475, -73.55801);
        Location player = new Location("");
        player.setLatitude(45.50475);
        player.setLongitude(-73.55801);
        Location bench = new Location("");
        bench.setLatitude(45.50475);
        bench.setLongitude(-73.5575);
        TrackPlayer.face(0);
        assertEquals(player.bearingTo(bench), guidance.getRotation(), 0.5);
        TrackPlayer.face(60);
        assertEquals(player.bearingTo(bench) - 60, guidance.getRotation(), 0.5);

        TrackPlayer.moveTo(45.50477, -73.5575);
        hunt.findViewById(R.id.fab_found).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts().toString(), texts().contains("Score: 10"));
        assertEquals("10 / 15", bigScore());
    }
}
