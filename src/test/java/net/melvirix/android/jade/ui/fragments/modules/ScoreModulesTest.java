/*
 * Robolectric tests that show the two score modules' fragments and compare the title each gives
 * for a score placed on ModuleHostActivity. titleFor sets the static score pair (score, maximum)
 * and then returns the string host.show gives back. Each call shows a new fragment, while the
 * module registered under "m1" stays the same object across calls.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.function.Supplier;

import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreModulesTest {

    private ModuleHostActivity host;

    @Before
    public void setUp() {
        DataProvider.resetProgression();
        host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    private String titleFor(int score, int max, ModuleFragment<?> fragment) {
        // score is a static field on the host class, so it must be set before show reads it.
        ModuleHostActivity.score = new Pair<>(score, max);
        return host.show(fragment);
    }

    /** The title for a scenario score of 75 % and more, 33 % and more, and less */
    private void assertTitlesByRange(Supplier<ModuleFragment<?>> fragment) {
        // 3 of 4 is 75 %, the lowest score for the top title; 1 of 3, about 33.3 %, gives the
        // middle one. A zero maximum is expected to give the lowest title.
        assertEquals("Well done!", titleFor(3, 4, fragment.get()));
        assertEquals("Not bad!", titleFor(1, 3, fragment.get()));
        assertEquals("Better luck next time!", titleFor(0, 0, fragment.get()));
    }

    @Test
    public void scoreConversationTitlesTheScenarioScoreRange() {
        ScoreConversationModule module = new ScoreConversationModule();
        module._id = "m1";
        ModuleHostActivity.addToScenario(module);

        assertTitlesByRange(() -> ScoreConversationModuleFragment.newInstance("s1", "m1"));
    }

    @Test
    public void scoreDiaporamaTitlesTheScenarioOrExperienceScore() {
        ScoreDiaporamaModule module = new ScoreDiaporamaModule();
        module._id = "m1";
        ModuleHostActivity.addToScenario(module);

        assertTitlesByRange(() -> ScoreDiaporamaModuleFragment.newInstance("s1", "m1"));

        // the experience's score, with what earlier sessions scored
        module.scoreType = ScoreDiaporamaModule.SCORE_TYPE_EXPERIENCE;
        DataProvider.setScore(25);
        ModuleHostActivity.totalScore = new Pair<>(5, 40);
        // Worked number: 25 from DataProvider.setScore plus 5, the first value of totalScore,
        // gives 30. Neither the 40 nor the scenario's 0 of 0 shows in the title.
        assertEquals("Score: 30", titleFor(0, 0, ScoreDiaporamaModuleFragment.newInstance("s1", "m1")));
    }
}
