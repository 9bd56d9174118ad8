package games.explor.android.vuforia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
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

/**
 * The VuforiaActivity houses the GL view which is used to render overlay views
 * for the recognized targets
 */
public class VuforiaActivity extends Activity implements VuforiaControl {
    private static final String TAG = VuforiaActivity.class.getSimpleName();

    /**
     * Intent parameters
     */
    public static final String EXTRA_TARGETS = "targets";
    public static final String EXTRA_DATASET = "dataset";
    public static final String EXTRA_CHROMA_KEY = "chroma_key";
    public static final String EXTRA_CHROMA_KEY_THRESHOLD = "chroma_key_threshold";

    protected static final int MAX_TARGETS = 5;

    private GestureDetector gestureDetector = null;
    private GestureDetector.SimpleOnGestureListener simpleListener = null;
    private GestureDetector.OnDoubleTapListener  doubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // use the tap position for this project
            boolean isTapHandled = false;
            VuforiaVideoTarget videoPlay = null;

            if(targets != null){
                for(VuforiaTarget target : targets){
                    if(renderer != null && renderer.isTapInsideTarget(target, e.getX(), e.getY())) {

                        if(target instanceof VuforiaVideoTarget){
                            videoPlay = ((VuforiaVideoTarget)target);
                            if(videoPlay.isReady()){
                                if(videoPlay.mediaState == MediaPlayer.MEDIA_STATE.PAUSED || videoPlay.mediaState == MediaPlayer.MEDIA_STATE.READY || videoPlay.mediaState == MediaPlayer.MEDIA_STATE.STOPPED || videoPlay.mediaState == MediaPlayer.MEDIA_STATE.REACHED_END)
                                {
                                    pauseAll();
                                    if (videoPlay.mediaState == MediaPlayer.MEDIA_STATE.REACHED_END) {
                                        videoPlay.seekPosition = 0;
                                    }
                                    videoPlay.play();
                                    videoPlay.seekPosition = -1; // mean want to go on playing
                                } else if(videoPlay.mediaState == MediaPlayer.MEDIA_STATE.PLAYING) {
                                    videoPlay.pause();
                                }
                            }
                        }

                        Log.d(TAG, "Target tapped");
                        if(targetListener != null) {
                            targetListener.onTargetTap(target);
                        }

                        isTapHandled = true;
                    }
                }
            }
            if (!isTapHandled)
            {
                // Auto-focus
                boolean autofocusResult = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
                if (!autofocusResult)
                    Log.e(TAG, "Unable to trigger focus");

                // Generates a Handler to trigger continuous auto-focus
                // after 1 second
                final Handler autofocusHandler = new Handler();
                autofocusHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        boolean result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);

                        if (!result)
                            Log.e(TAG, "Unable to re-enable continuous auto-focus");
                    }
                }, 1000L);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private VuforiaSession vuforiaSession;
    private VuforiaGLView glView;
    private TargetRenderer renderer;
    private ViewGroup container;
    private VuforiaListener vuforiaListener = null;
    private TargetListener targetListener = null;

    protected int maxTargets = 5;
    protected List<VuforiaTarget> targets;

    protected String chromaKey = "#00ff00";
    protected float chromaKeyThreshold = 0.85f;

    private DataSet baseDataset;
    private DataSet dataset;
    protected String datasetPath;

    // Whether the flash torch is currently on or not
    private boolean torchOn = false;

    /**
     * Inflate layout and initialize SDK
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate layout
        setContentView(R.layout.activity_vuforia);
        container = findViewById(R.id.container);

        // initialize targets as an empty list of vuforia objects
        targets = new ArrayList<>();

        vuforiaSession = new VuforiaSession(this);
        vuforiaSession.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // initialize gesture detection for tap/double tap
        simpleListener = new GestureDetector.SimpleOnGestureListener();
        gestureDetector = new GestureDetector(this, simpleListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        // extract parameters from intent
        datasetPath = getIntent().getStringExtra(EXTRA_DATASET);
        ArrayList<Target> targetList = getIntent().getParcelableArrayListExtra(EXTRA_TARGETS);
        chromaKey = getIntent().getStringExtra(EXTRA_CHROMA_KEY);
        chromaKeyThreshold = getIntent().getFloatExtra(EXTRA_CHROMA_KEY_THRESHOLD, -1.0f);

        // Load the targets from the list parameter
        targets.clear();
        if(targetList != null) {
            // Load the targets
            for (Target target : targetList) {
                loadTarget(target);
            }

            if(targetList.size() > 0) {
                // Get the list of targets which should be displayed when no recognized target is displayed
                String[] baseTargets = getResources().getStringArray(R.array.base_targets);

                // As there is no extra information for these targets, take the information
                // from existing targets and adjust the name to fit the video/image
                int targetListLen = targetList.size();
                for (int i = 0; i < baseTargets.length; i++) {
                    int idx = i % targetListLen;
                    Target target = new Target();
                    target.name = baseTargets[i];
                    target.type = targetList.get(idx).type;
                    target.autoplay = targetList.get(idx).autoplay;
                    target.path = targetList.get(idx).path;
                    target.position = targetList.get(idx).position;
                    target.rotation = targetList.get(idx).rotation;
                    target.scale = targetList.get(idx).scale;
                    target.animations = targetList.get(idx).animations;

                    // Load and initialize the base targets
                    loadTarget(target);
                }
            }
        }
    }

    /**
     * Handle pausing or resuming of the application
     */

    @Override
    protected void onResume() {
        super.onResume();
        vuforiaSession.onResume();
    }

    @Override
    protected void onPause() {
        if(targets != null) {
            for (VuforiaTarget target : targets) {
                // Pause video targets and stop media player
                if (target instanceof VuforiaImageTarget) {
                    ((VuforiaImageTarget)target).deinitialize();
                } else if (target instanceof VuforiaVideoTarget) {
                    VuforiaVideoTarget videoTarget = (VuforiaVideoTarget) target;
                    videoTarget.pause();
                    videoTarget.unload();
                } else if (target instanceof VuforiaObjectTarget) {
                    ((VuforiaObjectTarget)target).deinitialize();
                }
            }
        }

        try {
            vuforiaSession.pauseAR();
        } catch (VuforiaException e) {
            Log.e(TAG, "Error pausing ar", e);
        }

        if(glView != null) {
            glView.setVisibility(View.INVISIBLE);
            glView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        vuforiaListener = null;
        targetListener = null;

        if(targets != null) {
            for (VuforiaTarget target : targets) {
                target.deinitialize();
            }
            targets.clear();
        }
        targets = null;

        try {
            vuforiaSession.stopAR();
        } catch (VuforiaException e) {
            Log.e(TAG, "Error stopping ar", e);
        }

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(config);

        vuforiaSession.onConfigurationChanged();
    }

    public boolean isFlashTorchOn() {
        return torchOn;
    }

    /**
     * Control the camera flash torch
     * @param torchOn Enable/Disable flash torch
     */
    public boolean setFlashTorchOn(boolean torchOn) {
        // Check current torch state
        if (this.torchOn != torchOn) {
            // Set new torch state
            if (!CameraDevice.getInstance().setFlashTorchMode(torchOn)) {
                Log.e(TAG, "Camera torch unavailable");
            }
        }
        // Save current torch state
        this.torchOn = torchOn;
        return true;
    }

    /**
     * Load a target based on the type to the list of targets
     * @param target
     */
    private void loadTarget(Target target) {
        if (target == null)
            return;

        if ("image".equals(target.type)) {
            try {
                VuforiaImageTarget imageTarget = new VuforiaImageTarget(target.name, target.path, target.position, target.rotation, target.scale);

                if(target.animations != null) {
                    imageTarget.animations = new ArrayList<>(target.animations);
                }

                targets.add(imageTarget);
            } catch (Exception e) {
                Log.w(TAG, "Error loading image target", e);
            }
        } else if ("video".equals(target.type)) {
            try {
                VuforiaVideoTarget videoTarget = new VuforiaVideoTarget(target.name, target.path, target.autoplay, target.position, target.rotation, target.scale);
                if(target.animations != null) {
                    videoTarget.animations = new ArrayList<>(target.animations);
                }
                targets.add(videoTarget);
            } catch (Exception e) {
                Log.w(TAG, "Error loading video target", e);
            }
        } else if ("object".equals(target.type)) {
            try {
                VuforiaObjectTarget objectTarget = new VuforiaObjectTarget(target.name, new File(target.path).toURI(), target.position, target.rotation, target.scale);
                if(target.animations != null) {
                    objectTarget.animations = new ArrayList<>(target.animations);
                }
                targets.add(objectTarget);
            } catch (Exception e) {
                Log.w(TAG, "Error loading video target", e);
            }
        }
    }

    /**
     * Handle touch gestures for taps/double-taps on the screen
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void pauseAll() {
        if(renderer != null) {
            renderer.pauseAll();
        }
    }

    /**
     * Initializes the AR application components
     */
    private void initApplicationAR() {
        int depthSize = 16;
        int stencilSize = 0;

        // check for translucency support on the device.
        // if we can use the alpha channel, use it!
        // mainly done so because emulator, although being on PC GPU, supports only opaque surface
        boolean translucent = Vuforia.requiresAlpha();

        // Initialize GLSurfaceView, set renderer and background
        glView = new VuforiaGLView(this);
        glView.init(translucent, depthSize, stencilSize);

        renderer = new TargetRenderer(this, vuforiaSession, targets, targetListener, chromaKey, chromaKeyThreshold);
        glView.setRenderer(renderer);

        if(targets != null) {
            for(VuforiaTarget target : targets) {
                // Initialize the GL position of the target
                target.positiveDimensions = new Vec3F(0, 0, 0);

                // Initialize the GL textures
                if (target instanceof VuforiaVideoTarget) {
                    VuforiaVideoTarget videoTarget =  ((VuforiaVideoTarget)target);
                    videoTarget.playbackTextureID[0] = -1;
                } else if (target instanceof VuforiaImageTarget) {
                    ((VuforiaImageTarget)target).texture = null;
                }
            }
        }
    }

    @Override
    public boolean doInitTrackers() {
        // Indicate if the trackers were initialized correctly
        boolean result = true;

        // Initialize the image tracker
        TrackerManager trackerManager = TrackerManager.getInstance();
        Tracker tracker = trackerManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null) {
            Log.d(TAG, "Failed to initialize ObjectTracker.");
            result = false;
        }

        return result;
    }

    @Override
    public boolean doLoadTrackersData() {
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker imageTracker = (ObjectTracker) tManager.getTracker(ObjectTracker.getClassType());
        if (imageTracker == null) {
            Log.d(TAG, "Failed to load tracking data set because the ObjectTracker has not been initialized.");
            return false;
        }

        // Load the base dataset
        baseDataset = loadDataset(imageTracker, "ar/BaseDataset.xml", DataSet.STORAGE_APPRESOURCE);

        // Load the data set
        dataset = loadDataset(imageTracker, datasetPath, DataSet.STORAGE_ABSOLUTE);

        if ((baseDataset == null) || !imageTracker.activateDataSet(baseDataset)) {
            Log.d(TAG, "Failed to activate dataset.");
        } else {
            Log.d(TAG, "Successfully loaded and activated dataset.");
        }

        if ((dataset == null) || !imageTracker.activateDataSet(dataset)) {
            Log.d(TAG, "Failed to activate dataset.");
        } else {
            Log.d(TAG, "Successfully loaded and activated dataset.");
        }

        return true;
    }

    private DataSet loadDataset(ObjectTracker imageTracker, String dataSetFileName, int storageType) {
        DataSet dataSet = imageTracker.createDataSet();
        if (dataSet == null) {
            Log.d(TAG, "Failed to create a new tracking data.");
            return null;
        }

        if (!dataSet.load(dataSetFileName, storageType)) {
            Log.d(TAG, "Failed to load data set.");
            return null;
        }

        return dataSet;
    }

    @Override
    public boolean doStartTrackers() {
        // Indicate if the tracker was started correctly
        boolean result = true;

        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if(objectTracker != null) {
            objectTracker.start();

            // Start recognition
            TargetFinder targetFinder = ((ObjectTracker) objectTracker).getTargetFinder();
            targetFinder.startRecognition();

            Vuforia.setHint(0, maxTargets);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean doStopTrackers() {
        // Indicate if the trackers were stopped correctly
        boolean result = true;

        Tracker objectTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (objectTracker != null) {
            objectTracker.stop();

            // Stop recognition
            TargetFinder targetFinder = ((ObjectTracker) objectTracker).getTargetFinder();
            if(targetFinder != null) {
                targetFinder.stop();
		targetFinder.clearTrackables();
            } else {
                Log.e(TAG, "Tried to stop TargetFinder but was not initialized");
            }

            Log.i(TAG, "Successfully stopped object tracker");
        } else {
            Log.e(TAG, "Failed to stop object tracker");
            result = false;
        }

        return result;
    }

    @Override
    public boolean doUnloadTrackersData() {
        boolean result = true;

        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker imageTracker = (ObjectTracker) tManager
                .getTracker(ObjectTracker.getClassType());

        if (imageTracker == null)
        {
            Log.d(
                    TAG,
                    "Failed to destroy the tracking data set because the ObjectTracker has not"
                            + " been initialized.");
            return false;
        }

        if (!unloadDataset(imageTracker, baseDataset))
            result = false;
        baseDataset = null;

        if (result) {
            if (!unloadDataset(imageTracker, dataset))
                result = false;
        }
        dataset = null;

        return result;
    }

    private boolean unloadDataset(ObjectTracker imageTracker, DataSet dataset) {
        if (dataset != null && dataset.isActive()) {
            if (!imageTracker.deactivateDataSet(dataset)) {
                Log.d(TAG, "Failed to destroy the tracking dataset because the dataset could not be deactivated.");
                return false;
            }
            if (!imageTracker.destroyDataSet(dataset)) {
                Log.d(TAG, "Failed to destroy the tracking dataset.");
                return false;
            }
        }

        return true;
    }

    public void setVuforiaListener(VuforiaListener vuforiaListener) {
        this.vuforiaListener = vuforiaListener;
    }

    public void setTargetListener(TargetListener targetListener) {
        this.targetListener = targetListener;
        if (renderer != null) {
            renderer.setTargetListener(targetListener);
        }
    }

    @Override
    public boolean doDeinitTrackers() {
        return TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
    }

    @Override
    public void onInitARDone(VuforiaException exception) {
        if (exception != null) {
            onInitializationError(exception);
            return;
        }

        initApplicationAR();
        container.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );

        vuforiaSession.startAR();

        renderer.setActive(true);
    }

    /**
     * Show and resume the GL view once the vuforia session has resumed
     */
    @Override
    public void onVuforiaResumed() {
        if(glView != null) {
            glView.setVisibility(View.VISIBLE);
            glView.onResume();
        }
    }

    /**
     * Called once Vuforia has started from the SDK
     */
    @Override
    public void onVuforiaStarted() {
        // the pragma below disables the lint for the return value of setFocusMode(mode)
        //noinspection ResultOfMethodCallIgnored
        if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
            //noinspection ResultOfMethodCallIgnored
            if (!CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO)) {
                //noinspection ResultOfMethodCallIgnored
                CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);
            }
        }
    }

    @Override
    public void onVuforiaUpdate(State state) {
        if (vuforiaListener != null) {
            vuforiaListener.onVuforiaUpdate(state.getTrackableResults().size());
        }
    }

    protected void onInitializationError(VuforiaException exception) {

    }
}
