/*
 * Exercises the drag and drop and the puzzle module fragments of exp-park's workshop inside
 * ModuleHostActivity. Before each test, setUp resets DataProvider's progression and loads the
 * experience's resources and scenarios, because the fragments look their module up there by
 * scenario and module id. waitFor pumps the main looper while the pictures load. drop and touch
 * then feed synthetic drag and touch events straight to the views. The tests read back the
 * module's score, or the piece's rotation, margins, position among its siblings and touch
 * listener.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.modules.Drag;
import net.melvirix.android.jade.models.modules.DragDropModule;
import net.melvirix.android.jade.models.modules.Drop;
import net.melvirix.android.jade.models.modules.PuzzlePiece;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;
import net.melvirix.android.jade.ui.widgets.PuzzlePieceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

/** The drag and drop and the puzzle modules of exp-park's workshop, their pictures from the experience server */
@RunWith(RobolectricTestRunner.class)
public class ImagePuzzleModulesTest {

    /**
     * A new host is built in setUp for each test, so no fragment carries over.
     */
    private ModuleHostActivity host;

    @Before
    public void setUp() {
        DataProvider.resetProgression();
        Experience experience = ExperienceGsonTest.readExperience("exp-park");
        DataProvider.setResources(experience.resources);
        DataProvider.setScenarios(experience.scenarios);
        host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    /** Runs the main looper until the module has loaded its picture and laid out what it places on it */
    private static void waitFor(BooleanSupplier loaded) throws InterruptedException {
        // The sleep lets the loading thread work while idle() runs what it posted; 800 rounds of
        // 25 ms is about 20 seconds, and the test carries on even if the condition never turns
        // true.
        for (int i = 0; i < 800 && !loaded.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra 100 ms of looper time runs delayed work, such as layout, posted just as the
        // condition turned true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Drops the drag shown in the drag container on its zone, or on another one */
    public static void drop(Activity host, boolean onItsZone) {
        // Only the first child of the drag container is used: the drag on show. Its tag is the
        // Drag model, whose first answer is the id of the Drop it belongs on.
        View dragView = ((ViewGroup) host.findViewById(R.id.drag_container)).getChildAt(0);
        String answer = ((Drag) dragView.getTag()).answers.get(0);
        ViewGroup drops = host.findViewById(R.id.drop_container);
        for (int i = 0; i < drops.getChildCount(); i++) {
            View dropView = drops.getChildAt(i);
            // With onItsZone true this picks the first zone whose id equals the answer, and with
            // false the first one that differs; if no zone qualifies, nothing is dispatched.
            if (answer.equals(((Drop) dropView.getTag())._id) == onItsZone) {
                // as the system does: a zone takes the drop only once it has taken the drag's start
                for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
                    // Each event carries the dragged view as its local state, so the zone receives
                    // both events for the same drag.
                    dropView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragView).build());
                }
                // Stops after the first qualifying zone so that one drop is sent per call.
                return;
            }
        }
    }

    @Test
    public void aDragDroppedOnItsZoneScoresAndOnAnotherDoesNot() throws InterruptedException {
        DragDropModule module = DataProvider.getModule("sc-workshop", "m-dragdrop");
        host.show(DragDropModuleFragment.newInstance("sc-workshop", "m-dragdrop"));
        ViewGroup drags = host.findViewById(R.id.drag_container);
        waitFor(() -> drags.getChildCount() > 0);

        // A drop on a wrong zone must leave the score at 0.
        drop(host, false);
        assertEquals(0, module.score);
        drop(host, true);

        // both drags placed: the module is validated
        assertEquals(5, module.score);
        // Only the drop on the right zone scores, 5 of the 10; the emptied container shows both
        // drags were used.
        assertEquals(10, module.maxScore);
        assertEquals(0, drags.getChildCount());
    }

    /**
     * Builds one MotionEvent with a finger pointer per x, y pair in xy, ids 0, 1 and so on in
     * order, and dispatches it to the view in its own coordinates; count is xy.length / 2, so a
     * trailing odd value is ignored.
     */
    public static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aPieceSnapsWhenMovedAndTurnedIntoPlace() throws InterruptedException {
        host.show(PuzzleModuleFragment.newInstance("sc-workshop", "m-puzzle"));
        ViewGroup pieces = host.findViewById(R.id.piece_container);
        // Waits until the fourth piece exists and has a width, because the target below is
        // computed from the laid-out picture.
        waitFor(() -> pieces.getChildCount() == 4 && pieces.getChildAt(3).getWidth() > 0);

        // The child at index 3 is the last of the four and the one the test moves.
        PuzzlePieceView pieceView = (PuzzlePieceView) pieces.getChildAt(3);
        PuzzlePiece piece = (PuzzlePiece) pieceView.getTag();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pieceView.getLayoutParams();
        // where the piece belongs on the picture as drawn
        ImageView picture = host.findViewById(R.id.picture);
        // The drawable's bounds mapped through the image matrix give where the picture is drawn
        // inside the ImageView, scaling and offset included. piece.left and piece.top are
        // fractions of it: a piece at 0.5 of a picture drawn 400 wide from x 20 belongs at 220.
        RectF drawn = new RectF(picture.getDrawable().getBounds());
        picture.getImageMatrix().mapRect(drawn);
        int left = Math.round(drawn.left + drawn.width() * piece.left);
        int top = Math.round(drawn.top + drawn.height() * piece.top);
        // a quarter turn off, whatever the shuffle gave
        pieceView.setRotation(90);

        // moved into place with one finger, still turned: it stays free
        int x = 10 + left - params.leftMargin, y = 10 + top - params.topMargin;
        // The finger goes down at 10, 10 on the piece and moves by the gap between the current
        // margins and the target, so x = 10 + left - leftMargin should bring leftMargin to left,
        // and likewise for top.
        touch(pieceView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pieceView, MotionEvent.ACTION_MOVE, x, y);
        touch(pieceView, MotionEvent.ACTION_UP, x, y);
        // A delta of 1 allows for rounding. The piece is still turned, so its touch listener must
        // remain.
        assertEquals(left, params.leftMargin, 1);
        assertEquals(top, params.topMargin, 1);
        assertNotNull(shadowOf(pieceView).getOnTouchListener());

        // turned back a quarter with two fingers: it snaps, goes under the free pieces and takes no more touches
        touch(pieceView, MotionEvent.ACTION_DOWN, 50, 50);
        // The pointer index 1, shifted into the action's index bits, marks the second finger going
        // down.
        touch(pieceView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 150, 50);
        touch(pieceView, MotionEvent.ACTION_MOVE, 50, 50, 50, -50);
        // Once snapped, the rotation is exactly 0, the model's current position equals its target,
        // and the margins stay on the target.
        assertEquals(0, pieceView.getRotation(), 0);
        assertEquals(piece.left, piece.currentLeft, 0);
        assertEquals(piece.top, piece.currentTop, 0);
        assertEquals(left, params.leftMargin, 1);
        assertEquals(top, params.topMargin, 1);
        // The snapped piece is moved to index 0, under the free pieces, and has no touch listener
        // left.
        assertEquals(pieceView, pieces.getChildAt(0));
        assertNull(shadowOf(pieceView).getOnTouchListener());
    }
}
