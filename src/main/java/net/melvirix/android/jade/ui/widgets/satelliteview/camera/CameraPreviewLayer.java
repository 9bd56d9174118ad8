/*
 * Shows a camera preview through one SurfaceView child and reports how much of the camera's view
 * stays visible. The preview starts only when a camera is set and the surface exists, whichever
 * comes second, and it stops when the surface is destroyed or the camera is replaced. setCamera
 * requests a layout, and onLayout then sizes the surface to cover the layer at the preview's
 * aspect ratio, centres it so any overflow is cropped evenly on both sides, and passes the angles
 * to the delegate.
 */
package net.melvirix.android.jade.ui.widgets.satelliteview.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * The camera's preview, filling the layer and cropped to its shape, the preview's long side along the layer's.
 * On each layout it tells its delegate the camera's field of view and the part of it that the layer shows.
 */
public class CameraPreviewLayer extends ViewGroup implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreviewLayer";

    public interface FOVUpdateDelegate {
        void onFOVUpdate(int previewWidth, int previewHeight, float horizontalFOV, float verticalFOV,
                         float adjustedHorizontalFOV, float adjustedVerticalFOV);
    }

    private final FOVUpdateDelegate mDelegate;
    private final SurfaceView mSurfaceView;
    /**
     * Null while no preview is shown; this layer stops the camera's preview but never releases it.
     */
    private Camera mCamera;
    /**
     * Read only when a preview starts, so a change takes effect at the next start.
     */
    private boolean mCanAutoFocus;
    /**
     * True from surfaceCreated until surfaceDestroyed; setPreviewDisplay needs a live surface, so
     * startPreview waits for this flag.
     */
    private boolean mSurfaceCreated;

    public CameraPreviewLayer(Context context, FOVUpdateDelegate delegate) {
        super(context);
        mDelegate = delegate;
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);
        // Registering the callback is what lets surfaceCreated start a preview that setCamera
        // could not start yet.
        mSurfaceView.getHolder().addCallback(this);
    }

    public void setCanAutoFocus(boolean canAutoFocus) {
        mCanAutoFocus = canAutoFocus;
    }

    /**
     * Shows the camera's preview, or stops showing it with null.
     */
    public void setCamera(Camera camera) {
        // The outgoing camera's preview is stopped before the reference is replaced, so it never
        // keeps drawing into this surface.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mCamera = camera;
        if (mCamera != null) {
            if (mSurfaceCreated) {
                startPreview();
            }
            // A new camera may have a different preview size, so the surface bounds and the
            // reported angles must be recomputed.
            requestLayout();
        }
    }

    private void startPreview() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only when it is allowed and listed; the focus modes may be
            // null, which counts as unsupported.
            if (mCanAutoFocus && parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // A failure is logged and not rethrown, which leaves the layer blank rather than
            // crashing.
            Log.e(TAG, "Cannot start the camera preview", e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // With no camera or a zero-sized layer the surface simply fills the layer and the delegate
        // is not called, which also avoids dividing by zero below.
        if (mCamera == null || width == 0 || height == 0) {
            mSurfaceView.layout(0, 0, width, height);
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // The preview size follows the sensor, so it is swapped when its orientation differs from
        // the layer's; for a 1080x2160 layer and a 1920x1080 preview, the shown size is 1080x1920.
        boolean turned = (height > width) != (size.height > size.width);
        float shownWidth = turned ? size.height : size.width;
        float shownHeight = turned ? size.width : size.height;
        // The larger factor makes the surface cover the layer. Continuing the example, max(1,
        // 2160/1920) = 1.125 gives a 1215x2160 surface placed at x = -67, so about 67 px is cut
        // off on each side.
        float scale = Math.max(width / shownWidth, height / shownHeight);
        int childWidth = Math.round(shownWidth * scale);
        int childHeight = Math.round(shownHeight * scale);
        mSurfaceView.layout((width - childWidth) / 2, (height - childHeight) / 2,
                (width + childWidth) / 2, (height + childHeight) / 2);

        // the parts of the preview's width and height that the layer shows
        float widthShown = turned ? height / (float) childHeight : width / (float) childWidth;
        // In the example the preview's width lies along the layer's height and is fully shown
        // (2160/2160 = 1), while only 1080/1215 ≈ 0.889 of its height is shown.
        float heightShown = turned ? width / (float) childWidth : height / (float) childHeight;
        float horizontalFOV = parameters.getHorizontalViewAngle();
        float verticalFOV = parameters.getVerticalViewAngle();
        // The sizes and angles are given in the preview's own orientation, not swapped to match
        // the layer.
        mDelegate.onFOVUpdate(size.width, size.height, horizontalFOV, verticalFOV,
                shownAngle(horizontalFOV, widthShown), shownAngle(verticalFOV, heightShown));
    }

    /**
     * Cropping scales the tangent of the half-angle rather than the angle itself: a 60° view with
     * half of it shown gives 2·atan(tan 30° · 0.5) ≈ 32.2°, not 30°.
     */
    private static float shownAngle(float fov, float part) {
        return (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(fov) / 2) * part));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    /**
     * Nothing to do here, because the surface's size is set in onLayout.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared so that a later setCamera does not start a preview on a dead
        // surface; the next surfaceCreated restarts it if a camera is still set.
        mSurfaceCreated = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
