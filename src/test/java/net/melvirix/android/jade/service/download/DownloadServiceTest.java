/*
 * Checks DownloadService's handling of a pinned experience: all files downloaded on success, and a
 * FAILED end when one resource file is absent from the served data folder. pinAndWait pins the
 * experience, runs the started service under Robolectric and polls DataProvider's download map
 * until this experience's progress leaves PENDING. Each test clears that map first, so progress
 * left by an earlier run cannot end the wait at once.
 */
package net.melvirix.android.jade.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nytimes.android.external.store3.base.impl.BarCode;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.TestJADEApplication;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * The experience whose files both tests download.
     */
    private static final String EXPERIENCE = "exp-old-town";
    /** One of its files: the pictures, silence.wav, placeholder.zip, ar-targets.xml */
    private static final String MISSING_FILE = "ar-targets.xml";

    /** Pins the experience as its details screen does, runs the service it starts and waits for the end. */
    private static DownloadProgress pinAndWait(Application app) throws InterruptedException {
        DownloadService.pinExperience(app, EXPERIENCE);
        Intent intent;
        do { // Firebase starts services of its own
            intent = shadowOf(app).getNextStartedService();
        } while (!DownloadService.class.getName().equals(intent.getComponent().getClassName()));
        // Flags 0 and start id 1 deliver the pin intent to the service.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs any work the service posted there before progress is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            DownloadProgress progress = DataProvider.getDownloads().get(EXPERIENCE);
            // With no entry yet, or a PENDING one, the wait goes on; any other state ends it,
            // whether success or failure.
            if (progress != null && !DownloadProgress.State.PENDING.equals(progress.state)) {
                return progress;
            }
            Thread.sleep(20);
        }
        // After 20 s without an end the test fails.
        throw new AssertionError("download did not end");
    }

    @Test
    public void pinnedExperienceDownloadsAllItsFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataProvider.setDownloads(new LinkedHashMap<>());
        DownloadProgress progress = pinAndWait(app);

        // The experience is read from the app's store so that its resources can be checked file by
        // file.
        Experience experience = ((JADEApplication) app).getExperienceStore().get(new BarCode("Experience", EXPERIENCE)).blockingGet();
        assertEquals(DownloadProgress.State.DOWNLOADED, progress.state);
        // A nonzero total keeps a download of 0 out of 0 from passing.
        assertTrue(progress.totalFiles > 0);
        assertEquals(progress.totalFiles, progress.downloadedFiles);
        for (Resource resource : experience.resources.values()) {
            // Every resource must have a file on disk afterwards.
            assertTrue(ResourceLoader.getBestAvailableResourceFile(app, resource).exists());
        }
    }

    @Test
    public void missingFileEndsFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataProvider.setDownloads(new LinkedHashMap<>());
        File file = new File(TestJADEApplication.dataFolder(), "resources/" + MISSING_FILE);
        // The content is kept so the file can be written back.
        byte[] content = Files.readAllBytes(file.toPath());
        assertTrue(file.delete());
        try {
            DownloadProgress progress = pinAndWait(app);
            assertEquals(DownloadProgress.State.FAILED, progress.state);
            // Exactly one file, the deleted one, is not downloaded: with five files, four would
            // be.
            assertEquals(progress.totalFiles - 1, progress.downloadedFiles);
        } finally {
            // Restoring in finally keeps the data folder whole for other tests, even when an
            // assertion fails.
            Files.write(file.toPath(), content);
        }
    }
}
