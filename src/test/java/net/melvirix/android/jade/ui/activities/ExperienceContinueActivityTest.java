/*
 * Checks the screen shown when a walk already under way is opened again. The helper starts the
 * old-town walk at its tr-qr track with 30 points, reopens it from its details screen and builds
 * the continue screen from the intent that click launched. Continuing must keep the session, track
 * and score. Restarting goes through a confirmation and the terms, then begins a new session at
 * score zero on the welcome scenario.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.ExperienceDetailsActivityTest.acceptTerms;
import static net.melvirix.android.jade.ui.activities.ExperienceDetailsActivityTest.showDetails;
import static net.melvirix.android.jade.ui.activities.ExperienceDetailsActivityTest.texts;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperienceContinueActivityTest {

    /** A started walk, played on to its second track with 30 points, opened again from its details screen. */
    private static ExperienceContinueActivity reopenStartedExperience() throws InterruptedException {
        startTrack("exp-old-town", "tr-qr");
        // Gives the session a nonzero score, so both keeping it and resetting it to 0 can be told
        // apart later.
        DataProvider.addToScore(30, 30);

        ExperienceDetailsActivity details = showDetails("exp-old-town");
        // With a walk under way, this button leads to the continue screen instead of the terms;
        // the assertion below checks that.
        details.findViewById(R.id.fab_continue).performClick();
        Intent intent = nextScreen(details);
        assertEquals(ExperienceContinueActivity.class.getName(), intent.getComponent().getClassName());
        ExperienceContinueActivity activity = Robolectric.buildActivity(ExperienceContinueActivity.class, intent).setup().get();
        // The score text appears only once loading finishes, so waitFor runs the looper until it
        // shows.
        waitFor(() -> texts(activity).contains("Your score: 30"));
        assertTrue(texts(activity).contains("Your score: 30"));
        return activity;
    }

    @Test
    public void continueKeepsTheScoreAndReopensTheCurrentTrack() throws InterruptedException {
        ExperienceContinueActivity activity = reopenStartedExperience();
        // Read before continuing and compared afterwards, to show that continue reuses the same
        // session.
        String session = SessionProvider.getInstance().id;

        activity.findViewById(R.id.btn_continue).performClick();

        assertEquals(NormalTrackActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertEquals("tr-qr", DataProvider.getCurrentTrack());
        assertEquals(30, DataProvider.getScore());
        assertEquals(session, SessionProvider.getInstance().id);
    }

    @Test
    public void restartAsksForConfirmationAndTheTermsThenStartsANewSession() throws InterruptedException {
        ExperienceContinueActivity activity = reopenStartedExperience();
        String session = SessionProvider.getInstance().id;
        View confirmation = activity.findViewById(R.id.restart_confirmation);

        // The first pass is cancelled: the confirmation hides and the score stays 30. The second
        // pass confirms.
        activity.findViewById(R.id.btn_restart).performClick();
        assertTrue(confirmation.isShown());
        activity.findViewById(R.id.fab_cancel).performClick();
        assertFalse(confirmation.isShown());
        assertEquals(30, DataProvider.getScore());

        activity.findViewById(R.id.btn_restart).performClick();
        activity.findViewById(R.id.fab_confirm).performClick();
        // Confirming opens the terms; acceptTerms hands their result back to this screen, which
        // only then starts the new session.
        acceptTerms(activity);

        assertNotEquals(session, SessionProvider.getInstance().id);
        assertEquals(0, DataProvider.getScore());
        Intent scenario = nextScreen(activity);
        assertEquals(ScenarioActivity.class.getName(), scenario.getComponent().getClassName());
        assertEquals("sc-welcome", scenario.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
    }
}
