/*
 * Plays one module of a sample scenario per test under Robolectric and checks what it leaves
 * behind: the activity result, the saved session, a score, the current track, Firestore ratings or
 * the next screen. Each test first calls store with an experience id. It then calls play with a
 * scenario id and either a module id or null, and drives the screen through the shared helpers
 * tap, confirm, idle and texts. Tests call idle with an amount before checking steps that come
 * later, such as answers showing, pages turning or the move to the next module. The two private
 * helpers read the view of the fragment that shown returns, so they only work while a module
 * screen is displayed.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.ScenarioActivityTest.answerMcq;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.confirm;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.idle;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.play;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.shown;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.store;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.tap;
import static net.melvirix.android.jade.ui.activities.ScenarioPlayer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text, picture, media and question modules, each played from its scenario of the sample data. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioTextModulesTest {

    /**
     * Clicks the row at the given adapter position of the list in the displayed module's view,
     * then runs idle(0) so the work the click posts is done before the caller asserts.
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so the position
     * must be one the list has already drawn.
     */
    private static void tapItem(ScenarioActivity activity, int position) {
        RecyclerView list = shown(activity).requireView().findViewById(android.R.id.list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
    }

    /**
     * Reads which page the ViewPager with id pagerId, in the displayed module's view, is on; pages
     * count from 0.
     */
    private static int page(ScenarioActivity activity, int pagerId) {
        return ((ViewPager) shown(activity).requireView().findViewById(pagerId)).getCurrentItem();
    }

    @Test
    public void markdownShowsItsTextAndContinueEndsTheScenario() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-help", null);
        assertTrue(texts(activity).contains("Walk to a marker, then tap it to play."));

        // Here Continue ends the scenario rather than showing another module: the activity
        // finishes and reports RESULT_OK to its caller.
        tap(activity, R.id.fab_continue);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void sessionModuleSavesTheTeamAfterConfirmation() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-welcome", null);
        assertEquals("Your team", activity.getSupportActionBar().getTitle().toString());
        ((EditText) activity.findViewById(R.id.et_input_name)).setText("The Owls");
        ((NumberPicker) activity.findViewById(R.id.people_picker)).setValue(3);

        // Continue does not save yet; it first shows the confirmation panel. Only the confirm
        // button writes the name and the people count to the session, after which m-welcome is the
        // displayed module.
        tap(activity, R.id.fab_continue);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.module_confirmation).getVisibility());
        tap(activity, R.id.fab_confirm);
        assertEquals("The Owls", SessionProvider.loadSession().name);
        assertEquals(3, SessionProvider.loadSession().people);
        assertEquals("m-welcome", shown(activity).moduleId);
    }

    @Test
    public void conversationShowsItsDialogsInTurnThenTheNextModule() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-welcome", "m-guide");
        assertTrue(texts(activity).contains("Hello! I am Jeanne, your guide today."));

        // Each click on the fragment's root view moves the conversation on by one dialog and
        // replaces the previous line instead of adding to it. The click after the last dialog
        // leaves the conversation for m-start.
        shown(activity).requireView().performClick();
        idle(0);
        assertTrue(texts(activity).contains("Pick where you want to start."));
        assertFalse(texts(activity).contains("Hello! I am Jeanne, your guide today."));

        shown(activity).requireView().performClick();
        idle(0);
        assertEquals("m-start", shown(activity).moduleId);
    }

    @Test
    public void choiceAsksForAChoiceThenEndsTheScenarioAndRunsTheChoiceActions() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-welcome", "m-start");
        // Continue with nothing picked keeps this module on screen and shows a prompt instead of
        // moving on.
        tap(activity, R.id.fab_continue);
        assertTrue(texts(activity).contains("Choose an answer first."));

        // Picking the second row (position 1) and confirming ends the scenario. The choice's
        // actions then set the current track to tr-qr and open NormalTrackActivity.
        tapItem(activity, 1);
        confirm(activity);
        assertTrue(activity.isFinishing());
        assertEquals("tr-qr", DataProvider.getCurrentTrack());
        assertEquals(NormalTrackActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void mcqScoresTheAnswerAndAWrongOneTakesTheOtherWay() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-fountain", "m-founded");
        // The three answers are looked for only after idle(300), so the test does not require them
        // on the first frame.
        idle(300);
        assertTrue(texts(activity).containsAll(Arrays.asList("1642", "1760", "1867")));

        // 1760 is a wrong answer: the score stays 0 out of a maximum of 5, and the wrong answer's
        // way leads to m-founder.
        answerMcq(activity, "1760");
        Module mcq = DataProvider.getModule("sc-fountain", "m-founded");
        assertEquals("0 / 5", mcq.score + " / " + mcq.maxScore);
        assertEquals("m-founder", shown(activity).moduleId);
    }

    @Test
    public void quizzScoresTheTypedAnswer() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-fountain", "m-founder");
        tap(activity, R.id.fab_continue);
        assertTrue(texts(activity).contains("Give an answer first."));

        ((EditText) activity.findViewById(R.id.et_input)).setText("paul de chomedey");
        // The lower-case typed answer scores 10 as soon as it is confirmed. The move to
        // m-fountain-score is only checked after a further idle(2000), so the score is read while
        // the quizz is still displayed.
        confirm(activity);
        assertEquals(10, DataProvider.getModule("sc-fountain", "m-founder").score);
        idle(2000);
        assertEquals("m-fountain-score", shown(activity).moduleId);
    }

    @Test
    public void imageMcqScoresTheTickedPicture() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-basilica", "m-towers");
        RecyclerView images = activity.findViewById(android.R.id.list);
        // Tapping the first picture ticks it: only that row shows its own confirm button, and the
        // second row's stays hidden.
        tapItem(activity, 0);
        assertTrue(images.getChildAt(0).findViewById(R.id.fab_confirm).isShown());
        assertFalse(images.getChildAt(1).findViewById(R.id.fab_confirm).isShown());

        // Confirming the ticked first picture gives the full 5 out of 5; as with the quizz, the
        // next module is checked only after idle(2000).
        confirm(activity);
        Module imageMcq = DataProvider.getModule("sc-basilica", "m-towers");
        assertEquals("5 / 5", imageMcq.score + " / " + imageMcq.maxScore);
        idle(2000);
        assertEquals("m-gallery", shown(activity).moduleId);
    }

    @Test
    public void galleryPagesThroughItsPicturesBothWays() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-basilica", "m-gallery");
        assertTrue(texts(activity).contains("The nave"));

        // The gallery wraps around its two pages: next from page 1 returns to page 0, and previous
        // from page 0 goes back to page 1.
        tap(activity, R.id.fab_next);
        assertEquals(1, page(activity, R.id.viewpager));
        tap(activity, R.id.fab_next);
        assertEquals(0, page(activity, R.id.viewpager));
        tap(activity, R.id.fab_previous);
        assertEquals(1, page(activity, R.id.viewpager));

        tap(activity, R.id.fab_continue);
        assertEquals("m-history", shown(activity).moduleId);
    }

    @Test
    public void diaporamaTurnsItsPicturesWithTheSoundThenTheListIsSkipped() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-basilica", "m-history");
        // The diaporama starts on page 0 and, with no tap, is on page 1 once idle(2500) has run.
        assertEquals(0, page(activity, R.id.viewpager));
        idle(2500);
        assertEquals(1, page(activity, R.id.viewpager));

        // the list module that follows has no screen: the scenario ends and its onEnd adds 5 points
        tap(activity, R.id.fab_continue);
        assertTrue(activity.isFinishing());
        assertEquals(5, DataProvider.getScore());
    }

    @Test
    public void pictureSliderShowsThePictureItIsSlidTo() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-media", "m-slider");
        assertTrue(texts(activity).contains("1900"));

        SeekBar slider = activity.findViewById(R.id.slider_seekbar);
        // setProgress alone does not end a drag, so the test calls the listener's
        // onStopTrackingTouch itself. The slider then shows the last picture's caption, with the
        // secondary picture fully opaque.
        slider.setProgress(slider.getMax());
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertTrue(texts(activity).contains("Today"));
        assertEquals(1f, activity.findViewById(R.id.secondary_picture).getAlpha(), 0.01f);
    }

    @Test
    public void aPictureSliderOfOnePictureShowsIt() {
        store("exp-old-town");
        ((PictureSliderModule) DataProvider.getModule("sc-media", "m-slider")).pictures.remove(1);
        // The second picture was removed from the object that getModule returns, before play, so
        // the screen is built with one picture. It shows that picture's texts and makes the
        // primary picture fully opaque.
        ScenarioActivity activity = play("sc-media", "m-slider");
        assertTrue(texts(activity).containsAll(Arrays.asList("1900", "JADE sample data")));
        assertEquals(1f, activity.findViewById(R.id.primary_picture).getAlpha(), 0.01f);
    }

    @Test
    public void videoPlaysAndContinueGoesOn() {
        store("exp-old-town");
        ScenarioActivity activity = play("sc-media", "m-video");
        assertTrue(texts(activity).contains("A short film about the bank hall."));
        // After idle(1000) playback has moved on, so the player's seek bar is past 0.
        idle(1000);
        SeekBar progress = activity.findViewById(R.id.player_seekbar);
        assertTrue(progress.getProgress() > 0);

        tap(activity, R.id.fab_continue);
        assertEquals("m-videosphere", shown(activity).moduleId);
    }

    @Test
    public void scoreDiaporamaShowsTheExperienceScoreThenTheSessionEnds() {
        store("exp-old-town");
        // The score set here before the scenario starts is the one the title shows.
        DataProvider.setScore(25);
        ScenarioActivity activity = play("sc-finale", null);
        assertEquals("Score: 25", activity.getSupportActionBar().getTitle().toString());

        // Continue on this module ends the whole session, not only the scenario, and opens
        // ExperiencesActivity.
        tap(activity, R.id.fab_continue);
        assertTrue(SessionProvider.isSessionEnded());
        assertEquals(ExperiencesActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }

    @Test
    public void ratingReportsTheRatingsThenTheProgressionIsSkipped() {
        store("exp-park");
        ScenarioActivity activity = play("sc-hunt-end", null);
        ViewGroup ratings = activity.findViewById(R.id.ratings);
        ((RatingBar) ratings.getChildAt(0).findViewById(R.id.score)).setRating(4);
        ((RatingBar) ratings.getChildAt(1).findViewById(R.id.score)).setRating(2);
        // Confirming sends one rating per row; only the first two rows are set, to 4 and 2.
        confirm(activity);

        // Collects this session's rating documents as key to score. Documents with another
        // sessionId are skipped, and if a key appears twice the last document read wins.
        Map<String, Object> reported = new HashMap<>();
        for (DocumentSnapshot rating : FirebaseFirestore.getInstance().collection("prod_ratings").get().getResult().getDocuments()) {
            Map<String, Object> data = rating.getData();
            if (SessionProvider.getInstance().id.equals(data.get("sessionId"))) {
                reported.put((String) data.get("key"), data.get("score"));
            }
        }
        // The scores come back as Float values, so they are compared with the boxed 4f and 2f; a
        // Double would not be equal.
        assertEquals(4f, reported.get("fun"));
        assertEquals(2f, reported.get("difficulty"));

        // the progression module has no screen: the scenario ends and its onEnd loads the adventure track
        assertEquals("tr-adventure", DataProvider.getCurrentTrack());
        assertEquals(AdventureTrackActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
    }
}
