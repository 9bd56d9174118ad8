/*
 * Runs one device camera for a screen. start opens the camera facing the wanted way, picks the
 * supported preview size, picture size and frame-rate range nearest the requested ones, and starts
 * the preview on the given surface. When a detector is set, the camera fills a small pool of
 * reusable buffers, and a FrameProcessor thread passes the newest filled buffer to the detector,
 * then hands it back to the camera. stop ends that thread before it releases the camera, and start
 * may then open the camera again. mCameraLock guards the camera across start, stop, flash changes
 * and picture taking.
 */
package net.melvirix.android.jade.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The device's camera ({@link android.hardware.Camera}): shows its preview on a surface, hands the preview
 * frames to a Mobile Vision {@link Detector} on a thread of its own (while the detector is started), takes
 * pictures and drives the flash.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = "CameraSource";

    /**
     * These mirror Camera.CameraInfo's facing values, which openCamera compares with
     * CameraInfo.facing.
     */
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /** Preview buffers handed to the camera, so that it can fill one while another is being read */
    private static final int PREVIEW_BUFFERS = 3;

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    /**
     * Each setter writes straight into the one CameraSource this builder made, so build returns
     * that same instance every time.
     */
    public static class Builder {
        private final CameraSource mSource = new CameraSource();

        /**
         * @param detector the detector that receives the preview frames, null for none
         */
        public Builder(Context context, Detector<?> detector) {
            mSource.mContext = context;
            mSource.mDetector = detector;
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mSource.mRequestedPreviewSize = new Size(width, height);
            return this;
        }

        public Builder setRequestedPictureSize(int width, int height) {
            mSource.mRequestedPictureSize = new Size(width, height);
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mSource.mFocusMode = mode;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }

    private Context mContext;
    private Detector<?> mDetector;
    private int mFacing = CAMERA_FACING_BACK;
    /**
     * Used when the builder sets no preview size; openCamera takes the supported size nearest to
     * it.
     */
    private Size mRequestedPreviewSize = new Size(1024, 768);
    /**
     * Null means the picture size follows the chosen preview size.
     */
    private Size mRequestedPictureSize;
    /**
     * Frames per second; closestFpsRange scales it by 1000 to match the camera's range units.
     */
    private float mRequestedFps = 30.0f;
    private String mFocusMode;

    /**
     * Guards mCamera and the processor and thread fields. The processing thread never takes it, so
     * stop can wait for that thread while holding it.
     */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    /**
     * Set by openCamera, null until the first start.
     */
    private Size mPreviewSize;
    private Size mPictureSize;
    private String mFlashMode;
    /** Rotation of the frames, Frame.ROTATION_* */
    private int mRotation;

    private FrameProcessor mFrameProcessor;
    private Thread mProcessingThread;
    /**
     * True by default, so the detector gets frames from the first start. It is volatile because
     * the processing thread reads it while other threads change it.
     */
    private volatile boolean mDetectorStarted = true;

    private CameraSource() {
    }

    /**
     * Opens the camera and shows its preview on the surface; the detector, if any, receives its frames.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            // A second start while the camera is open keeps the running camera and its surface.
            if (mCamera != null) {
                return this;
            }
            mCamera = openCamera();
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
            // openCamera has already set the preview callback, which hands buffers straight back
            // to the camera until mFrameProcessor is set here.
            if (mDetector != null) {
                mFrameProcessor = new FrameProcessor();
                mProcessingThread = new Thread(mFrameProcessor, TAG);
                mProcessingThread.start();
            }
        }
        return this;
    }

    /**
     * Closes the camera and stops handing frames to the detector; {@link #start} opens it again.
     */
    public void stop() {
        synchronized (mCameraLock) {
            if (mFrameProcessor != null) {
                // finish makes run return, and joining the thread ensures no frame reaches the
                // detector after the camera is released.
                mFrameProcessor.finish();
                mFrameProcessor = null;
            }
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop");
                    // Restores the interrupt flag so the caller still sees it; the camera is
                    // released anyway.
                    Thread.currentThread().interrupt();
                }
            }
            mProcessingThread = null;
            if (mCamera != null) {
                mCamera.stopPreview();
                // Clearing the callback stops frames from arriving once the processor is gone.
                mCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview", e);
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        synchronized (mCameraLock) {
            // stop takes mCameraLock again, which Java's reentrant monitors allow.
            stop();
            if (mDetector != null) {
                mDetector.release();
                mDetector = null;
            }
        }
    }

    /** Hands the preview frames to the detector again */
    public void startDetector() {
        mDetectorStarted = true;
    }

    /** Keeps the preview going but hands no frame to the detector until {@link #startDetector()} */
    public void stopDetector() {
        mDetectorStarted = false;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public Size getPictureSize() {
        return mPictureSize;
    }

    public String getFlashMode() {
        return mFlashMode;
    }

    /**
     * @return whether the camera is open and supports the mode, which is then set
     */
    public boolean setFlashMode(String mode) {
        synchronized (mCameraLock) {
            if (mCamera == null || mode == null) {
                return false;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> modes = parameters.getSupportedFlashModes();
            // getSupportedFlashModes is null on a camera without a flash, so a mode is only set
            // when the camera lists it.
            if (modes == null || !modes.contains(mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
            mFlashMode = mode;
            return true;
        }
    }

    /**
     * @return the flash modes of the open camera, null when it is not open or has no flash
     */
    public List<String> getSupportedFlashModes() {
        synchronized (mCameraLock) {
            return mCamera == null ? null : mCamera.getParameters().getSupportedFlashModes();
        }
    }

    /**
     * Takes a picture; the callback receives it as JPEG data, then the preview goes on.
     */
    public void takePicture(Camera.ShutterCallback shutter, final PictureCallback callback) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            // Android stops the preview while it takes a picture, so the callback restarts it,
            // unless stop released the camera in the meantime.
            mCamera.takePicture(shutter, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (callback != null) {
                        callback.onPictureTaken(data);
                    }
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mCamera.startPreview();
                        }
                    }
                }
            });
        }
    }

    private Camera openCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the lowest-numbered camera facing the wanted way; the loop ends as soon as one is
        // found.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No camera faces " + mFacing);
        }
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        // For example, requesting 1024x768 when 1280x720 and 800x600 are supported gives 1280x720:
        // distances 256+48=304 against 224+168=392.
        mPreviewSize = closest(parameters.getSupportedPreviewSizes(), mRequestedPreviewSize);
        parameters.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        mPictureSize = closest(parameters.getSupportedPictureSizes(),
                mRequestedPictureSize != null ? mRequestedPictureSize : mPreviewSize);
        parameters.setPictureSize(mPictureSize.getWidth(), mPictureSize.getHeight());
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // FrameProcessor builds NV21 frames, and the buffer size below is computed for this
        // format.
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (mFocusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }

        // Device rotation against the camera sensor's
        int degrees = 0;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int angle;
        int displayAngle;
        // Front sensor at 270 with the device upright: angle 270, so mRotation is 3, while the
        // mirrored preview needs (360-270)%360=90.
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // the front camera's preview is mirrored
        } else {
            // Back sensor at 90 with the device turned to 90: (90-90+360)%360=0, so frames need no
            // rotation.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // The angle is 0, 90, 180 or 270, so this yields 0 to 3.
        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        // Tells the camera how to rotate the pictures it takes with this angle.
        parameters.setRotation(angle);
        camera.setParameters(parameters);
        // Read back after setParameters, so getFlashMode reports the camera's starting mode.
        mFlashMode = parameters.getFlashMode();

        if (mDetector != null) {
            // NV21 has 12 bits per pixel, so 1024x768 needs 1024*768*12/8 = 1179648 bytes, plus
            // one.
            int bufferSize = mPreviewSize.getWidth() * mPreviewSize.getHeight()
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            // The camera can fill one buffer while another waits as the pending frame and a third
            // is read by the detector.
            for (int i = 0; i < PREVIEW_BUFFERS; i++) {
                camera.addCallbackBuffer(new byte[bufferSize]);
            }
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    FrameProcessor processor = mFrameProcessor;
                    if (processor != null) {
                        processor.setNextFrame(data, camera);
                    } else {
                        // Before the processor exists, or after stop clears it, the buffer goes
                        // straight back; a camera left without buffers delivers no more frames.
                        camera.addCallbackBuffer(data);
                    }
                }
            });
        }
        return camera;
    }

    private static Size closest(List<Camera.Size> sizes, Size requested) {
        // Distance is the sum of the width and height differences; on a tie the earlier size wins.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requested.getWidth()) + Math.abs(size.height - requested.getHeight());
            if (diff < Math.abs(best.width - requested.getWidth()) + Math.abs(best.height - requested.getHeight())) {
                best = size;
            }
        }
        return new Size(best.width, best.height);
    }

    /**
     * Ranges are in thousandths of a frame per second: 30 fps is 30000, so [30000,30000] (diff 0)
     * beats [15000,30000] (diff 15000). An empty list gives null, and openCamera then keeps the
     * camera's own range.
     */
    private int[] closestFpsRange(List<int[]> ranges) {
        int fps = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Hands the latest preview frame to the detector, dropping the frames that come while it is busy.
     */
    private class FrameProcessor implements Runnable {
        private final Object mLock = new Object();
        private boolean mActive = true;
        private byte[] mPendingData;
        private Camera mPendingCamera;
        private int mFrameId;

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                // An unread frame is overtaken: its buffer goes back to the camera, and only the
                // newest frame waits.
                if (mPendingData != null) {
                    mPendingCamera.addCallbackBuffer(mPendingData);
                }
                mPendingData = data;
                mPendingCamera = camera;
                mLock.notifyAll();
            }
        }

        void finish() {
            synchronized (mLock) {
                mActive = false;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera camera;
                synchronized (mLock) {
                    // Wakes on a new frame or on finish.
                    while (mActive && mPendingData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // finish wins over a frame that is still pending, which is left unread.
                    if (!mActive) {
                        return;
                    }
                    data = mPendingData;
                    camera = mPendingCamera;
                    // Clearing it stops setNextFrame from handing back the buffer that is about to
                    // be read.
                    mPendingData = null;
                }
                try {
                    // Read once, so the null check and the call use the same reference.
                    Detector<?> detector = mDetector;
                    // While the detector is stopped, the frame is skipped, but its buffer still
                    // goes back in the finally block.
                    if (mDetectorStarted && detector != null) {
                        // ByteBuffer.wrap shares the array, which is why the buffer goes back to
                        // the camera only after receiveFrame returns.
                        detector.receiveFrame(new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.NV21)
                                .setId(mFrameId++)
                                .setTimestampMillis(System.currentTimeMillis())
                                .setRotation(mRotation)
                                .build());
                    }
                } catch (Exception e) {
                    // Logging instead of rethrowing keeps the thread alive for the following
                    // frames.
                    Log.e(TAG, "Frame detection failed", e);
                } finally {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
