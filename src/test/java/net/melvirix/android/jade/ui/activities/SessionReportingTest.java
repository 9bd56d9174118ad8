/*
 * Checks that a session record and its event records reach the Firestore collections prod_sessions
 * and prod_events, and that nothing reaches them when the session reporting preference is off.
 * Each test opens a track through the NormalTrackActivityTest helpers, moves the location, then
 * reads Firestore with get().getResult() and expects the data to be there already. The close
 * method shuts whatever open opened after each test.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.moveTo;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.open;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.util.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionReportingTest {

    /**
     * Runs after every test, so an opened track activity does not leak into the next one.
     */
    @After
    public void close() {
        NormalTrackActivityTest.closeOpened();
    }

    /** The types of the events of the session in the Firestore stand-in, in no order. */
    private static List<String> events(String sessionId) {
        // The collection holds events from every session written so far, so only those carrying
        // this session id are kept. A type that occurs twice appears twice.
        List<String> types = new ArrayList<>();
        for (DocumentSnapshot event : FirebaseFirestore.getInstance().collection("prod_events").get().getResult().getDocuments()) {
            if (sessionId.equals(event.getData().get("sessionId"))) {
                types.add((String) event.getData().get("type"));
            }
        }
        return types;
    }

    private static boolean sessionSent(String sessionId) {
        // The session document is keyed by the session id, so checking whether it exists is
        // enough.
        return FirebaseFirestore.getInstance().collection("prod_sessions").document(sessionId).get().getResult().exists();
    }

    @Test
    public void theSessionAndItsEventsReachFirestore() throws InterruptedException {
        open(startTrack("exp-old-town", null));
        // A location update in the track produces the location_updated event checked below.
        moveTo(45.50440, -73.5570);

        String sessionId = SessionProvider.getInstance().id;
        Map<String, Object> session = FirebaseFirestore.getInstance().collection("prod_sessions").document(sessionId).get().getResult().getData();
        assertEquals("exp-old-town", session.get("experienceId"));
        assertEquals("tr-square", session.get("trackId"));
        assertEquals(Arrays.asList("tos"), session.get("tos"));
        List<String> events = events(sessionId);
        // containsAll ignores order and any extra types. The message lists every type found, so a
        // failure shows what was sent.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("track_loaded", "battery_level", "location_updated")));
    }

    @Test
    public void nothingIsSentWhenReportingIsOff() throws InterruptedException {
        // commit writes the preference synchronously, so it is already off when the track below
        // starts its session.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PrefUtils.PREF_SESSION_REPORTING, false).commit();
        // The collection may already hold events from other sessions. The test compares the total
        // count before and after instead of filtering by session.
        int before = FirebaseFirestore.getInstance().collection("prod_events").get().getResult().getDocuments().size();
        open(startTrack("exp-old-town", null));
        moveTo(45.50440, -73.5570);
        // Even ending the session sends no session document.
        SessionProvider.endSession();

        assertFalse(sessionSent(SessionProvider.getInstance().id));
        assertEquals(before, FirebaseFirestore.getInstance().collection("prod_events").get().getResult().getDocuments().size());
    }
}
