/*
 * Checks that FitnessService starts a named session, broadcasts it and stores it in DataProvider,
 * then on stop keeps the same session with an end time. startSession and stopSession only start
 * the service; runService then creates it with Robolectric and waits while its work sends
 * broadcasts. A local broadcast receiver collects every session sent, so the list grows across
 * both runs.
 */
package net.melvirix.android.jade.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FitnessServiceTest {

    /** Runs the service the app started on its worker thread, as the system does, until the broadcasts come. */
    private static void runService(Application app, List<Session> broadcasts, int count) throws InterruptedException {
        Intent intent;
        do { // Firebase starts services of its own
            intent = shadowOf(app).getNextStartedService();
        } while (!FitnessService.class.getName().equals(intent.getComponent().getClassName()));
        ServiceController<FitnessService> service = Robolectric.buildService(FitnessService.class, intent).create();
        // Flags 0 and start id 1 hand the queued intent to the service as the system would.
        service.startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s; idling the main looper delivers the broadcasts posted
        // to it.
        while (broadcasts.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // count is the total over the whole test, not the number for this run.
        assertEquals(count, broadcasts.size());
        service.destroy();
    }

    @Test
    public void startedAndStoppedSessionIsBroadcastAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears any session left by an earlier test, so the one read back is this test's.
        DataProvider.setFitnessSession(null);
        List<Session> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getParcelableExtra(FitnessService.EXTRA_SESSION));
            }
        }, FitnessService.getSessionNotificationIntent());

        FitnessService.startSession(app, "Park run");
        runService(app, broadcasts, 1);
        Session started = DataProvider.getFitnessSession();
        assertEquals("Park run", started.getName());
        assertEquals(started.getIdentifier(), broadcasts.get(0).getIdentifier());
        // An end time of 0 shows the session has not ended.
        assertEquals(0, started.getEndTime(TimeUnit.MILLISECONDS));

        FitnessService.stopSession(app);
        // Stopping brings the total from 1 to 3, so two more broadcasts arrive; the third carries
        // the end time checked below.
        runService(app, broadcasts, 3);
        Session stopped = DataProvider.getFitnessSession();
        assertEquals(started.getIdentifier(), stopped.getIdentifier());
        assertTrue(stopped.getEndTime(TimeUnit.MILLISECONDS) >= started.getStartTime(TimeUnit.MILLISECONDS));
        assertEquals(stopped.getEndTime(TimeUnit.MILLISECONDS), broadcasts.get(2).getEndTime(TimeUnit.MILLISECONDS));
    }
}
