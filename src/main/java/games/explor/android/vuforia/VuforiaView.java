/*
 * Hosts a Vuforia AR session inside a FrameLayout: it turns Target descriptions into image, video
 * and object targets, gives VuforiaSession its tracker and dataset callbacks through
 * VuforiaControl, and shows the rendered result in a VuforiaGLView. The flow starts in initAR,
 * which stores the dataset path and chroma key, rebuilds the targets list, stops a running session
 * and asks the session to initialize. onInitARDone then creates the GL view and TargetRenderer,
 * adds the view and starts AR. The targets list is handed to the renderer and also walked by tap
 * handling, pause and dispose. The host must call setActivity before initAR and forward onResume,
 * onPause, onDestroy and configuration changes.
 */
package games.explor.android.vuforia;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.HINT;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.TargetFinder;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vec3F;
import com.vuforia.Vuforia;

import games.explor.android.vuforia.utils.MediaPlayer;
import games.explor.android.vuforia.utils.VuforiaGLView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VuforiaView extends FrameLayout implements VuforiaControl, View.OnTouchListener {
    private static final String TAG = "VuforiaView";

    // The maximum number of targets that are allowed to be tracked simultaneously
    protected static final int MAX_TARGETS = 5;
    /**
     * Passed to Vuforia as the simultaneous image target hint in doStartTrackers, so a subclass
     * must change it before trackers start for it to take effect.
     */
    protected int maxTargets = MAX_TARGETS;

    private Activity activity = null;
    private GestureDetector gestureDetector = null;
    private GestureDetector.SimpleOnGestureListener simpleListener = null;
    private VuforiaListener vuforiaListener = null;
    private TargetListener targetListener = null;

    /**
     * Created in initialize. onPause and onDestroy use it without a null check, so they rely on
     * initialize having run.
     */
    private VuforiaSession vuforiaSession = null;

    // Vuforia view to display the camera preview and AR content.
    private VuforiaGLView glView = null;

    /**
     * Stays null until onInitARDone succeeds, which is why tap handling and setTargetListener
     * check it before use.
     */
    private TargetRenderer renderer = null;
    /**
     * Records the last requested torch state rather than reading it back from the camera.
     */
    private boolean torchOn = false;

    /**
     * Cleared and refilled by initAR through disposeTargets and loadTarget. Entries whose
     * construction threw are never added.
     */
    protected List<VuforiaTarget> targets = new ArrayList<>();

    // Base dataset containing the marker images
    private DataSet baseDataset = null;

    // Path to the dataset to load
    protected String datasetPath = null;
    // Dataset with the trained image markers
    private DataSet dataset = null;

    // The chromakey to be used when rendering videos
    protected String chromaKey = "#00ff00";
    /**
     * Read only when initApplicationAR builds the renderer, so changes after that have no effect
     * until the next init.
     */
    protected float chromaKeyThreshold = 0.85f;

    // Constructors
    public VuforiaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Every shorter constructor chains to this one, so initialize runs exactly once per
        // instance.
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }
    public VuforiaView(Context context) { this(context, null); }
    public VuforiaView(Context context, AttributeSet attrs) { this(context, attrs,0); }
    public VuforiaView(Context context, AttributeSet attrs, int defStyleAttr) { this(context, attrs, defStyleAttr, 0); }

    /**
     * Touches reach onTouch, which feeds them to the gesture detector; only single taps confirmed
     * by doubleTapListener lead to any action. Clickable and focusable let the view receive those
     * touch streams.
     */
    protected void initialize() { // Initialize with Vuforia session control
        vuforiaSession = new VuforiaSession(this);
        simpleListener = new GestureDetector.SimpleOnGestureListener();
        gestureDetector = new GestureDetector(getContext(), simpleListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
        setOnTouchListener(this);
        setClickable(true);
        setFocusable(true);
    }
    public void onResume() { // Resume the Vuforia session
        if (vuforiaSession != null)
            vuforiaSession.onResume();
    }

    /**
     * Releases per-target resources before pausing the session: image textures are dropped, videos
     * are paused and unloaded, and object targets are deinitialized. The session and GL view
     * pauses each log their own exceptions, so a failure in pauseAR still lets the GL view be
     * hidden and paused.
     */
    public void onPause() {
        if (targets != null) {
            for( VuforiaTarget target : targets ) {
                if ( target instanceof VuforiaImageTarget ) {
                    VuforiaImageTarget t = (VuforiaImageTarget) target;
                    t.texture = null;
                }
                else if ( target instanceof VuforiaVideoTarget) {
                    VuforiaVideoTarget t = (VuforiaVideoTarget) target;
                    t.pause();
                    t.unload();
                }
                else if ( target instanceof VuforiaObjectTarget) {
                    VuforiaObjectTarget t = (VuforiaObjectTarget) target;
                    t.deinitialize();
                }
            }
        }

        // Vuforia-specific pause operation
        try {
            vuforiaSession.pauseAR();
        } catch (Exception e) {
            Log.e(TAG, "Error pausing ar", e);
        }

        if (glView != null) {
            try {
                glView.setVisibility(INVISIBLE);
                glView.onPause();
            } catch (Exception e) {
                Log.e(TAG, "Error pausing glview", e);
            }
        }
    }

    /**
     * Listeners are cleared first so no host callbacks fire while the targets are deinitialized
     * and AR is stopped. Only VuforiaException from stopAR is caught here.
     */
    public void onDestroy() {
        vuforiaListener = null;
        targetListener = null;
        disposeTargets();
        try {
            vuforiaSession.stopAR();
        } catch (VuforiaException e) {
            Log.e(TAG, "Error stopping ar", e);
        }
        System.gc();
    }

    public Activity getActivity() { return activity; }
    public void setActivity(Activity activity) { this.activity = activity; }
    public void onConfigurationChanged() {
        if (vuforiaSession != null)
            vuforiaSession.onConfigurationChanged();
    } // Forwards configuration changes to the AR session

    public boolean isFlashTorchOn() { return torchOn; }
    public boolean setFlashTorchOn(boolean on) {
        boolean mode = false;
        try {
            if (torchOn != on) {
                mode = CameraDevice.getInstance().setFlashTorchMode(on);
                if ( ! mode)
                    Log.e(TAG, "Camera torch unavailable");
            }
            else
                mode = true;
            torchOn = on;
        } catch (Throwable e) {
            mode = false;
            Log.e(TAG, "Camera torch unavailable", e);
        }
        return mode;
    }

    /**
     * Deinitializes each target, then empties the same list object so the renderer and tap
     * handling see no stale entries.
     */
    public void disposeTargets() { // Dispose all the targets
        for( VuforiaTarget target : targets ) {
            target.deinitialize();
        }
        targets.clear();
    }

    /**
     * Chooses the target class by the type string "image", "video" or "object". A null target or
     * any other type adds nothing. Animations are copied into a new list so each built target owns
     * its own list. Object paths are turned into a file URI before construction.
     */
    private void loadTarget(Target target) {
        if (target == null) {
            return;
        }

        if ("image".equals(target.type)) {
            try {
                VuforiaImageTarget t = new VuforiaImageTarget(target.name, target.path, target.position, target.rotation, target.scale);
                if ( target.animations != null )
                    t.animations = new ArrayList<>(target.animations);
                targets.add(t);
            } catch (Exception e) {
                Log.w(TAG, "Error loading image target", e);
            }
        }
        else if ("video".equals(target.type)) {
            try {
                VuforiaVideoTarget t = new VuforiaVideoTarget(target.name, target.path, target.autoplay, target.position, target.rotation, target.scale);
                if ( target.animations != null )
                    t.animations = new ArrayList<>(target.animations);
                targets.add(t);
            } catch (Exception e) {
                Log.w(TAG, "Error loading video target", e);
            }
        }
        else if ("object".equals(target.type)) {
            try {
                VuforiaObjectTarget t = new VuforiaObjectTarget(target.name, new File(target.path).toURI(), target.position, target.rotation, target.scale);
                if ( target.animations != null )
                    t.animations = new ArrayList<>(target.animations);
                targets.add(t);
            }
            catch (Exception e) {
                Log.w(TAG, "Error loading video target", e);
            }
        }
    }

    // Inits the current session with the given markers and chromakeys
    public void initAR(String datasetPath, List<Target> targets, String chromaKey, float chromaKeyThreshold) {
        // These values are read later by doLoadTrackersData and initApplicationAR, so they must be
        // set before the session init below.
        this.datasetPath = datasetPath;
        this.chromaKey = chromaKey;
        this.chromaKeyThreshold = chromaKeyThreshold;

        // Clearing first keeps repeated initAR calls from piling up targets from earlier calls.
        disposeTargets();

        if (targets != null) {
            for (Target target : targets) {
                loadTarget(target);
            }

            // Also register the base targets, each showing the content of one of the
            // given targets, cycling through them.
            if (targets.size() > 0) {
                // Base target names are matched to the given targets by index modulo their count.
                // Example: with three base names and two targets, the base names take the content
                // of targets 0, 1 and 0. If an input target's type is unknown or its load throws,
                // the base targets that copy it are skipped too.
                String[] baseTargets = getResources().getStringArray(R.array.base_targets);
                for (int i = 0; i < baseTargets.length; i++) {
                    int targetIndex = i % targets.size();
                    Target target = new Target();
                    target.name = baseTargets[i];
                    target.type = targets.get(targetIndex).type;
                    target.autoplay = targets.get(targetIndex).autoplay;
                    target.path = targets.get(targetIndex).path;
                    target.position = targets.get(targetIndex).position;
                    target.rotation = targets.get(targetIndex).rotation;
                    target.scale = targets.get(targetIndex).scale;
                    target.animations = targets.get(targetIndex).animations;
                    loadTarget(target);
                }
            }
        }

        // Without a session the targets are still rebuilt, but no AR init is started.
        if (vuforiaSession == null)
            return;
        // A running session is stopped so the new init loads the new dataset path and targets.
        if (vuforiaSession.isARRunning()) {
            try {
                vuforiaSession.stopAR();
            } catch (VuforiaException e) {
                Log.e(TAG, "Error stopping ar", e);
            }
        }
        // Needs a non-null activity, which setActivity must have supplied.
        vuforiaSession.initAR(activity, activity.getRequestedOrientation());
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed here, so the view's own touch handling still
        // runs after the gesture detector has seen it.
        gestureDetector.onTouchEvent(event);
        return false;
    }
    /**
     * Both double-tap callbacks return false, so only onSingleTapConfirmed does any work.
     */
    private GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) { return false; }
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) { return false; }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // The handler is bound to the thread running this callback and is used only for the
            // delayed return to continuous autofocus below.
            final Handler autofocusHandler = new Handler();

            boolean tapped = false;
            // Every target under the tap is handled, not just the first, so overlapping targets
            // each toggle and each notify the listener.
            for (final VuforiaTarget target : targets) {
                if (renderer != null && renderer.isTapInsideTarget(target, event.getX(), event.getY())) {
                    if ( target instanceof VuforiaVideoTarget ) {
                        VuforiaVideoTarget videoTarget = (VuforiaVideoTarget) target;

                        // A video that is not ready is not toggled, but the tap still counts as a
                        // hit and is still reported.
                        if ( videoTarget.isReady() ) {
                            if (videoTarget.mediaState == MediaPlayer.MEDIA_STATE.PAUSED
                                    || videoTarget.mediaState == MediaPlayer.MEDIA_STATE.READY
                                    || videoTarget.mediaState == MediaPlayer.MEDIA_STATE.STOPPED
                                    || videoTarget.mediaState == MediaPlayer.MEDIA_STATE.REACHED_END) {
                                // Pause all other videos before playing this one
                                pauseAll();

                                // A video that reached its end is restarted from position 0.
                                // seekPosition is set back to -1 once play() has been called.
                                if (videoTarget.mediaState == MediaPlayer.MEDIA_STATE.REACHED_END) {
                                    videoTarget.seekPosition = 0;
                                }
                                videoTarget.play();

                                videoTarget.seekPosition = -1;
                            }
                            else if (videoTarget.mediaState == MediaPlayer.MEDIA_STATE.PLAYING) {
                                videoTarget.pause();
                            }
                        }
                    }

                    // Notify the listener of the tap
                    Log.d(TAG, "Target tapped");
                    if (targetListener != null) {
                        targetListener.onTargetTap(target);
                    }

                    // Set for any target type, so any hit skips the refocus below.
                    tapped = true;
                }
            }

            // Unless the user tapped on an object, we request refocus on the current marker
            if ( ! tapped ) {
                // A tap on empty space triggers a one-shot autofocus. After 1000 ms, continuous
                // autofocus is requested again whether or not the trigger worked.
                if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO))
                    Log.e(TAG, "Unable to trigger focus");

                // Generates a Handler to trigger continuous auto-focus after 1 second
                autofocusHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO))
                            Log.e(TAG, "Unable to re-enable continuous auto-focus");
                    }
                }, 1000L);
            }

            // The single tap is always reported as handled, whether it hit a target or caused a
            // refocus.
            return true;
        }
    };
    /**
     * Pauses every video target. Image and object targets are left alone.
     */
    public void pauseAll() {
        for( VuforiaTarget target : targets ) {
            if ( target instanceof VuforiaVideoTarget ) {
                VuforiaVideoTarget videoTarget = (VuforiaVideoTarget) target;
                videoTarget.pause();
            }
        }
    }

    //region implements VuforiaControl
    @Override
    public boolean doInitTrackers() {
        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker = tManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            Log.d(TAG, "Failed to initialize ObjectTracker.");
            return false;
        }
        return true;
    }

    @Override
    public boolean doLoadTrackersData() {
        // Needs doInitTrackers to have created the ObjectTracker; otherwise this returns false
        // before any dataset is created.
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker)tManager.getTracker(ObjectTracker.getClassType());

        if (objectTracker == null) {
            Log.d(TAG, "Failed to load tracking data set because the ObjectTracker has not been initialized.");
            return false;
        }

        // Load the base dataset which contains the marker images
        baseDataset = loadDataset(objectTracker, "ar/BaseDataset.xml", 1);

        // Load the custom dataset if any
        dataset = loadDataset(objectTracker, datasetPath, 2);

        // Succeeds only if the base dataset is activated and the custom dataset is either absent
        // or activated. Example: base activated and custom failed to load gives true; base
        // activated and custom loaded but not activated gives false.
        boolean ret = false;
        if (baseDataset != null && objectTracker.activateDataSet(baseDataset)) {
            Log.d(TAG, "Successfully loaded and activated base dataset.");
            ret = true;
        }
        else {
            Log.d(TAG, "Failed to activate base dataset.");
            ret = false;
        }

        if (dataset != null) {
            if (objectTracker.activateDataSet(dataset)) {
                Log.d(TAG, "Successfully loaded and activated dataset.");
            } else {
                Log.d(TAG, "Failed to activate dataset.");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Returns null if creating or loading the dataset fails, and callers treat null as no dataset.
     */
    private DataSet loadDataset(ObjectTracker objectTracker, String datasetPath, int storageType) {
        // Create a new dataset
        DataSet newDataset = objectTracker.createDataSet();

        if (newDataset == null) {
            Log.d(TAG, "Failed to create a new tracking data.");
            return null;
        }

        // Load the data set from the given path and storage type
        if (!newDataset.load(datasetPath, storageType)) {
            Log.d(TAG, "Failed to load data set.");
            return null;
        }

        return newDataset;
    }

    @Override
    public boolean doStartTrackers() {
        // Starts the tracker, then cloud recognition through its TargetFinder, and only then
        // applies the maxTargets hint.
        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker == null)
            return false;
        objectTracker.start();
        ((ObjectTracker) objectTracker).getTargetFinder().startRecognition();

        // Configure the maximum number of targets to track at the same time
        Vuforia.setHint(HINT.HINT_MAX_SIMULTANEOUS_IMAGE_TARGETS, maxTargets);

        return true;
    }

    @Override
    public boolean doStopTrackers() {
        // Stop the tracker
        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());

        if (objectTracker != null) {
            objectTracker.stop();
            TargetFinder targetFinder = objectTracker.getTargetFinder();
            if (targetFinder != null) {
                targetFinder.stop();
                targetFinder.clearTrackables();
            } else {
                Log.e(TAG,"Tried to stop TargetFinder but was not initialized");
            }
            Log.i(TAG, "Successfully stopped object tracker");
            return true;
        } else {
            Log.e(TAG, "Failed to stop object tracker");
            return false;
        }
    }

    @Override
    public boolean doUnloadTrackersData() {
        // Destroy the data sets:
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker objectTracker = (ObjectTracker)tManager.getTracker(ObjectTracker.getClassType());
        if (objectTracker == null) {
            Log.e(TAG, "Failed to destroy the tracking data set because the ObjectTracker has not been initialized.");
            return false;
        }

        // The custom dataset is unloaded only if the base dataset unloaded, but both fields are
        // cleared either way, so a failed step cannot be retried through them.
        boolean ret = unloadDataset(objectTracker, baseDataset);
        baseDataset = null;

        if ( ret )
            ret = unloadDataset(objectTracker, dataset);
        dataset = null;

        return ret;
    }
    /**
     * A null or inactive dataset counts as success and is not destroyed. Otherwise it must be
     * deactivated before it can be destroyed, and either failure returns false.
     */
    private boolean unloadDataset(ObjectTracker objectTracker, DataSet dataSet) {
        // Destroy the data set:
        if ( dataSet != null && dataSet.isActive()) {
            if (objectTracker.deactivateDataSet(dataSet)) {
                if (objectTracker.destroyDataSet(dataSet)) {
                    return true;
                }
                else {
                    Log.d(TAG, "Failed to destroy the tracking dataset.");
                    return false;
                }
            }
            else {
                Log.d(TAG, "Failed to destroy the tracking dataset because the dataset could not be deactivated.");
                return false;
            }
        }
        return true;
    }

    public void setVuforiaListener(VuforiaListener listener) {
        vuforiaListener = listener;
    }
    /**
     * The field is kept so a renderer built later receives the listener, and an existing renderer
     * is updated at once.
     */
    public void setTargetListener(TargetListener listener) {
        targetListener = listener;
        if (renderer != null) {
            renderer.setTargetListener(listener);
        }
    }

    @Override
    public boolean doDeinitTrackers() {
        // Always reports success, whatever deinitTracker does.
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ObjectTracker.getClassType());
        return true;
    }

    @Override
    public void onInitARDone(VuforiaException e) {
        if (e != null) {
            onInitializationError(e);
        } else {
            initApplicationAR();
            addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            vuforiaSession.startAR();
            renderer.setActive(true);
        }
    }
    @Override
    public void onVuforiaResumed() {
        if (glView != null) {
            try {
                glView.setVisibility(VISIBLE);
                glView.onResume();
            } catch (Exception ex) {
                Log.e(TAG, "Error resuming glview", ex);
            }
        }
    }
    @Override
    public void onVuforiaStarted() {
        // Tries continuous autofocus first, then triggered autofocus, then normal focus, stopping
        // at the first mode the camera accepts.
        if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
            if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO)) {
                CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);
            }
        }
    }
    @Override
    public void onVuforiaUpdate(State state) {
        if (vuforiaListener != null) {
            // Reports the number of trackable results in each frame's state, and only when a
            // listener is set.
            int trackers = state.getTrackableResults().size();
            vuforiaListener.onVuforiaUpdate(trackers);
        }
    }
    //endregion

    // Vuforia-specific init operation
    // Initialize with the renderer
    private void initApplicationAR() {
        boolean keepContext = Vuforia.requiresAlpha();

        // Removes the previous GL view so repeated inits do not stack several views in this
        // layout.
        if (glView != null) removeView(glView);
        glView = new VuforiaGLView(getContext());
        glView.init(keepContext, 16, 0);

        // The renderer receives the listener and chroma values current at this moment. A later
        // setTargetListener updates it, but chroma changes need another init.
        renderer = new TargetRenderer(activity, vuforiaSession, targets, targetListener, chromaKey, chromaKeyThreshold);
        glView.setRenderer(renderer);

        if (targets == null)
            return;

        // Clears render state left from any earlier session: dimensions are reset to zero, video
        // texture ids to -1 and image textures to null.
        for(VuforiaTarget target : targets) {
            target.positiveDimensions = new Vec3F(0,0,0);

            if ( target instanceof VuforiaVideoTarget ) {
                VuforiaVideoTarget t = (VuforiaVideoTarget) target;
                t.playbackTextureID[0] = -1;
            }
            else if ( target instanceof VuforiaImageTarget ) {
                VuforiaImageTarget t = (VuforiaImageTarget) target;
                t.texture = null;
            }
        }
    }
    /**
     * Empty hook that onInitARDone calls with the init error; subclasses override it to react to
     * the failure.
     */
    protected void onInitializationError(VuforiaException exception) {}
}
