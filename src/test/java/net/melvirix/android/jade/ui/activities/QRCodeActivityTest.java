/*
 * Tests that the QR code screen, launched with a list of accepted codes, returns a code it films
 * when that code is in the list, and shows a message for any other code. The shadow camera films a
 * code and the detector reads it on its own thread. For that reason waitFor alternates short
 * sleeps with idling the main looper, which runs the results that the detector posts.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.ShadowDeviceCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class QRCodeActivityTest {

    /** Runs the main looper until the condition holds, while the detector's thread reads the frame */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait is capped at 5 s; after that the loop stops and the assertions that follow
        // report the failure.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // The sleep gives the detector thread time to read the frame; the idle then runs
            // whatever it posted to the main thread.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void returnsAValidCodeToTheTrackAndRefusesOthers() throws Exception {
        ShadowDeviceCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class,
                QRCodeActivity.getLaunchIntent(Robolectric.setupActivity(Activity.class), new ArrayList<>(Arrays.asList("JADE-42"))))
                .setup().get();
        ShadowDeviceCamera.surfaceCreated((CameraSourcePreview) activity.findViewById(R.id.camera_preview));

        final View messageCard = activity.findViewById(R.id.message_card);
        ShadowDeviceCamera.filmQRCode("OTHER");
        // The message card becoming visible is the sign that the code was read and refused.
        waitFor(() -> messageCard.getVisibility() == View.VISIBLE);
        assertEquals("This is not the right QR code.", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // A refused code does not close the screen, so scanning can go on.
        assertFalse(activity.isFinishing());

        // The spaces are trimmed: the result intent carries "JADE-42" without them.
        ShadowDeviceCamera.filmQRCode(" JADE-42 ");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("JADE-42", shadowOf(activity).getResultIntent().getStringExtra(QRCodeActivity.EXTRA_RESULT_CODE));
    }
}
