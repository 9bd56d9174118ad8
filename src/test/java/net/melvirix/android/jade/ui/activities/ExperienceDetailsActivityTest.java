/*
 * Exercises the experience details screen and supplies helpers that the other test classes reuse.
 * showDetails builds the screen and waits for its title, texts collects the strings on screen, and
 * acceptTerms completes the terms screen and returns its result. The tests cover the info, map and
 * text cards with the low-memory warning, pinning and unpinning a download by running the started
 * DownloadService by hand, and the start flow from terms to session, first scenario and track. The
 * terms and scenario screens are built separately, so their results reach the details screen
 * through receiveResult.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.service.download.DownloadService;
import net.melvirix.android.jade.ui.fragments.experience.MapCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExperienceDetailsActivityTest {

    /** The experience's details screen as the list opens it, once the server's experience is shown. */
    static ExperienceDetailsActivity showDetails(String experienceId) throws InterruptedException {
        // The same launch intent that the list uses, built from the experience id alone.
        Intent intent = ExperienceDetailsActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), experienceId);
        ExperienceDetailsActivity activity = Robolectric.buildActivity(ExperienceDetailsActivity.class, intent).setup().get();
        // The title stays null until the experience has loaded, so waitFor runs the looper until
        // it is set.
        waitFor(() -> activity.getSupportActionBar().getTitle() != null);
        return activity;
    }

    static List<String> texts(Activity activity) {
        return Start.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void detailsShowInfoMapAndTextCardsAndTheLowMemoryWarning() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Flags the device as low on RAM, which is what makes the screen show
        // low_end_device_warning.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        ExperienceDetailsActivity activity = showDetails("exp-old-town");

        List<String> texts = texts(activity);
        assertEquals("Old Town Walk", activity.getSupportActionBar().getTitle().toString());
        // The full list of texts is the failure message, so a mismatch shows what was on screen.
        assertTrue(texts.toString(), texts.contains("EN_CA") && texts.contains("45 min"));
        assertTrue(texts.contains("A short walk around Place d'Armes with a riddle at each corner."));
        assertTrue(texts.contains(app.getString(R.string.low_end_device_warning)));

        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        assertFalse(map.isHidden());
        AtomicReference<GeoJsonSource> markers = new AtomicReference<>();
        ((MapView) map.getView().findViewById(R.id.map)).getMapAsync(m -> markers.set(m.getStyle().getSourceAs(MapCardFragment.MARKER_SOURCE)));
        waitFor(() -> markers.get() != null);
        // With no filter, querySourceFeatures returns every marker; the experience has exactly
        // one.
        assertEquals(1, markers.get().querySourceFeatures(null).size());
    }

    /** Runs the download service that the screen started last, as the system would. */
    private static void runDownloadService(Context app) {
        // Keeps the last matching intent, so when the screen started several downloads, the latest
        // one runs.
        Intent intent = null;
        for (Intent started : shadowOf((Application) app).getAllStartedServices()) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                intent = started;
            }
        }
        // Cleared so that a later call cannot pick up this intent again.
        shadowOf((Application) app).clearStartedServices();
        // Creates the service, then delivers the intent with flags 0 and start id 1, as on a first
        // start.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pinAndUnpinForDownloadWithItsProgress() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        DownloadProgress stored = new DownloadProgress();
        stored._id = "exp-old-town";
        // One file of four gives the 25 percent that the progress bar must show.
        stored.totalFiles = 4;
        stored.downloadedFiles = 1;
        LinkedHashMap<String, DownloadProgress> downloads = new LinkedHashMap<>();
        downloads.put(stored._id, stored);
        DataProvider.setDownloads(downloads);
        ExperienceDetailsActivity activity = showDetails("exp-old-town");
        ProgressBar progress = activity.findViewById(android.R.id.progress);
        View overlay = activity.findViewById(R.id.card_overlay);
        assertTrue(progress.isShown());
        assertEquals(25, progress.getProgress());
        assertFalse(overlay.isShown());

        // Drops services started earlier, so runDownloadService finds only the one this click
        // starts.
        shadowOf((Application) app).clearStartedServices();
        // The first click on a partly downloaded walk unpins it: once the service runs, the
        // overlay shows, the progress hides and the stored entry is removed.
        activity.findViewById(R.id.fab_download).performClick();
        runDownloadService(app);
        waitFor(overlay::isShown);
        assertTrue(overlay.isShown());
        assertFalse(progress.isShown());
        assertFalse(DataProvider.getDownloads().containsKey("exp-old-town"));

        // The second click pins it again; the download runs until its state is DOWNLOADED and the
        // overlay is hidden.
        activity.findViewById(R.id.fab_download).performClick();
        runDownloadService(app);
        waitFor(() -> !overlay.isShown() && DataProvider.getDownloads().get("exp-old-town").state == DownloadProgress.State.DOWNLOADED);
        assertEquals(DownloadProgress.State.DOWNLOADED, DataProvider.getDownloads().get("exp-old-town").state);
        assertFalse(overlay.isShown());
        assertFalse(progress.isShown());
    }

    /** Accepts the terms on the terms screen that the activity opened and hands its result back. */
    static void acceptTerms(Activity activity) {
        Intent request = nextScreen(activity);
        ExperienceTOSActivity tos = Robolectric.buildActivity(ExperienceTOSActivity.class, request).setup().get();
        ViewGroup checkboxes = tos.findViewById(R.id.checkboxes_container);
        ((CheckBox) checkboxes.getChildAt(0)).setChecked(true);
        tos.findViewById(R.id.fab_continue).performClick();
        // Delivers the terms screen's result code and data to the caller, as if the terms screen
        // had just finished.
        shadowOf(activity).receiveResult(request, shadowOf(tos).getResultCode(), shadowOf(tos).getResultIntent());
    }

    @Test
    public void startAsksForTheRequiredTermsThenStartsASessionAndOpensTheFirstScenarioThenTheTrack() throws InterruptedException {
        // A score of 50 left over from before, so the 0 expected later shows that starting resets
        // it.
        DataProvider.resetProgression();
        DataProvider.setScore(50);
        ExperienceDetailsActivity details = showDetails("exp-old-town");
        details.findViewById(R.id.fab_continue).performClick();

        Intent request = nextScreen(details);
        ExperienceTOSActivity tos = Robolectric.buildActivity(ExperienceTOSActivity.class, request).setup().get();
        ViewGroup checkboxes = tos.findViewById(R.id.checkboxes_container);
        View accept = tos.findViewById(R.id.fab_continue);
        assertTrue(texts(tos).containsAll(Arrays.asList("I accept the terms of this walk", "Send me news about other walks")));
        ((CheckBox) checkboxes.getChildAt(1)).setChecked(true);
        assertFalse(accept.isEnabled());
        ((CheckBox) checkboxes.getChildAt(0)).setChecked(true);
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertTrue(tos.isFinishing());
        shadowOf(details).receiveResult(request, shadowOf(tos).getResultCode(), shadowOf(tos).getResultIntent());

        Session session = SessionProvider.getInstance();
        assertEquals("exp-old-town", session.experienceId);
        // The accepted terms are stored in checkbox order, optional ones included.
        assertEquals(Arrays.asList("tos", "newsletter"), session.tos);
        assertEquals(0, DataProvider.getScore());
        assertEquals("exp-old-town", DataProvider.getCurrentExperience()._id);
        Intent scenario = nextScreen(details);
        assertEquals(ScenarioActivity.class.getName(), scenario.getComponent().getClassName());
        assertEquals("sc-welcome", scenario.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));

        // Returning OK from the welcome scenario makes the details screen open the track screen on
        // tr-square.
        shadowOf(details).receiveResult(scenario, Activity.RESULT_OK, null);
        assertEquals(NormalTrackActivity.class.getName(), nextScreen(details).getComponent().getClassName());
        assertEquals("tr-square", DataProvider.getCurrentTrack());
    }
}
