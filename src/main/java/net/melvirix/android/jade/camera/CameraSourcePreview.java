/*
 * Shows a camera's live preview and keeps the camera and any overlay in step with it. start
 * records the camera, overlay and callback and asks for a start, but startIfReady acts only once
 * both that request and the surface exist. Whichever comes last, the start call or the surface
 * callback, is the one that starts the camera. The overlay then gets the frame size and facing,
 * and a new layout is requested, since onLayout sizes every child from the preview size.
 */
package net.melvirix.android.jade.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a {@link CameraSource}'s preview: starts the camera once its surface is ready, and lays out the
 * surface and the other children (the {@link GraphicOverlay}) at the preview's aspect ratio, filling the view.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    /**
     * Set by start and cleared once the camera has started, so a surface created again later does
     * not restart it without a new start call.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay<?> mOverlay;
    private Runnable mOnStarted;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        // The surface can appear before or after start is called, and this callback handles the
        // case where start came first. A failure here can only be logged, because surfaceCreated
        // cannot throw the checked IOException.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e(TAG, "Could not start camera source", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceAvailable = false;
            }
        });
        // Index 0 puts the surface below any child added later, such as the overlay.
        addView(mSurfaceView, 0);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        start(cameraSource, overlay, null);
    }

    /**
     * Starts the camera now or once the surface is ready, then runs onStarted.
     */
    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay, Runnable onStarted) throws IOException {
        // A null source stops the current camera before the reference to it is replaced.
        if (cameraSource == null) {
            stop();
        }
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mOnStarted = onStarted;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (!mStartRequested || !mSurfaceAvailable) {
            return;
        }
        mCameraSource.start(mSurfaceView.getHolder());
        mStartRequested = false;
        if (mOverlay != null) {
            Size size = mCameraSource.getPreviewSize();
            // Width and height are swapped in portrait so the overlay gets the frame as the screen
            // shows it: a 1280x720 preview becomes 720 wide by 1280 high.
            if (isPortrait()) {
                mOverlay.setCameraInfo(size.getHeight(), size.getWidth(), mCameraSource.getCameraFacing());
            } else {
                mOverlay.setCameraInfo(size.getWidth(), size.getHeight(), mCameraSource.getCameraFacing());
            }
            mOverlay.clear();
        }
        // onLayout can only use the preview size once the camera runs, so the layout is redone
        // here.
        requestLayout();
        if (mOnStarted != null) {
            mOnStarted.run();
        }
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        int childWidth = viewWidth;
        int childHeight = viewHeight;
        Size size = mCameraSource != null ? mCameraSource.getPreviewSize() : null;
        if (size != null) {
            float previewWidth = isPortrait() ? size.getHeight() : size.getWidth();
            float previewHeight = isPortrait() ? size.getWidth() : size.getHeight();
            // The larger ratio makes the children cover the whole view, cropping the other axis,
            // and centring them can give negative offsets. In portrait, a 1080x2160 view and a
            // 1280x720 preview give 720x1280 and a scale of max(1.5, 1.6875) = 1.6875. The
            // children are then 1215x2160 at x = -67, y = 0.
            float scale = Math.max(viewWidth / previewWidth, viewHeight / previewHeight);
            childWidth = Math.round(previewWidth * scale);
            childHeight = Math.round(previewHeight * scale);
        }
        int x = (viewWidth - childWidth) / 2;
        int y = (viewHeight - childHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + childWidth, y + childHeight);
        }
    }
}
