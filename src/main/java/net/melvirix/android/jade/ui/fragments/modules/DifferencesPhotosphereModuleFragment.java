/*
 * Runs a timed spot-the-differences game on a 360° photo. An Oculus viewer drawn in a
 * GLSurfaceView asks for its texture, and the fragment downloads the module picture, shrinks it
 * with MaxSizeTransform and then animates the camera into place. Each tap on bare sphere records a
 * PhotosphereDifference and adds a marker widget, and a tap on a marker removes both. The marks
 * and the start time are kept in the saved instance state. When the time limit runs out or the
 * player confirms, the marks are passed to the validation fragment.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.Transform;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.oculus.OCDirectorCamUpdate;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHitEvent;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.models.position.OCMutablePosition;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.plugins.hotspot.OCView;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

/**
 * Relies on the module, handler, scenarioId and moduleId members it inherits; the touch listener,
 * the timer runnable and the picture callbacks all read and change the same mDifferences and
 * mSpots lists.
 */
public class DifferencesPhotosphereModuleFragment extends ModuleFragment<DifferencesPhotosphereModule> implements View.OnClickListener {
    private static final String TAG = DifferencesPhotosphereModuleFragment.class.getSimpleName();
    /**
     * Bundle keys for the start timestamp and the parcelable list of marks; onCreate and
     * onViewCreated read them back.
     */
    private static final String STATE_START_TIME = "start_time";
    private static final String STATE_DIFFERENCES = "differences";
    /**
     * Bounds in milliseconds for the gap between timer ticks; as the elapsed time grows, the gap
     * is eased from the max toward the min.
     */
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;
    /**
     * Drawn size of each marker widget, in the viewer's own units, used for both width and height.
     */
    private static final float WIDGET_SIZE = 0.3F;


    private Oculus mOculus;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabNavMode;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private GLSurfaceView mGlView;
    private ProgressBar mProgress;
    private ValueAnimator animator;
    private ImageView mCover;
    private Resource mPicture;
    private Future mPictureRequest;
    /**
     * Marker widgets now in the viewer; cleared and rebuilt from mDifferences in onViewCreated,
     * and searched by tag when the oldest mark is dropped.
     */
    private List<SpotWidgetView> mSpots = new LinkedList<>();
    /**
     * Set while the camera animation runs, so the touch listener ignores every hit during that
     * time.
     */
    private boolean mIgnoreWidgets;
    private View mModuleConfirmation;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mExtraUI;
    /**
     * Logo hotspot positions at y -1 and y 1, one below and one above the camera, turned to
     * opposite yaws.
     */
    private OCPosition mBottomLogoPosition = OCPosition.newInstance().setY(-1).setYaw(-90);
    private OCPosition mTopLogoPosition = OCPosition.newInstance().setY(1).setYaw(90);
    /**
     * Player marks in the order they were placed, so index 0 is always the oldest; this list is
     * what gets saved and passed to validation.
     */
    private ArrayList<PhotosphereDifference> mDifferences = new ArrayList<>();
    /**
     * Epoch milliseconds when the round began; 0 means not set yet, and onCreate replaces it with
     * the current time.
     */
    private long mStartTime = 0;
    /**
     * Time of the last tick sound; 0 means no tick has played yet, so the first timer pass ticks
     * at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    /**
     * Timer loop that runs about every 25 ms. It updates the countdown text, eases the tick gap
     * and ends the round at zero. Example: with a 60 s limit and 50 s gone, remaining is 60000 -
     * 50000 = 10000, which is not above 10000, so the second branch runs.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // The loop keeps posting itself even while this check fails, as long as a handler
            // exists; only the timeout branch's return or validate's callback purge stops it.
            if(mStartTime > 0 &&  module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long time = now - mStartTime;
                long remaining = (module.timeLimit * 1000 - time);

                // Start value BEEP_INTERVAL_MAX, change MIN - MAX = -1800 and duration equal to
                // the full limit, so the tick gap shrinks from 2000 toward 200 ms as the deadline
                // nears.
                mBeepInterval = (long) mBeepEasing.easeIn(time, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

                // Above 10 s the text is set with false as the second flag and below that with
                // true; at zero or less the time is pinned to 0.
                if(remaining > 10000) {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                } else if(remaining > 0) {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                } else {
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    // Returning here skips the repost below, and validate also clears all handler
                    // callbacks, so the loop ends after the buzzer.
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                }

                // Plays a tick on the first pass or once the current eased gap has passed since
                // the last tick, so ticks come faster near the end.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            if(handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Texture provider for the logo hotspots: it decodes the URI straight into a bitmap with Ion
     * and hands it to the texture callback. On an error it only logs, and the callback is never
     * called.
     */
    private Oculus.IImageLoadProvider mLogoLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
            Ion.with(getActivity()).load(uri.toString()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    if (e != null) {
                        Log.e(TAG, "Error loading image", e);
                    } else {
                        try {
                            callback.texture(result);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error loading image", ex);
                        }
                    }
                }
            });
        }
    };

    /**
     * Two-stage texture provider: it first downloads the URI to a local file with ResourceLoader,
     * then decodes that file with Ion and passes the bitmap on.
     */
    private Oculus.IImageLoadProvider mImageLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(final Uri uri, final OCBitmapTexture.Callback callback) {
            ResourceLoader.downloadFile(getActivity(), uri.toString()).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    if( e != null) {
                        Log.e(TAG, "Error loading image", e);
                    }

                    // Stops quietly when the download gave no file or the fragment is no longer
                    // attached, because Ion.with needs the activity.
                    if(file == null || getActivity() == null) {
                        return;
                    }

                    Ion.with(getActivity()).load(file).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                            } else {
                                try {
                                    callback.texture(result);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error loading image", ex);
                                }
                            }
                        }
                    });
                }
            });
        }
    };


    /**
     * Builds the fragment with the scenario and module ids stored in its arguments under the keys
     * "scenario" and "module".
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ModuleFragment fragment = new DifferencesPhotosphereModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the start time so that a recreated fragment continues the same countdown instead of
     * restarting it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        // No saved time means this is a fresh round, so the clock starts now.
        if(mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }

        System.gc();
    }

    /**
     * Saves the start time only once it is set, together with the full marks list, so markers and
     * the countdown survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }

        if(mDifferences != null) {
            outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_photosphere_module, container, false);
    }

    /**
     * Order matters here: restore the state, bind the views and wire the click listeners (done
     * even without a module), then load the content, theme the views, build the viewer, add the
     * touch listener, set the initial camera pose, rebuild the markers and start the timer.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The start time is read again here because onCreate may not have had a bundle; the marks
        // are restored only here.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_START_TIME)) {
                mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
            if(savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        }

        // getParcelableArrayList returns null when the key is missing, and the code below iterates
        // and appends to this list.
        if(mDifferences == null) {
            mDifferences = new ArrayList<>();
        }

        mGlView = (GLSurfaceView) view.findViewById(R.id.glview);
        mCover = (ImageView)view.findViewById(R.id.cover);
        mProgress = (ProgressBar)view.findViewById(android.R.id.progress);
        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView)view.findViewById(R.id.instruction);
        mFabNavMode = (FloatingActionButton)view.findViewById(R.id.fab_nav_mode);
        mFabContinue = (FloatingActionButton)view.findViewById(R.id.fab_continue);

        mTimerText = (CountingTimerView)view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView)view.findViewById(R.id.timer_circle);
        mExtraUI = (ViewGroup)view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabNavMode.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module only the click wiring stays in place; no picture, viewer or timer is
        // set up.
        if(module == null) {
            return;
        }

        // The touch listener compares against module.differences.size(), so it must not be null.
        if(module.differences == null) {
            module.differences = new ArrayList<>();
        }

        playMusic();

        // Clears any earlier image before the optional cover starts loading.
        mCover.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(module.cover)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.cover), mCover);
        }

        // Must be set before initOcculus, because the viewer's bitmap provider passes mPicture to
        // loadPicture.
        mPicture = DataProvider.getResource(module.picture);

        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // Runs after the views are bound, since applyTheme uses them.
        applyTheme();

        initOcculus();

        if(mOculus != null) {
            mOculus.setTouchPickListener(new Oculus.ITouchPickListener() {
                @Override
                public void onHotspotHit(OCHitEvent event) {
                    // Hits are ignored while the camera animation runs, as well as on a null event
                    // or missing lists.
                    if (!mIgnoreWidgets && event != null && mDifferences != null && module.differences != null) {

                        // A hit with no hotspot is a tap on the bare photo, which adds a new mark.
                        if (event.getHotspot() == null) {

                            // Caps the marks at the module's number of differences. Example: with
                            // 3 expected and 3 placed, a fourth tap first removes mark 0 and its
                            // widget, then appends the new one, so 3 remain.
                            if(mDifferences.size() > 0 && mDifferences.size() >= module.differences.size()) {
                                PhotosphereDifference difference = mDifferences.remove(0);
                                String id = difference._id;
                                SpotWidgetView toRemove = null;
                                // A widget's tag equals the _id of its mark, which is how the two
                                // are matched.
                                for(SpotWidgetView spotWidget : mSpots) {
                                    if(id.equals(spotWidget.getTag())) {
                                        toRemove = spotWidget;
                                        break;
                                    }
                                }
                                if(toRemove != null && mOculus != null) {
                                    mOculus.removePlugin(toRemove);
                                }
                            }


                            // Components of the touch ray's direction, which are turned into
                            // angles below.
                            float x = event.getRay().getDir().getX();
                            float z = event.getRay().getDir().getZ();
                            float y = event.getRay().getDir().getY();

                            // Yaw is the heading around the vertical axis and pitch is the
                            // elevation. Example: direction (1, 0, 0) gives yaw -90 and pitch 0,
                            // and the three lines below then give the point (-1, 0, 0).
                            float yaw = -(float) Math.toDegrees(Math.atan2(x, z));
                            float pitch = (float) Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));

                            // Project the touched direction back onto the unit sphere
                            x = (float) (Math.sin(Math.toRadians(-yaw)) * (float) -Math.cos(Math.toRadians(pitch)));
                            y = -(float) Math.sin(Math.toRadians(pitch));
                            z = (float) ((float) -Math.cos(Math.toRadians(pitch)) * Math.cos(Math.toRadians(-yaw)));

                            // The current millisecond timestamp becomes the shared id that links
                            // this mark to its widget tag.
                            String id = String.valueOf(System.currentTimeMillis());
                            // The widget gets pitch -yaw and yaw -pitch; the record below stores
                            // the same swapped pair, so the rebuild loop later gives a restored
                            // marker the same pose.
                            addSpotWidget(id, OCPosition.newInstance().setX(x).setY(y).setZ(z).setPitch(-yaw).setYaw(-pitch));

                            PhotosphereDifference difference = new PhotosphereDifference();
                            difference._id = id;
                            difference.x = x;
                            difference.y = y;
                            difference.z = z;
                            difference.yaw = -pitch;
                            difference.pitch = -yaw;

                            mDifferences.add(difference);
                        } else if (event.getHotspot() instanceof SpotWidgetView) {
                            mOculus.removePlugin((OCView) event.getHotspot());
                            String id = event.getHotspot().getTag();
                            if (id != null && mDifferences != null) {
                                Iterator<PhotosphereDifference> iterator = mDifferences.iterator();
                                while (iterator.hasNext()) {
                                    PhotosphereDifference difference = iterator.next();
                                    if (difference._id.equals(id)) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        // Initial camera pose, set before the picture arrives; animateCamera later animates from
        // these values to the module's view.
        mOculus.updateCamera().setEyeZ(1).setNearScale(-0.5f).setPitch(90).setYaw(90).setRoll(0);

        // The views are new, so the widgets are created again from the restored marks.
        mSpots.clear();
        for(PhotosphereDifference difference : mDifferences) {
            addSpotWidget(difference._id, OCPosition.newInstance().setX(difference.x).setY(difference.y).setZ(difference.z).setPitch(difference.pitch).setYaw(difference.yaw));
        }

        // Sets up the countdown only for timed modules. The passed time comes from mStartTime, so
        // a restored fragment resumes mid-round: for example, with a 60 s limit started 20 s ago,
        // the circle begins at 20000 of 60000 ms.
        if(module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

            mTimerText.setTime(module.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);

            // Posting with no delay runs the first timer pass right away.
            if (handler != null) {
                handler.postDelayed(mUpdateTime, 0);
            }
        }
    }
    /**
     * Animates near scale and eye Z down to 0 and turns toward the module's rotation: x moves
     * pitch, z sets yaw and y sets roll. Example: with no rotation and orientation 0, pitch stays
     * 90, yaw goes from 90 to 0 and roll stays 0.
     */
    private void animateCamera() {
        OCDirectorCamUpdate directorCam = mOculus.updateCamera();
        PropertyValuesHolder nearHolder = PropertyValuesHolder.ofFloat("near", directorCam.getNearScale(), 0);
        PropertyValuesHolder eyeZHolder = PropertyValuesHolder.ofFloat("eyeZ", directorCam.getEyeZ(), 0);
        float rotX = 0;
        float rotY = 0;
        float rotZ = 0;
        if(module.rotation != null) {
            rotX = module.rotation.x;
            rotY = module.rotation.y;
            rotZ = module.rotation.z;
        }
        // The pitch target is offset by 90 and by module.orientation, on top of the rotation's x
        // part.
        PropertyValuesHolder pitchHolder = PropertyValuesHolder.ofFloat("pitch", directorCam.getPitch(), 90 + rotX - module.orientation);
        PropertyValuesHolder yawHolder = PropertyValuesHolder.ofFloat("yaw", directorCam.getYaw(), rotZ);
        PropertyValuesHolder rollHolder = PropertyValuesHolder.ofFloat("roll", directorCam.getRoll(), rotY);

        startCameraAnimation(directorCam, nearHolder, eyeZHolder, pitchHolder, yawHolder, rollHolder);
    }

    /**
     * Adds a 0.2-sized hotspot showing the launcher icon, loaded through mLogoLoader and tagged
     * with id. loadPicture calls it once for each logo position after a decode.
     */
    private void addLogo(String id, OCPosition position) {
        OCHotspotBuilder builder = OCHotspotBuilder.create(mLogoLoader).provider(getActivity(), R.mipmap.ic_launcher).size(0.2f, 0.2f).tag(id).position(position);
        OCSimpleHotspot logo = new OCSimpleHotspot(builder);
        mOculus.addPlugin(logo);
    }


    /**
     * Draws a DifferenceView in the theme's primary colour into a 300x300 view texture shown at
     * WIDGET_SIZE. The widget is added to mSpots and to the viewer so it can be found later by its
     * tag.
     */
    private void addSpotWidget(String id, OCMutablePosition position) {

        DifferenceView differenceView = new DifferenceView(getActivity());
        differenceView.setColor(Theme.getInstance().colorPrimary);

        OCViewBuilder builder = OCViewBuilder.create().provider(differenceView, 300, 300).tag(id).size(WIDGET_SIZE, WIDGET_SIZE).position(position);
        SpotWidgetView spot = new SpotWidgetView(builder);
        mSpots.add(spot);
        mOculus.addPlugin(spot);
    }

    /**
     * Callers must pass holders named near, eyeZ, pitch, yaw and roll, because the update listener
     * reads all five by name on each frame.
     */
    private void startCameraAnimation(final OCDirectorCamUpdate cameraUpdate, PropertyValuesHolder... values) {

        // Cancels an earlier animation so that two animators never write to the camera at the same
        // time.
        if(animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofPropertyValuesHolder(values).setDuration(2000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float near = (float) animation.getAnimatedValue("near");
                float eyeZ = (float) animation.getAnimatedValue("eyeZ");
                float pitch = (float) animation.getAnimatedValue("pitch");
                float yaw = (float) animation.getAnimatedValue("yaw");
                float roll = (float) animation.getAnimatedValue("roll");

                cameraUpdate.setEyeZ(eyeZ).setNearScale(near).setPitch(pitch).setYaw(yaw).setRoll(roll);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Touch marks are blocked from start to end, so taps during the move add no stray
                // points.
                mIgnoreWidgets = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIgnoreWidgets = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Resumes rendering and eye picking and restarts the timer loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mOculus != null) {
            mOculus.onResume(getActivity());
            mOculus.setEyePickEnable(true);
        }

        if(module != null && module.timeLimit > 0 && handler != null) {
            // Removing the callback before posting keeps only one loop running; otherwise each
            // resume would add another 25 ms loop and ticks would double.
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // mExtraUI is cast here, so the extra_ui layout view must be a CardView.
        Theme.getInstance().apply((CardView)mExtraUI);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mFabNavMode);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    /**
     * Pauses the renderer and eye picking and stops the continue-button animation before the base
     * pause runs.
     */
    @Override
    public void onPause() {
        if(mOculus != null) {
            mOculus.onPause(getActivity());
            mOculus.setEyePickEnable(false);
        }

        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onPause();
    }

    /**
     * Cancels the picture request and destroys the viewer before the base view teardown.
     */
    @Override
    public void onDestroyView() {
        cancelPendingRequests();

        if(mOculus != null) {
            mOculus.onDestroy();
        }
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroyView();
    }

    /**
     * Ends the round. Clearing every queued handler message also stops the timer loop, and the
     * audio players are released before the validation fragment takes over the container with the
     * current marks.
     */
    private void validate() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseSoundPlayer();
        releaseAudioPlayer();

        try {
            // Uses commitAllowingStateLoss because this can run from the timer after the state is
            // saved; any failure is only logged.
            getFragmentManager().beginTransaction().replace(R.id.container, DifferencesPhotosphereModuleValidationFragment.newInstance(scenarioId, moduleId, mDifferences)).addToBackStack(null).commitAllowingStateLoss();
        } catch(Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }

    /**
     * Continue opens the confirmation overlay and confirm validates; cancel, or a tap on the
     * overlay itself, closes it.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            showConfirmation();
        } else if(v.getId() == R.id.fab_nav_mode) {
            switchNavMode();
        } else if(v.getId() == R.id.fab_confirm) {
            validate();
        } else if(v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if(v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * mPictureRequest holds the download first and the decode later, so this cancels whichever
     * stage is in progress.
     */
    private void cancelPendingRequests() {
        if(mPictureRequest != null) {
            try {
                mPictureRequest.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }
    }

    /**
     * Passes orientation changes to the viewer.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mOculus != null) {
            mOculus.onOrientationChanged(getActivity());
        }
    }

    /**
     * Builds the viewer on mGlView with the given display and interaction mode codes and eye
     * picking turned on. If the device lacks support, it switches to mode 2 and hides the nav
     * button. The texture is supplied on demand by loadPicture.
     */
    private void initOcculus() {
        int displayMode = 101;
        int interactiveMode = 1;
        mOculus = Oculus.with(getActivity()).ifNotSupport(new Oculus.INotSupportCallback() {
            @Override
            public void onNotSupport(int notSupportCode) {
                mOculus.switchInteractiveMode(getActivity(), 2);
                mFabNavMode.hide();
            }
        }).displayMode(displayMode).interactiveMode(interactiveMode).eyePickEnabled(true).asBitmap(new Oculus.IBitmapProvider() {
            @Override
            public void onProvideBitmap(OCBitmapTexture.Callback callback) {
                loadPicture(mPicture, callback);
            }
        }).build(mGlView);

        updateNavModeButton();
    }

    /**
     * Toggles to mode 1 from mode 2 and to mode 2 from any other mode, then refreshes the icon.
     */
    private void switchNavMode() {
        if(mOculus != null) {
            mOculus.switchInteractiveMode(getActivity(), mOculus.getInteractiveMode() == 2 ? 1 : 2);
        }

        updateNavModeButton();
    }
    /**
     * Shows the finger icon for mode 1 and the sensors icon for every other mode.
     */
    private void updateNavModeButton() {
        if(mOculus != null) {
            if (mOculus.getInteractiveMode() == 1) {
                mFabNavMode.setImageResource(R.drawable.ic_nav_finger);
            } else {
                mFabNavMode.setImageResource(R.drawable.ic_nav_sensors);
            }
        }
    }

    /**
     * Loads the photo in two stages: download the best available variant to a file, then decode it
     * no larger than the viewer's maximum texture size. On completion it sizes the texture, hands
     * it over, animates the camera and adds the logos.
     */
    private void loadPicture(Resource resource, final OCBitmapTexture.Callback callback) {
        mProgress.setVisibility(View.VISIBLE);

        // A new load cancels the previous one, so only the latest request reaches the callback.
        if(mPictureRequest != null) {
            mPictureRequest.cancel(true);
        }

        if(resource != null) {
            String uri = ResourceLoader.getBestAvailableResource(getActivity(), resource);
            // With no usable URI there is nothing to fetch, so the spinner is hidden and the
            // camera stays in its initial pose.
            if(uri == null) {
                mProgress.setVisibility(View.GONE);
                return;
            }
            mPictureRequest = ResourceLoader.downloadFile(getActivity(), uri);

            mPictureRequest.setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    if( e != null) {
                        Log.e(TAG, "Error loading photosphere picture", e);
                    }

                    if(file == null || getActivity() == null) {
                        mProgress.setVisibility(View.GONE);
                        return;
                    }

                    // Both limits come from the texture callback; smartSize(false) stops Ion's own
                    // resizing so that only MaxSizeTransform caps the size.
                    mPictureRequest = Ion.with(getActivity()).load(file).withBitmap().transform(new MaxSizeTransform(callback.getMaxTextureSize(), callback.getMaxTextureSize())).smartSize(false).asBitmap();
                    mPictureRequest.setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            mProgress.setVisibility(View.GONE);

                            if(e != null) {
                                Log.e(TAG, "Error loading photosphere picture", e);
                            }

                            if (result != null) {
                                try {
                                    if (mOculus != null) {
                                        // The viewer is told the new dimensions before it receives
                                        // the bitmap.
                                        mOculus.onTextureResize(result.getWidth(), result.getHeight());
                                    }

                                    if (callback != null) {
                                        callback.texture(result);
                                    }
                                } catch(OutOfMemoryError ex) {
                                    Log.e(TAG, "OutOfMemoryError loading photosphere picture", ex);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error loading photosphere picture", ex);
                                }
                            }
                            // Runs after every finished decode, even a failed one, so the camera
                            // still moves away from its initial pose.
                            animateCamera();

                            if (module != null && module.displayLogo) {
                                addLogo("bottom_logo", mBottomLogoPosition);
                                addLogo("top_logo", mTopLogoPosition);
                            }
                        }
                    });
                }
            });
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    /**
     * Timed modules block going back; untimed ones defer to the base class.
     */
    @Override
    public boolean canGoBack() {
        if(module == null || module.timeLimit <= 0) {
            return super.canGoBack();
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open confirmation overlay, but the key is still passed to the base
        // class.
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Shrinks a bitmap to fit inside maxWidth x maxHeight while keeping its aspect ratio. Example:
     * 8192x4096 with both limits 4096 gives scales 2 and 1, both sides are divided by 2, and the
     * result is 4096x2048.
     */
    public static class MaxSizeTransform implements Transform {
        final int maxWidth;
        final int maxHeight;
        /**
         * Bitmap filtering gives a smoother downscale than nearest-pixel sampling.
         */
        final Paint bilinearSamplingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public MaxSizeTransform(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public Bitmap transform(Bitmap b) {
            Bitmap.Config c = b.getConfig();
            // getConfig can return null for some bitmaps, so ARGB_8888 is used for the copy.
            if (c == null) {
                c = Bitmap.Config.ARGB_8888;
            }
            final int bw = b.getWidth();
            final int bh = b.getHeight();

            // A bitmap that already fits is returned as the same object, with no copy.
            if(bw <= maxWidth && bh <= maxHeight) {
                return b;
            }

            int scaledWidth;
            int scaledHeight;

            float precisedWScale = bw/(float)maxWidth;
            float precisedHScale = bh/(float)maxHeight;

            // The larger ratio belongs to the side that overflows most, and dividing both sides by
            // it brings that side exactly to its limit; the int cast drops any fraction.
            if(precisedWScale > precisedHScale) {
                scaledWidth = (int) (bw/precisedWScale);
                scaledHeight = (int) (bh/precisedWScale);
            } else {
                scaledWidth = (int) (bw/precisedHScale);
                scaledHeight = (int) (bh/precisedHScale);
            }

            float widthWiggle = (scaledWidth - b.getWidth())/2f;
            float heightWiggle = (scaledHeight - b.getHeight())/2f;

            RectF targetRect = new RectF(0, 0, scaledWidth, scaledHeight);

            Bitmap b2 = Bitmap.createBitmap(scaledWidth, scaledHeight, c);
            Canvas canvas = new Canvas(b2);

            // A null source rect draws the whole bitmap stretched into the target rect.
            canvas.drawBitmap(b, null, targetRect, bilinearSamplingPaint);
            return b2;
        }

        @Override
        public String key() {
            return maxWidth + "x" + maxHeight;
        }
    }

    /**
     * A distinct subclass lets the touch listener use instanceof to tell marker widgets from logo
     * hotspots.
     */
    public static class SpotWidgetView extends OCView {

        public SpotWidgetView(OCViewBuilder builder) {
            super(builder);
        }
    }
}
