/*
 * Drives a fitness track from its start, through the recording of its Fit session, to its stop.
 * The track screen sends work to FitnessService as started-service intents. runService replays
 * those intents on a freshly created service and waits on the main looper until a condition holds.
 * It is called once after each step that should reach the service: opening the screen, asking for
 * figures and pressing stop. record inserts single sensor points, which the screen then shows as
 * distance, calories and speed.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.FitnessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FitnessTrackActivityTest {

    /** Runs the FitnessService with what the app asked of it since, on its worker thread as the system does, until done. */
    private static void runService(Application app, BooleanSupplier done) throws InterruptedException {
        // A new service is created on each call and destroyed at its end, so it sees only the
        // intents queued since the previous call.
        ServiceController<FitnessService> service = Robolectric.buildService(FitnessService.class).create();
        // getNextStartedService consumes each intent it returns, so an intent handled here is
        // never replayed by a later call.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (FitnessService.class.getName().equals(intent.getComponent().getClassName())) { // not Firebase's own
                // Every dispatched intent gets no flags and the same start id, 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        waitFor(done);
        service.destroy();
    }

    /** What the device's sensors recorded since the session started: one point, one value. */
    private static void record(DataType dataType, Field field, float value) {
        DataSet dataSet = new DataSet(dataType);
        DataPoint point = new DataPoint(dataType, System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        point.getValue(field).setFloat(value);
        dataSet.add(point);
        Fitness.HistoryApi.insertData(dataSet);
    }

    @Test
    public void recordsTheTracksFitSessionShowsItsFiguresAndStopsItIntoTheSummary() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = startTrack("exp-park", "tr-fitness");
        assertEquals(FitnessTrackActivity.class.getName(), intent.getComponent().getClassName());
        // Cleared so that the wait below ends on the session the service creates, not on one left
        // by an earlier test.
        DataProvider.setFitnessSession(null);
        FitnessTrackActivity activity = Robolectric.buildActivity(FitnessTrackActivity.class, intent).setup().get();

        runService(app, () -> DataProvider.getFitnessSession() != null);
        Session session = DataProvider.getFitnessSession();
        assertEquals("Garden run", session.getName());
        // A zero end time marks the session as still running; the stop at the end of the test must
        // make it positive.
        assertEquals(0, session.getEndTime(TimeUnit.MILLISECONDS));

        // The short pauses keep the points' wall-clock timestamps strictly later than the session
        // read above and apart from the steps that follow.
        Thread.sleep(5);
        record(DataType.TYPE_DISTANCE_DELTA, Field.FIELD_DISTANCE, 1250);
        record(DataType.TYPE_CALORIES_EXPENDED, Field.FIELD_CALORIES, 95);
        record(DataType.TYPE_SPEED, Field.FIELD_SPEED, 2.5f);
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the screen asks for new figures
        // The screen's request reaches the service only through this call. 1250 m shows as 1.25
        // km, and the single 2.5 m/s speed point shows as 9.0 km/h, both as the current speed and
        // as the average.
        runService(app, () -> Start.texts(activity.getWindow().getDecorView()).contains("1.25 km"));
        List<String> texts = Start.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Garden run") && texts.contains("95 cal") && texts.contains("9.0 km/h")
                && texts.contains("9.0 km/h on average"));

        activity.findViewById(R.id.btn_stop).performClick();
        // Stop opens the session summary screen and finishes the track screen.
        assertEquals(FitnessSessionActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        runService(app, () -> DataProvider.getFitnessSession().getEndTime(TimeUnit.MILLISECONDS) > 0);
        // The identifier is unchanged, so stopping ends the recorded session instead of starting
        // another.
        assertEquals(session.getIdentifier(), DataProvider.getFitnessSession().getIdentifier());
        assertTrue(DataProvider.getFitnessSession().getEndTime(TimeUnit.MILLISECONDS) > 0);
    }
}
