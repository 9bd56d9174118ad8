/*
 * Checks the differences validation screen of exp-park's workshop. It loads the experience into
 * DataProvider and shows the validation fragment with three given taps in the test host activity.
 * It then pumps the main looper until the module has a maximum score and asserts the score, the
 * message and the number of children in the differences container. The progression is reset first
 * because the module's score lives in DataProvider's shared static state and is read back after
 * the fragment runs.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DifferencesModulesTest {

    /**
     * Builds a tap as a Difference with only left and top set, in the same coordinates as the
     * module's differences, so 0.27, 0.42 lies beside the bird at 0.25, 0.4.
     */
    private static Difference tap(float left, float top) {
        Difference difference = new Difference();
        difference.left = left;
        difference.top = top;
        return difference;
    }

    @Test
    public void aTapInsideADifferenceCountsItOnceAndOneOutsideScoresNothing() throws InterruptedException {
        DataProvider.resetProgression();
        Experience experience = ExperienceGsonTest.readExperience("exp-park");
        DataProvider.setResources(experience.resources);
        DataProvider.setScenarios(experience.scenarios);
        DifferencesModule module = DataProvider.getModule("sc-workshop", "m-differences");
        ModuleHostActivity host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();

        // two taps on the bird (0.25, 0.4), one far from the hat (0.7, 0.6)
        ArrayList<Difference> taps = new ArrayList<>();
        taps.add(tap(0.27f, 0.42f));
        taps.add(tap(0.24f, 0.38f));
        taps.add(tap(0.9f, 0.1f));
        host.show(DifferencesModuleValidationFragment.newInstance("sc-workshop", "m-differences", taps));

        // the picture loads from the experience server
        for (int i = 0; i < 800 && module.maxScore == 0; i++) {
            // Sleeping gives the picture's download time on its own thread while idle() runs what
            // it posted to the main thread; 800 rounds of 25 ms is about 20 seconds, ended early
            // once maxScore is set.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Two taps land on the bird but it counts once, so one of two differences is found: 5 of
        // the maximum 10.
        assertEquals(5, module.score);
        assertEquals(10, module.maxScore);
        assertEquals("1 / 2 differences found", ((TextView) host.findViewById(R.id.message)).getText().toString());
        // the three taps and the hat not found
        assertEquals(4, ((android.view.ViewGroup) host.findViewById(R.id.differences_container)).getChildCount());
    }
}
