/*
 * Drives the panorama and the photosphere differences fragments of exp-old-town's statue scenario.
 * setUp loads the experience into DataProvider and clears its pending actions, so that a null list
 * afterwards means no action ran. showPanorama waits for the picture and the camera, and touch
 * sends one-finger gestures to the GL view. The tests check the actions queued by a tap or by a
 * look, and the score and texts of the differences validation.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The square's panorama in exp-old-town (the fountain's image straight ahead) and its differences */
@RunWith(RobolectricTestRunner.class)
public class PhotosphereModulesTest {

    /**
     * A new host is built for each test in setUp.
     */
    private ModuleHostActivity host;

    @Before
    public void setUp() {
        Experience experience = ExperienceGsonTest.readExperience("exp-old-town");
        DataProvider.setResources(experience.resources);
        DataProvider.setScenarios(experience.scenarios);
        // Cleared to null, so the tests can assert that nothing was queued.
        DataProvider.setPendingActions(null);
        host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    /** Shows the panorama, waits for its picture and for the camera to come to rest, and returns the sphere's view */
    private View showPanorama() throws InterruptedException {
        host.show(PhotosphereModuleFragment.newInstance("sc-statue", "m-panorama"));
        View progress = host.findViewById(android.R.id.progress);
        // Up to 400 rounds of 25 ms, about 10 seconds, until the progress view is GONE; 3 seconds
        // of looper time follow for the camera's motion to end.
        for (int i = 0; i < 400 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return host.findViewById(R.id.glview);
    }

    /** A finger put down at the first point, moved through the others and lifted at the last one */
    private static void touch(View view, float... xy) {
        // All events share one timestamp and are built from single coordinates.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is the DOWN and the others are MOVEs; an UP follows at the last pair,
            // so a single pair is a plain tap. At least one pair is needed.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            // Each event is recycled after dispatch, returning it to MotionEvent's pool.
            event.recycle();
        }
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0);
        view.dispatchTouchEvent(up);
        up.recycle();
    }

    @Test
    public void touchingAWidgetRunsItsTouchActionsAndTheEmptySkyNone() throws InterruptedException {
        View sphere = showPanorama();

        // The top-left corner shows empty sky, so nothing is queued.
        touch(sphere, 0, 0);
        assertNull(DataProvider.getPendingActions());

        // The centre faces the fountain's image, whose touch action adds a score of 5.
        touch(sphere, sphere.getWidth() / 2f, sphere.getHeight() / 2f);
        LinkedList<Action> actions = DataProvider.getPendingActions();
        assertEquals(1, actions.size());
        assertEquals("add_score", actions.get(0).type);
        assertEquals(5, actions.get(0).score);
    }

    @Test
    public void lookingAtAWidgetRunsItsFocusActionsAndTheEmptySkyNone() throws InterruptedException {
        View sphere = showPanorama();
        float x = sphere.getWidth() / 2f;
        float y = sphere.getHeight() / 2f;

        // without a rotation sensor a finger turns the eye: dragged down, it looks up into the sky, then back
        touch(sphere, x, y, x, y * 2);
        // While the eye looks up, nothing is in focus and no action is queued.
        assertNull(DataProvider.getPendingActions());

        // Dragging back brings the eye straight ahead, and focusing the widget queues show_point
        // for pt-statue.
        touch(sphere, x, y * 2, x, y);
        LinkedList<Action> actions = DataProvider.getPendingActions();
        assertEquals(1, actions.size());
        assertEquals("show_point", actions.get(0).type);
        assertEquals("pt-statue", actions.get(0).point);
    }

    /**
     * Builds a found point as a direction x, y, z on the sphere; its id is the text of x, which
     * differs between the two points used.
     */
    private static PhotosphereDifference difference(float x, float y, float z) {
        PhotosphereDifference difference = new PhotosphereDifference();
        difference._id = String.valueOf(x);
        difference.x = x;
        difference.y = y;
        difference.z = z;
        return difference;
    }

    @Test
    public void findingAllDifferencesEndsTheModuleWithTheirPoints() {
        DifferencesPhotosphereModule module = DataProvider.getModule("sc-statue", "m-panorama-diff");

        // near the lamp (0.5, 0.1, -0.85) and the flag (-0.6, 0.3, -0.7)
        ArrayList<PhotosphereDifference> found = new ArrayList<>();
        // Each point lies within 0.05 of a difference on every axis: for the lamp, 0.45 against
        // 0.5 on x and 0.15 against 0.1 on y.
        found.add(difference(0.45f, 0.15f, -0.85f));
        found.add(difference(-0.55f, 0.3f, -0.75f));
        host.show(DifferencesPhotosphereModuleValidationFragment.newInstance("sc-statue", "m-panorama-diff", found));
        // Three seconds of looper time let the validation finish before the module's score is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Both differences are found, so the score is 10 of 10, and the message and the big score
        // show the same.
        assertEquals(10, module.score);
        assertEquals(10, module.maxScore);
        assertEquals("2 / 2 differences found", ((TextView) host.findViewById(R.id.message)).getText().toString());
        assertEquals("10 / 10", ((TextView) host.findViewById(R.id.big_score)).getText().toString());
    }
}
