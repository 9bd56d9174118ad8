package games.explor.android.vuforia;

import android.app.Activity;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.vuforia.CameraDevice;
import com.vuforia.State;
import com.vuforia.Vuforia;

/**
 * An AR session: it starts the engine, the trackers and their data on a background thread, then the camera, and
 * hands every camera frame to its control and to the target renderer. The control sets up and releases the trackers.
 */
public class VuforiaSession implements Vuforia.UpdateCallback {
    private static final String TAG = VuforiaSession.class.getSimpleName();

    private final VuforiaControl control;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final float[] projection = new float[16];
    private Activity activity;
    private volatile TargetRenderer renderer;
    private boolean initializing;
    private boolean trackersInitialized;
    private boolean started;

    public VuforiaSession(VuforiaControl control) {
        this.control = control;
    }

    /**
     * Starts the engine, the trackers and their data in the background; the control's onInitARDone follows on the
     * main thread, unless the session is stopped first
     */
    public synchronized void initAR(Activity activity, int screenOrientation) {
        this.activity = activity;
        activity.setRequestedOrientation(screenOrientation);
        initializing = true;
        new Thread(this::initialize).start();
    }

    private void initialize() {
        VuforiaException exception = null;
        synchronized (this) {
            if (!initializing) {
                return;
            }
            if (!Vuforia.isInitialized()) {
                Vuforia.setInitParameters(activity);
            }
            if (!Vuforia.isInitialized() && !Vuforia.init()) {
                exception = new VuforiaException("Unable to initialize Vuforia");
            } else if (!(trackersInitialized = control.doInitTrackers())) {
                exception = new VuforiaException("Unable to initialize the trackers");
            } else if (!control.doLoadTrackersData()) {
                exception = new VuforiaException("Unable to load the trackers' data");
            }
        }
        final VuforiaException result = exception;
        mainHandler.post(() -> {
            boolean stillWanted;
            synchronized (this) {
                stillWanted = initializing;
                initializing = false;
            }
            if (stillWanted) {
                control.onInitARDone(result);
            }
        });
    }

    /**
     * Starts the camera and the trackers; the camera frames come from now on
     */
    public void startAR() {
        synchronized (this) {
            if (!CameraDevice.getInstance().start()) {
                Log.e(TAG, "Unable to start the camera");
                return;
            }
            if (!control.doStartTrackers()) {
                Log.e(TAG, "Unable to start the trackers");
            }
            updateProjection();
            started = true;
        }
        Vuforia.registerCallback(this);
        control.onVuforiaStarted();
    }

    /**
     * Stops the camera until onResume
     */
    public synchronized void pauseAR() throws VuforiaException {
        if (started && !CameraDevice.getInstance().stop()) {
            throw new VuforiaException("Unable to stop the camera");
        }
    }

    /**
     * Stops the camera and the trackers, and releases the trackers and their data
     */
    public synchronized void stopAR() throws VuforiaException {
        initializing = false;
        if (started) {
            started = false;
            Vuforia.registerCallback(null);
            CameraDevice.getInstance().stop();
            control.doStopTrackers();
        }
        if (trackersInitialized) {
            trackersInitialized = false;
            boolean unloaded = control.doUnloadTrackersData();
            if (!control.doDeinitTrackers() || !unloaded) {
                throw new VuforiaException("Unable to release the trackers");
            }
        }
    }

    public synchronized boolean isARRunning() {
        return started;
    }

    /**
     * Starts the camera again after pauseAR
     */
    public void onResume() {
        boolean resumed;
        synchronized (this) {
            resumed = started && CameraDevice.getInstance().start();
        }
        if (resumed) {
            control.onVuforiaResumed();
        }
    }

    /**
     * The screen turned or changed size: so does the camera picture
     */
    public synchronized void onConfigurationChanged() {
        updateProjection();
    }

    @Override
    public void onUpdate(State state) {
        TargetRenderer targetRenderer = renderer;
        if (targetRenderer != null) {
            targetRenderer.onVuforiaUpdate(state);
        }
        control.onVuforiaUpdate(state);
    }

    void setRenderer(TargetRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The camera's projection on the screen
     */
    synchronized float[] getProjectionMatrix() {
        return projection.clone();
    }

    private void updateProjection() {
        if (activity != null) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            Matrix.perspectiveM(projection, 0, CameraDevice.getInstance().getFieldOfView(),
                    (float) metrics.widthPixels / metrics.heightPixels, 0.01f, 100f);
        }
    }
}
