/*
 * Tests of the point check screen opened from the old town track. Each test starts the track,
 * opens the check for one point, and presses the found button to show the check. It then drives
 * the check by compass heading, a typed code, a filmed QR code or an AR target in view. The
 * results compared are the point's checked flag in DataProvider and the scenario that the check
 * screen starts. Returning RESULT_OK from that scenario finishes the check. The device camera is
 * shadowed for every test, and the opened screens are closed after each one.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.moveTo;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.open;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.opened;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.waitFor;
import static net.melvirix.android.jade.ui.activities.PhotoHuntTrackActivityTest.face;
import static net.melvirix.android.jade.ui.activities.PhotoHuntTrackActivityTest.installCompass;
import static net.melvirix.android.jade.ui.activities.PhotoHuntTrackActivityTest.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.ShadowDeviceCamera;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;

/** The checks of the old town's points: the fountain's code, the basilica's QR code and the statue's plaque */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class PointCheckActivityTest {

    @After
    public void close() {
        // Closing what the helpers opened keeps the next test from finding this test's track and
        // check screens.
        NormalTrackActivityTest.closeOpened();
    }

    /** The check of the point, opened from the old town's track as its points open it, its guidance shown */
    private static PointCheckActivity openCheck(String pointId) throws InterruptedException {
        // The check's launch intent is built from a running track screen, as the track's points
        // build it.
        NormalTrackActivity track = open(startTrack("exp-old-town", null)).get();
        return open(PointCheckActivity.class, PointCheckActivity.getLaunchIntent(track, pointId)).get();
    }

    /** The player found the place: the check itself shows */
    private static void found(PointCheckActivity check) {
        check.findViewById(R.id.btn_found).performClick();
        // Idling runs the work posted by the click, so the check's views are in place before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(String pointId) {
        // The flag is read back from DataProvider, the store that the check updates when the right
        // input is given.
        return ((MapPoint) DataProvider.getPoint(pointId)).checked;
    }

    /** The check's scenario opened, the check screen ends when it comes back */
    private static void assertScenarioOpened(PointCheckActivity check, String scenario) {
        Intent next = nextScreen(check);
        assertEquals(scenario, next.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
        // Only the scenario's result coming back finishes the check; the test then asserts that it
        // did.
        shadowOf(check).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(check.isFinishing());
    }

    @Test
    public void theCompassPointsTheWayAndTheCluesButtonOpensTheClue() throws InterruptedException {
        installCompass();
        PointCheckActivity check = openCheck("pt-fountain");
        // 40 m west of the fountain, the device facing north-north-east
        moveTo(45.50425, -73.55792);
        face(20);
        // The needle turns by the bearing from the player to the fountain minus the 20° device
        // heading, within half a degree, so it points at the fountain relative to the device.
        assertEquals(place(45.50425, -73.55792).bearingTo(place(45.50425, -73.5574)) - 20, check.findViewById(R.id.needle).getRotation(), 0.5);
        assertEquals("The point is 40 m away.", ((TextView) check.findViewById(R.id.message)).getText().toString());

        check.findViewById(R.id.btn_clues).performClick();
        // opened gives the started screen as "Class:scenario"; the clues button opens the point's
        // clue scenario.
        assertEquals("ScenarioActivity:sc-fountain-clue", opened(check));
    }

    @Test
    public void theCodeCheckRefusesNoCodeAndAWrongOneAndTheRightOneChecksThePointAndOpensItsScenario() throws InterruptedException {
        PointCheckActivity check = openCheck("pt-fountain");
        found(check);
        EditText input = check.findViewById(R.id.et_input);
        TextView message = check.findViewById(R.id.message);

        // With the field empty, the check asks for a code instead of calling it wrong.
        check.findViewById(R.id.fab_continue).performClick();
        assertEquals("Enter the code first.", message.getText().toString());
        input.setText("1624");
        check.findViewById(R.id.fab_continue).performClick();
        assertEquals("That is not the right code.", message.getText().toString());
        // A wrong code leaves the point unchecked, so a later right code is still needed.
        assertFalse(checked("pt-fountain"));

        // The spaces around the code are dropped before comparing, so " 1642 " is accepted.
        input.setText(" 1642 ");
        check.findViewById(R.id.fab_continue).performClick();
        assertTrue(checked("pt-fountain"));
        assertScenarioOpened(check, "sc-fountain");
    }

    @Test
    public void aCodeCheckRebuiltWithItsScreenStillRefusesAWrongCode() throws InterruptedException {
        NormalTrackActivity track = open(startTrack("exp-old-town", null)).get();
        ActivityController<PointCheckActivity> screen = open(PointCheckActivity.class, PointCheckActivity.getLaunchIntent(track, "pt-fountain"));
        found(screen.get());
        // recreate destroys and rebuilds the screen as a configuration change would; the idle lets
        // the rebuilt screen finish restoring before the wrong code is typed.
        PointCheckActivity check = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) check.findViewById(R.id.et_input)).setText("1624");
        check.findViewById(R.id.fab_continue).performClick();
        assertEquals("That is not the right code.", ((TextView) check.findViewById(R.id.message)).getText().toString());
        assertFalse(checked("pt-fountain"));
    }

    @Test
    public void aFrameHoldingTheCodeChecksTheQRCodePoint() throws Exception {
        ShadowDeviceCamera.install();
        // The permission is granted before the screen opens, so the preview can start the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PointCheckActivity check = openCheck("pt-basilica");
        found(check);
        // Handing the preview a surface starts the frames that the QR detector reads.
        ShadowDeviceCamera.surfaceCreated((CameraSourcePreview) check.findViewById(R.id.camera_preview));

        ShadowDeviceCamera.filmQRCode("JADE-BASILICA");
        // The detector runs on its own thread, so the test polls for the checked flag instead of
        // asserting at once.
        waitFor(() -> checked("pt-basilica"));
        assertTrue(checked("pt-basilica"));
        assertScenarioOpened(check, "sc-basilica");
    }

    @Test
    public void theTrackedTargetChecksTheImagePoint() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PointCheckActivity check = openCheck("pt-statue");
        found(check);

        // the plaque in front of the camera, frame after frame while the AR engine starts
        waitFor(() -> {
            CameraDevice.getInstance().setTargetsInView("statue-plaque");
            return checked("pt-statue");
        });
        assertTrue(checked("pt-statue"));
        assertScenarioOpened(check, "sc-statue");
    }
}
