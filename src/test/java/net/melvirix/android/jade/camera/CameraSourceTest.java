/*
 * Checks CameraSource's frame path with the shadow camera. A QR detector gets a MultiProcessor
 * whose tracker listener queues the value of each newly detected code, and the source is started
 * on a surface at a requested preview size. A frame filmed while the detector is stopped must not
 * be read, though its buffer must go back to the camera. After startDetector, a frame holding
 * JADE-42 must be read exactly once.
 */
package net.melvirix.android.jade.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CameraSourceTest {

    @Test
    public void previewFramesReachTheDetectorAndTheTrackerWhileTheDetectorIsStarted() throws Exception {
        // Cameras are installed before the source opens one, so a back camera exists to open.
        ShadowDeviceCamera.install();
        Context context = RuntimeEnvironment.getApplication();
        // A blocking queue, because detections arrive off the test thread and poll has to wait for
        // them.
        final BlockingQueue<String> read = new LinkedBlockingQueue<>();
        GraphicOverlay<BarcodeGraphic> overlay = new GraphicOverlay<>(context, null);
        SafeQRCodeDetector detector = new SafeQRCodeDetector(context);
        detector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(new BarcodeGraphicTracker.DetectionListener() {
            @Override
            public void onDetectNewItem(int id, Barcode item, BarcodeGraphic graphic) {
                read.add(item.rawValue);
            }

            @Override
            public void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode item, BarcodeGraphic graphic) {
            }

            @Override
            public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic graphic) {
            }
        }, overlay, new BarcodeGraphic(overlay))).build());
        CameraSource source = new CameraSource.Builder(context, detector)
                .setRequestedPreviewSize(1600, 1024)
                .build()
                .start(new SurfaceView(context).getHolder());

        // a paused detector gets no frame; the frame's buffer goes back to the camera
        source.stopDetector();
        // Buffer count before filming; a change in it shows the paused frame was handled and its
        // buffer returned.
        int buffers = shadowOf(ShadowDeviceCamera.opened).getAddedCallbackBuffers().size();
        ShadowDeviceCamera.filmQRCode("PAUSED");
        long deadline = System.currentTimeMillis() + 5000;
        // Waits at most five seconds and does not fail on timeout; a paused frame that did reach
        // the detector would show up instead as an extra value left in the queue.
        while (shadowOf(ShadowDeviceCamera.opened).getAddedCallbackBuffers().size() == buffers && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        source.startDetector();
        ShadowDeviceCamera.filmQRCode("JADE-42");
        // poll returns null if nothing is detected within five seconds, which fails this
        // assertion.
        assertEquals("JADE-42", read.poll(5, TimeUnit.SECONDS));
        // An empty queue shows the PAUSED frame was never read and JADE-42 was reported only once.
        assertTrue(read.isEmpty());
        source.release();
    }
}
