/*
 * Tests of ScenarioActivity on the exp-old-town scenarios, using ScenarioPlayer's helpers to store
 * the experience, launch a scenario, idle the clock and tap views. Each test stores the experience
 * first, then edits the stored modules, actions or tool button in DataProvider before playing. The
 * screen therefore plays the edited data. The results checked are the module shown, the title, the
 * scores, the activated points and the screen's result code.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.confirm;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.idle;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.play;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.shown;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.store;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.ModuleToolButton;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ScenarioActivity's own rules, on the scenarios of the sample experience exp-old-town. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioActivityTest {

    /** Picks a proposition of the mcq module shown, confirms, and goes on from its validation screen. */
    static void answerMcq(ScenarioActivity activity, String pick) {
        // 300 ms lets the module's views appear; the proposition is then found by its tag, which
        // equals the text passed in.
        idle(300);
        ((ViewGroup) activity.findViewById(R.id.propositions)).findViewWithTag(pick).performClick();
        confirm(activity);
        // Another 300 ms lets the validation screen show before continue is tapped.
        idle(300);
        tap(activity, R.id.fab_continue);
    }

    @Test
    public void playsModulesInOrderThenAddsTheScoresRunsOnEndAndReturnsTheResult() {
        store("exp-old-town");
        // Reversing the stored module list makes m-founded play first, which shows that the screen
        // follows the list order.
        Collections.reverse(DataProvider.getScenario("sc-fountain").modules);

        ScenarioActivity activity = play("sc-fountain", null);
        assertEquals("m-founded", shown(activity).moduleId);

        // the right answer: the first logic of onNext (a full module score) skips to the score conversation
        answerMcq(activity, "1642");
        assertEquals("m-fountain-score", shown(activity).moduleId);
        assertEquals("Well done!", activity.getSupportActionBar().getTitle().toString());

        shown(activity).requireView().performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The 5 points of the full module score are added both to track tr-square and to the
        // overall score.
        assertEquals(5, DataProvider.getTrack("tr-square").score);
        assertEquals(5, DataProvider.getScore());
        // The scenario's end activates the basilica point.
        assertTrue(DataProvider.getPoint("pt-basilica").active);
    }

    @Test
    public void actionsAfterAnEndThatRunsOnEndRunOnce() {
        store("exp-old-town");
        List<Action> actions = DataProvider.getModule("sc-fountain", "m-founded").onNext.get(0).getActions();
        // Pointing the second action at "end" ends the scenario there, with the added 5-point
        // bonus after it.
        actions.get(1).module = "end";
        Action bonus = new Action();
        bonus.type = "add_score";
        bonus.score = 5;
        actions.add(bonus);

        ScenarioActivity activity = play("sc-fountain", null);
        answerMcq(activity, "1642");
        assertTrue(activity.isFinishing());
        // the module's 5 points, then the bonus once
        assertEquals(10, DataProvider.getScore());
        assertTrue(DataProvider.getPoint("pt-basilica").active);
    }

    @Test
    public void continueUnlocksAfterTheSecurityTimeLimitAndTheToolButtonRunsItsAction() {
        store("exp-old-town");
        Module help = DataProvider.getModule("sc-help", "m-help");
        help.securityTimeLimit = 2;
        help.toolButton = new ModuleToolButton();
        help.toolButton.action = new Action();
        help.toolButton.action.type = "load_scenario";
        help.toolButton.action.scenario = "sc-finale";

        // Launch time is taken before play, so the 2 s limit is measured from about the launch.
        // Idling to 1.9 s after launch leaves continue disabled, and 200 ms more passes 2 s and
        // enables it.
        long launch = SystemClock.uptimeMillis();
        ScenarioActivity activity = play("sc-help", null);
        View fabContinue = activity.findViewById(R.id.fab_continue);
        idle(launch + 1900 - SystemClock.uptimeMillis());
        assertFalse(fabContinue.isEnabled());
        idle(200);
        assertTrue(fabContinue.isEnabled());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_tool).getVisibility());
        tap(activity, R.id.fab_tool);
        Intent scenario = nextScreen(activity);
        assertEquals(ScenarioActivity.class.getName(), scenario.getComponent().getClassName());
        assertEquals("sc-finale", scenario.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));

        // the scenario it started ends: with no actions left, this one's result is set
        shadowOf(activity).receiveResult(scenario, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anUnknownScenarioClosesTheScreen() {
        store("exp-old-town");
        // A scenario id with nothing stored under it finishes the screen at once.
        assertTrue(play("sc-unknown", null).isFinishing());
    }
}
