/*
 * Tests the park's photo hunt screen, which shows one clue at a time and scores each place found,
 * either by standing at it or by scanning its code. setUp installs a rotation sensor and opens the
 * start track before each test. showBench steers to the bench clue whichever clue the shuffle put
 * first. moveTo and face feed in position and heading, and assertScenarioPlayed consumes the
 * scenario a find opens and returns from it. installCompass, face and place are package-visible
 * for other track tests.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.moveTo;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.open;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;

/** The photo hunt of the sample park, its points shuffled: a bench found on the spot, a lamp by its QR code */
@RunWith(RobolectricTestRunner.class)
public class PhotoHuntTrackActivityTest {

    private static final String BENCH_CLUE = "Find the bench with a brass plate.";
    private static final String LAMP_CLUE = "The oldest lamp post has a code on it.";

    private PhotoHuntTrackActivity hunt;

    /**
     * Static so that face sends its events from the sensor installCompass added; each setUp
     * replaces it with a new one.
     */
    private static Sensor rotationVector;

    /** The park's start track, on a device with a compass */
    @Before
    public void setUp() throws InterruptedException {
        installCompass();
        Intent intent = startTrack("exp-park", null);
        assertEquals(PhotoHuntTrackActivity.class.getName(), intent.getComponent().getClassName());
        hunt = open(PhotoHuntTrackActivity.class, intent).get();
    }

    @After
    public void close() {
        NormalTrackActivityTest.closeOpened();
    }

    /** The device gets a rotation vector sensor: call before the screen starts */
    static void installCompass() {
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors()).addSensor(rotationVector);
    }

    /** The device, held flat and accurate, faces the heading (degrees clockwise from north) */
    static void face(double heading) {
        for (SensorEventListener listener : shadowOf(sensors()).getListeners()) {
            // Every listener is first told the accuracy is high, before the reading arrives.
            listener.onAccuracyChanged(rotationVector, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        // Turning heading degrees clockwise is a rotation of -heading about the vertical axis, so
        // the vector holds the sine of half that angle on z and its cosine last. For 60°, half is
        // -30°, giving z = -0.5 and w ≈ 0.866.
        double half = Math.toRadians(-heading) / 2;
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    /** A place on the map */
    static Location place(double latitude, double longitude) {
        // Only latitude and longitude are set, for distance and bearing math.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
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
        // The points are shuffled, so the lamp's clue may come first; one press of next then moves
        // to the bench.
        if (!clue().equals(BENCH_CLUE)) {
            assertEquals(LAMP_CLUE, clue());
            hunt.findViewById(R.id.fab_next).performClick();
        }
        assertEquals(BENCH_CLUE, clue());
    }

    /** A point found: its scenario opens, then comes back */
    private void assertScenarioPlayed(String scenario) {
        // One second of looper time is run before the started scenario is looked for, and an OK
        // result then returns to the hunt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = nextScreen(hunt);
        assertEquals(scenario, next.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
        shadowOf(hunt).receiveResult(next, Activity.RESULT_OK, null);
    }

    @Test
    public void cluesLeadToPlacesFoundOnTheSpotAndByQRCodeThenTheEndScenario() {
        // Before any find the score is zero and none of the two places is found.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Score: 0", "0 / 2 places found")));
        showBench();

        // This position is about 50 m north of the bench (0.00045° of latitude at the same
        // longitude), so the find is refused.
        moveTo(45.50520, -73.5575);
        hunt.findViewById(R.id.fab_found).performClick();
        assertTrue(texts().toString(), texts().contains("This is not the place in the picture."));

        // About 5 m from the bench, the find counts.
        moveTo(45.50480, -73.5575);
        hunt.findViewById(R.id.fab_found).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the points and the bonus of the guidance left unused
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Score: 15", "1 / 2 places found", LAMP_CLUE)));
        // Full marks, 15 of 15, because guidance was never used; the compass test gets 10 of 15
        // after using it.
        assertEquals("15 / 15", bigScore());
        assertScenarioPlayed("sc-hunt-photo");

        // The lamp is found by its code: the found button opens the scanner with the lamp's code
        // as the only valid one.
        hunt.findViewById(R.id.fab_found).performClick();
        Intent scan = nextScreen(hunt);
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(Collections.singletonList("JADE-LAMP"), scan.getStringArrayListExtra(QRCodeActivity.EXTRA_VALIDE_CODES));
        shadowOf(hunt).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QRCodeActivity.EXTRA_RESULT_CODE, "JADE-LAMP"));
        // The lamp adds 10 points, making 25.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Score: 25", "2 / 2 places found")));
        assertScenarioPlayed("sc-hunt-qr");

        assertEquals(25, DataProvider.getScore());
        assertEquals(25, DataProvider.getMaxScore());
        // With both places found, the end scenario starts and the hunt screen finishes.
        assertEquals("sc-hunt-end", nextScreen(hunt).getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
        assertTrue(hunt.isFinishing());
    }

    @Test
    public void compassGuidancePointsTheWayAndCostsThePlacesBonus() {
        showBench();
        hunt.findViewById(R.id.fab_guidance).performClick();
        assertEquals(View.VISIBLE, hunt.findViewById(R.id.guidance_confirmation).getVisibility());
        // Guidance is shown only after this confirmation.
        hunt.findViewById(R.id.fab_confirm).performClick();
        View guidance = hunt.findViewById(R.id.guidance);
        assertEquals(View.VISIBLE, guidance.getVisibility());

        // 40 m west of the bench: the arrow points east, less the way the device faces
        moveTo(45.50475, -73.55801);
        Location player = place(45.50475, -73.55801);
        Location bench = place(45.50475, -73.5575);
        face(0);
        // The arrow's rotation is the bearing minus the heading, within half a degree: about 90 at
        // heading 0 and about 30 at heading 60.
        assertEquals(player.bearingTo(bench), guidance.getRotation(), 0.5);
        face(60);
        assertEquals(player.bearingTo(bench) - 60, guidance.getRotation(), 0.5);

        // About 2 m from the bench (0.00002° of latitude); after guidance was used, the place
        // gives 10 of its 15 points.
        moveTo(45.50477, -73.5575);
        hunt.findViewById(R.id.fab_found).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts().toString(), texts().contains("Score: 10"));
        assertEquals("10 / 15", bigScore());
    }
}
