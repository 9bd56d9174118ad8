/*
 * Checks the app's Store objects against the experience server that TestJADEApplication starts on
 * the sample data. One test fetches the full list, a site's experiences, a bundle's experiences
 * and a single experience by id, comparing ids in the order served. The other test points the API
 * base URL at a port where nothing listens, then expects the list request to end in exactly one
 * error and no list.
 */
package net.melvirix.android.jade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;

import io.reactivex.subscribers.TestSubscriber;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperienceStoresTest {

    // stubs/experienceserver/data/prod
    private static final String[] ALL = {"exp-harbour", "exp-old-town", "exp-park"};
    private static final String SITE = "site-old-montreal";
    /**
     * Both lists are subsets of ALL, compared in the order the server returns them.
     */
    private static final String[] SITE_EXPERIENCES = {"exp-old-town", "exp-park"};
    private static final String BUNDLE = "bundle-family";
    private static final String[] BUNDLE_EXPERIENCES = {"exp-harbour", "exp-park"};

    /**
     * Reduces experiences to their ids, so a failed assertion shows which ids came back and in
     * what order.
     */
    private static List<String> ids(List<Experience> experiences) {
        List<String> ids = new ArrayList<>();
        for (Experience experience : experiences) {
            ids.add(experience._id);
        }
        return ids;
    }

    @Test
    public void storesReturnWhatTheServerServes() {
        JADEApplication app = (JADEApplication) RuntimeEnvironment.getApplication();

        BarCode environment = new BarCode("Environment", "prod");
        assertEquals(Arrays.asList(ALL), ids(app.getExperiencesStore().get(environment).blockingGet()));
        assertEquals(Arrays.asList(SITE_EXPERIENCES), ids(app.getSiteExperiencesStore().get(new BarCode("Site", SITE)).blockingGet()));
        assertEquals(Arrays.asList(BUNDLE_EXPERIENCES), ids(app.getBundleExperiencesStore().get(new BarCode("Bundle", BUNDLE)).blockingGet()));

        // The first experience of ALL is fetched on its own and must come with at least one track.
        Experience experience = app.getExperienceStore().get(new BarCode("Experience", ALL[0])).blockingGet();
        assertEquals(ALL[0], experience._id);
        assertTrue(experience.tracks.size() > 0);
    }

    @Test
    public void unreachableServerEndsInError() throws Exception {
        JADEApplication app = (JADEApplication) RuntimeEnvironment.getApplication();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed straight away, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The bad URL is written to the shared preferences before the store is asked for anything.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PrefUtils.PREF_API_BASE_URL, "http://localhost:" + port + "/api/").apply();

        // As ExperiencesActivity.loadExperiences asks for them
        Store<List<Experience>, BarCode> store = app.getExperiencesStore();
        BarCode code = new BarCode("Environment", "prod");
        // concatWith subscribes to fetch only after get completes, so once get fails the fetch
        // never runs and the subscriber sees a single error; distinct drops a list equal to one
        // already emitted.
        TestSubscriber<List<Experience>> subscriber = store.get(code).concatWith(store.fetch(code)).distinct().test();
        subscriber.awaitTerminalEvent();
        subscriber.assertNoValues();
        assertEquals(1, subscriber.errorCount());
    }
}
