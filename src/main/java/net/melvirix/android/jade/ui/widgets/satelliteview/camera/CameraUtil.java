package net.melvirix.android.jade.ui.widgets.satelliteview.camera;

import android.app.Activity;
import android.hardware.Camera;

/**
 * Camera helpers.
 */
public class CameraUtil {

    /**
     * Turns the camera's preview upright on the display as it is rotated now; a front camera's is mirrored.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } else {
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
    }
}
