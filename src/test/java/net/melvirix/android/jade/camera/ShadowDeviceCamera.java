/*
 * Robolectric shadow of the old Camera API for the camera tests. install registers two cameras,
 * and open records the camera it returns. filmQRCode draws a QR code the size of that camera's
 * preview into an NV21 frame and hands the frame to the preview callback. takePicture answers with
 * a small JPEG, and surfaceCreated fires the surface callbacks of a preview's SurfaceView.
 */
package net.melvirix.android.jade.camera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera in the tests: Robolectric's camera, with a back and a front camera, that keeps the one
 * last opened, films what the test shows it and takes JPEG pictures.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    /**
     * Set by every open, so it holds the last camera opened; it is null until then, and filmQRCode
     * fails without it.
     */
    static Camera opened;

    @RealObject
    private Camera camera;

    /** Installs the back (0) and front (1) cameras */
    public static void install() {
        // Each facing constant also serves as the id its camera is registered under.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            addCameraInfo(facing, info);
        }
    }

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A blank 64 by 48 RGB image encoded as JPEG by ImageIO; the shutter and raw callbacks
            // are never called.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }

    /** The preview's surface is ready */
    public static void surfaceCreated(CameraSourcePreview preview) {
        // The preview's first child must be its SurfaceView, or the cast fails.
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // Each callback registered on the fake holder is told the surface exists, as a real
        // surface would tell it.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** The opened camera films a QR code holding the text: one NV21 preview frame */
    public static void filmQRCode(String text) throws Exception {
        Camera.Size size = opened.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is a full-size luma plane followed by interleaved chroma at half the size: for 1600
        // by 1024 that is 1,638,400 + 819,200 = 2,457,600 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, which leaves a grey-scale image; the luma part is overwritten
        // below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 (black) and light modules become 255 (white).
                frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(opened).invokePreviewCallback(frame);
    }
}
