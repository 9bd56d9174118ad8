/*
 * Checks that starting a session writes its document to the Firestore collection prod_sessions,
 * and that a later score change made through DataProvider writes a score_updated event, tagged
 * with the session's id, to prod_events. The progression is reset first, so the recorded score is
 * exactly the 10 added.
 */
package net.melvirix.android.jade.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionProviderTest {

    @Test
    public void sessionDocumentIsCreatedAndScoreEventRecorded() {
        Context context = RuntimeEnvironment.getApplication();
        DataProvider.resetProgression();
        SessionProvider.initSession(context, ExperienceGsonTest.readExperience("exp-old-town"), new ArrayList<>(Arrays.asList("tos1")));
        Session session = SessionProvider.getInstance();
        SessionProvider.reportSession();

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // getResult is read straight away, so the test relies on the write and this get having
        // completed by then.
        Map<String, Object> document = firestore.collection("prod_sessions").document(session.id).get().getResult().getData();
        assertEquals("exp-old-town", document.get("experienceId"));
        // siteId is not passed to initSession; it comes from the experience data.
        assertEquals("site-old-montreal", document.get("siteId"));
        assertEquals(Arrays.asList("tos1"), document.get("tos"));
        assertEquals(context.getPackageName(), document.get("applicationPackage"));

        DataProvider.addToScore(10, 10);

        boolean recorded = false;
        // Events of other sessions and types can share the collection; only those matching both
        // this session and score_updated are checked.
        for (DocumentSnapshot event : firestore.collection("prod_events").get().getResult().getDocuments()) {
            Map<String, Object> data = event.getData();
            if (session.id.equals(data.get("sessionId")) && "score_updated".equals(data.get("type"))) {
                // The boxed 10 equals the stored value only if it reads back as an Integer, not a
                // Long.
                assertEquals(10, ((Map<?, ?>) data.get("values")).get("score"));
                recorded = true;
            }
        }
        assertTrue(recorded);
    }
}
