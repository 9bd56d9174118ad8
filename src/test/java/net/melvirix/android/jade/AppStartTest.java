/*
 * Runs the app's start twice in one test JVM through Start.follow and compares the screens each
 * run passes through. On the first run the app goes back to MainActivity after each gate screen.
 * On the second run the gates answered before stay passed, so only the splash and main screens
 * come before the experience list.
 */
package net.melvirix.android.jade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static List<String> launch(List<String> texts) throws InterruptedException {
        List<String> screens = new ArrayList<>();
        // Start prints every screen it visits; a stream that writes nowhere keeps this test's
        // output quiet.
        List<Activity> activities = Start.follow(new PrintStream(OutputStream.nullOutputStream()));
        for (Activity activity : activities) {
            screens.add(activity.getClass().getSimpleName());
        }
        // Only the last screen's texts are kept; follow adds the launcher's activity first, so the
        // list is not empty while the app has a launch intent.
        texts.addAll(Start.texts(activities.get(activities.size() - 1).getWindow().getDecorView()));
        return screens;
    }

    @Test
    public void firstLaunchPassesTheGatesAndListsTheExperiencesThenTheListComesStraightAway() throws InterruptedException {
        List<String> texts = new ArrayList<>();
        assertEquals(Arrays.asList("SplashscreenActivity", "MainActivity", "ApplicationTOSActivity", "MainActivity",
                "PermissionsActivity", "MainActivity", "DownloadWarningActivity", "MainActivity", "ExperiencesActivity"),
                launch(texts));
        // the server's experiences in the device's language (the locale filter is on by default)
        assertTrue(texts.toString(), texts.contains("Old Town Walk") && texts.contains("Garden Games"));

        // Cleared so that the second run's check sees only the texts shown on that run.
        texts.clear();
        assertEquals(Arrays.asList("SplashscreenActivity", "MainActivity", "ExperiencesActivity"), launch(texts));
        assertTrue(texts.toString(), texts.contains("Old Town Walk"));
    }
}
