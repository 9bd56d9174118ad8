/*
 * Robolectric tests that show each question module's fragment in ModuleHostActivity and check what
 * it leaves behind: the module's score, the images' ticks, or the scenario of DataProvider's first
 * pending action. Each test builds a module model and registers it under the id "m1", which is
 * also the module id given to every newInstance call. It then shows the fragment, advances the
 * main looper, answers through the views, and ends either by confirming or by waiting past the
 * time limit. Each test gets a freshly built host.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.modules.Choice;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.MCQImage;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.QuizzModule;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionModulesTest {

    private ModuleHostActivity host;

    @Before
    public void setUp() {
        // DataProvider is used through static calls, so resetting it before the host is built
        // keeps what earlier tests recorded out of these assertions.
        DataProvider.resetProgression();
        host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    /**
     * The main looper is paused under Robolectric, so posted and delayed tasks run only when the
     * test advances it, as here by the given span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * timeLimit is in seconds, since finish sleeps timeLimit * 1000 ms. The 300 ms idle lets the
     * fragment be attached and laid out before the test looks up its views.
     */
    private <M extends Module> M show(M module, int timeLimit, ModuleFragment<?> fragment) {
        module._id = "m1";
        module.timeLimit = timeLimit;
        ModuleHostActivity.addToScenario(module);
        host.show(fragment);
        idle(300);
        return module;
    }

    /** Confirms the answer, or with a time limit (one second) lets the time run out on the clock the modules read */
    private void finish(int timeLimit) throws InterruptedException {
        // A real sleep rather than a looper idle. For a one-second limit it sleeps 1100 ms, 100 ms
        // past the limit, and the idle that follows then runs whatever the expiry posted.
        if (timeLimit > 0) {
            Thread.sleep(timeLimit * 1000 + 100);
        } else {
            // Continue is clicked first, then the confirm button looked up inside the confirmation
            // view.
            host.findViewById(R.id.fab_continue).performClick();
            host.findViewById(R.id.module_confirmation).findViewById(R.id.fab_confirm).performClick();
        }
        idle(300);
    }

    private void tap(int position) {
        RecyclerView list = host.findViewById(android.R.id.list);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // fails on such a position.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(20);
    }

    private static void assertScore(int score, int maxScore, Module module) {
        // Both numbers are compared as one string, so a failure shows score and maximum together.
        assertEquals(score + " / " + maxScore, module.score + " / " + module.maxScore);
    }

    /**
     * Four propositions, two of them right, at 10 points each, which gives the maximum of 20 in
     * the assertions. The proposition views are found by a tag equal to their text.
     */
    private MCQModule answerMcq(int timeLimit, String... picks) throws InterruptedException {
        MCQModule module = new MCQModule();
        module.propositions = new ArrayList<>(Arrays.asList("A", "B", "C", "D"));
        module.answers = new ArrayList<>(Arrays.asList("A", "B"));
        module.points = 10;
        show(module, timeLimit, MCQModuleFragment.newInstance("s1", "m1"));
        ViewGroup propositions = host.findViewById(R.id.propositions);
        for (String pick : picks) {
            propositions.findViewWithTag(pick).performClick();
        }
        finish(timeLimit);
        return module;
    }

    @Test
    public void mcqScoresRightPartlyRightWrongAndTimeOut() throws Exception {
        assertScore(20, 20, answerMcq(0, "A", "B"));
        assertScore(10, 20, answerMcq(0, "A"));
        assertScore(0, 20, answerMcq(0, "A", "C"));   // a wrong pick takes a right one's points back
        assertScore(0, 20, answerMcq(0, "C", "D"));   // and the score stays at zero or more
        assertScore(10, 20, answerMcq(1, "B"));       // time out: the picks so far count
    }

    /**
     * points is left unset here, yet the assertions expect a maximum of 10. The one accepted
     * answer carries accents and a capital.
     */
    private QuizzModule answerQuizz(int timeLimit, String answer) throws InterruptedException {
        QuizzModule module = new QuizzModule();
        module.answers = new ArrayList<>(Arrays.asList("Éléphant"));
        show(module, timeLimit, QuizzModuleFragment.newInstance("s1", "m1"));
        ((EditText) host.findViewById(R.id.et_input)).setText(answer);
        finish(timeLimit);
        return module;
    }

    @Test
    public void quizzScoresRightWrongAndTimeOut() throws Exception {
        assertScore(10, 10, answerQuizz(0, "elephant"));   // case and accents aside
        assertScore(0, 10, answerQuizz(0, "giraffe"));
        assertScore(10, 10, answerQuizz(1, "ELEPHANT"));   // time out: the answer typed so far counts
    }

    /**
     * Three images, i1 to i3, shown as list positions 0 to 2. The given ids are the right answers.
     */
    private ImageMCQModule imageMcq(String... answers) {
        ImageMCQModule module = new ImageMCQModule();
        for (String id : new String[] {"i1", "i2", "i3"}) {
            MCQImage image = new MCQImage();
            image._id = id;
            module.images.add(image);
        }
        module.answers = new ArrayList<>(Arrays.asList(answers));
        return show(module, 0, ImageMCQModuleFragment.newInstance("s1", "m1"));
    }

    /**
     * Only the first ticked.length images are checked, and each failure is labelled with the
     * image's id.
     */
    private static void assertTicked(ImageMCQModule module, boolean... ticked) {
        for (int i = 0; i < ticked.length; i++) {
            assertEquals(module.images.get(i)._id, ticked[i], module.images.get(i).ticked);
        }
    }

    @Test
    public void imageMcqTicksOneImageForOneAnswerAndSeveralForSeveral() throws Exception {
        // With one answer, a tap moves the single tick to the new image, and tapping the ticked
        // image clears it.
        ImageMCQModule module = imageMcq("i1");
        tap(0);
        tap(1);
        assertTicked(module, false, true, false);
        tap(1);
        assertTicked(module, false, false, false);

        module = imageMcq("i1", "i2");
        tap(0);
        tap(2);
        // With two answers, ticks add up. Here i1 is right and i3 is wrong, which is expected to
        // leave 0 of 10.
        assertTicked(module, true, false, true);
        finish(0);
        assertScore(0, 10, module);
    }

    /**
     * A choice whose only action loads the given scenario; its label is its id.
     */
    private static Choice choice(String id, String scenario) {
        Action action = new Action();
        action.type = Action.ACTION_LOAD_SCENARIO;
        action.scenario = scenario;
        Choice choice = new Choice();
        choice._id = id;
        choice.label = id;
        choice.actions = new ArrayList<>(Arrays.asList(action));
        return choice;
    }

    private void showChoice(int timeLimit) {
        // c1 leads to s2 and is the default; c2 leads to s3.
        ChoiceModule module = new ChoiceModule();
        module.choices = new ArrayList<>(Arrays.asList(choice("c1", "s2"), choice("c2", "s3")));
        module.defaultChoice = "c1";
        show(module, timeLimit, ChoiceModuleFragment.newInstance("s1", "m1"));
    }

    @Test
    public void choiceRunsTheChosenChoicesActions() throws Exception {
        showChoice(0);
        // Continue with nothing picked shows the message card instead of going on.
        host.findViewById(R.id.fab_continue).performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.message_card).getVisibility());
        assertEquals("Choose an answer first.", ((TextView) host.findViewById(R.id.message)).getText().toString());

        // Position 1 is c2, hence s3.
        tap(1);
        finish(0);
        assertEquals("s3", DataProvider.getPendingActions().getFirst().scenario);
    }

    @Test
    public void choiceTimerRunsTheDefaultChoiceAtTheLimit() throws Exception {
        // No pick is made, so when the one second runs out the default c1 runs and loads s2.
        showChoice(1);
        finish(1);
        assertEquals("s2", DataProvider.getPendingActions().getFirst().scenario);
    }
}
