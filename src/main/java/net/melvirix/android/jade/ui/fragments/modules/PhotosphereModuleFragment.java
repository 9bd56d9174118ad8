/*
 * Displays a module's picture inside a GL view built with the Oculus library, overlays the
 * module's image and label widgets as hotspots, and turns touch and gaze hits on them into module
 * actions. onViewCreated wires the views, starts music, and builds the Oculus instance with a
 * bitmap provider that downloads mPicture. Once that bitmap arrives, the camera is animated from
 * its starting pose and the logos and widgets are added. Both hit listeners find the widget whose
 * _id equals the hotspot tag and pass its actions to handleActions, which plays sounds itself and
 * hands the remaining queue to the host callbacks. mIgnoreWidgets blocks hits while the camera
 * moves, and mPictureRequest and mSoundRequest hold the current futures so they can be cancelled.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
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
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.PhotosphereImageWidget;
import net.melvirix.android.jade.models.modules.PhotosphereLabelWidget;
import net.melvirix.android.jade.models.modules.PhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereWidget;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.OculusReticle;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.oculus.GLTextureView;
import net.melvirix.android.oculus.OCDirectorCamUpdate;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHitEvent;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.models.position.OCMutablePosition;
import net.melvirix.android.oculus.plugins.OCAbsPlugin;
import net.melvirix.android.oculus.plugins.OCWidgetPlugin;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.plugins.hotspot.OCView;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class PhotosphereModuleFragment extends ModuleFragment<PhotosphereModule> {

    private static final String TAG = PhotosphereModuleFragment.class.getSimpleName();
    private Oculus mOculus;

    private CardView mInstructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabNavMode;
    private GLTextureView mGlView;
    private ImageView mCover;
    private FloatingActionButton mFabContinue;
    private OculusReticle mReticle;
    private AudioPlayer mActionAudioPlayer;
    private ProgressBar mProgress;
    private Resource mPicture;
    private ValueAnimator animator;
    /**
     * Minimum gap in milliseconds before gazing at the same widget fires its onFocus actions
     * again. A different widget fires at once.
     */
    private static final int FOCUS_INTERVAL_MIN = 2_000;
    /**
     * Tag of the widget that last fired onFocus and the time it fired. A touch hit clears both, so
     * the next gaze at that widget fires immediately.
     */
    private String mLastFocusedWidget;
    private long mLastFocus;
    /**
     * Set while the camera animation runs. Both hit listeners return early while it is set, so no
     * widget fires during the intro move.
     */
    private boolean mIgnoreWidgets;
    /**
     * Hotspots and views added to the Oculus scene by addLogo and addWidget. addTestWidget does
     * not record its view here.
     */
    private List<OCAbsPlugin> mPlugins = new LinkedList<>();
    /**
     * Fixed poses for the two launcher-icon logos: one below the viewer at y -1 with yaw -90, and
     * one above at y 1 with yaw 90.
     */
    private OCPosition mBottomLogoPosition = OCPosition.newInstance()
            .setY(-1)
            .setYaw(-90);
    private OCPosition mTopLogoPosition = OCPosition.newInstance()
            .setY(1)
            .setYaw(90);

    /**
     * Hold the current download or decode future so a newer request or cancelPendingRequests can
     * cancel it.
     */
    private Future mSoundRequest;
    private Future mPictureRequest;

    /**
     * Builds the fragment with the scenario and module ids stored in its arguments under the keys
     * "scenario" and "module". The base class is expected to read them back into module.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        PhotosphereModuleFragment fragment = new PhotosphereModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photosphere_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActionAudioPlayer = new AudioPlayer(getActivity());
        mGlView = view.findViewById(R.id.glview);
        mCover = view.findViewById(R.id.cover);
        mReticle = view.findViewById(R.id.reticle);
        mProgress = view.findViewById(android.R.id.progress);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabNavMode = view.findViewById(R.id.fab_nav_mode);
        mFabContinue = view.findViewById(R.id.fab_continue);

        mFabNavMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchNavMode();
            }
        });

        mFabContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextModule();
            }
        });

        // Both click listeners are attached before this check, but nothing else is set up when no
        // module was resolved. mOculus then stays null, and the lifecycle methods check for that.
        if (null == module) {
            return;
        }
        this.playMusic();

        // Clears any previous bitmap first, so a module without a cover shows no image here.
        mCover.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.cover)) {
            ResourceLoader.loadPictureResource(getActivity(),
                    DataProvider.getResource(module.cover), mCover);
        }

        // Must be assigned before initOcculus, because the Oculus bitmap provider reads mPicture
        // when it asks for the texture.
        mPicture = DataProvider.getResource(module.picture);

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        applyTheme();
        // Builds mOculus. The listeners and the camera settings below depend on it existing.
        initOcculus();

        // The gaze reticle is only shown when the module has at least one widget.
        if (module.widgets != null && module.widgets.size() > 0) {
            mReticle.setVisibility(View.VISIBLE);
        }

        if (mOculus != null) {

            // Touch hits fire the widget's onTouch actions without any rate limit. A null event, a
            // null hotspot, a module without widgets, or a tag with no matching widget does
            // nothing.
            mOculus.setTouchPickListener(new Oculus.ITouchPickListener() {
                @Override
                public void onHotspotHit(OCHitEvent event) {
                    if (mIgnoreWidgets) return;
                    if (event == null || event.getHotspot() == null) return;
                    String hotspotTag = event.getHotspot().getTag();

                    if (module.widgets == null) return;

                    // Resetting the focus memory lets a gaze at the touched widget fire onFocus
                    // again straight away.
                    mLastFocusedWidget = null;
                    mLastFocus = 0;

                    PhotosphereWidget widget = null;

                    for (PhotosphereWidget w: module.widgets) {
                        if (hotspotTag.equals(w._id)) {
                            widget = w;
                            break;
                        }
                    }

                    if (widget != null && widget.onTouch != null) {
                        handleActions(widget.onTouch);
                    }
                }
            });

            mOculus.setEyePickChangedListener(new Oculus.IEyePickListener() {
                @Override
                public void onHotspotHit(OCHitEvent event) {
                    if (mIgnoreWidgets) return;
                    // The reticle's focus state follows every gaze result, including misses,
                    // before the early returns below.
                    mReticle.setFocusStatus(event != null && event.getHotspot() != null);

                    if (event == null || event.getHotspot() == null) return;

                    String hotspotTag = event.getHotspot().getTag();

                    if (module.widgets == null) return;

                    long thisFocus = System.currentTimeMillis();

                    // The widget fires if it differs from the last focused one, or if at least
                    // FOCUS_INTERVAL_MIN has passed. With the same tag last fired at 10000 ms, a
                    // hit at 11500 is ignored; at 12000 the check 10000 <= 12000 - 2000 holds, so
                    // it fires and records 12000.
                    if (!hotspotTag.equals(mLastFocusedWidget) || mLastFocus <= thisFocus - FOCUS_INTERVAL_MIN) {
                        mLastFocusedWidget = hotspotTag;
                        mLastFocus = thisFocus;

                        PhotosphereWidget widget = null;

                        for (PhotosphereWidget w: module.widgets) {
                            if (hotspotTag.equals(w._id)) {
                                widget = w;
                                break;
                            }
                        }

                        if (widget != null && widget.onFocus != null) {
                            handleActions(widget.onFocus);
                        }
                    }
                }
            });
        }

        // Starting pose that animateCamera later moves from: eyeZ 1, near scale -0.5, pitch 90,
        // yaw 90, roll 0.
        mOculus.updateCamera()
                .setEyeZ(1f)
                .setNearScale(-0.5f)
                .setPitch(90)
                .setYaw(90)
                .setRoll(0);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabNavMode);
    }

    /**
     * Reads the live camera values as start points and animates to eyeZ 0 and near scale 0, with
     * the module's rotation as the target angles. Without a rotation, all targets are 0. Called
     * once the picture's texture has been handed over.
     */
    private void animateCamera() {
        OCDirectorCamUpdate camUpdate = mOculus.updateCamera();

        PropertyValuesHolder pvhNearScale = PropertyValuesHolder.ofFloat("near", camUpdate.getNearScale(), 0);
        PropertyValuesHolder pvhEyeZ = PropertyValuesHolder.ofFloat("eyeZ", camUpdate.getEyeZ(), 0);

        float targetPitch, targetYaw, targetRoll;

        if (module.rotation != null) {
            targetPitch = module.rotation.x;
            targetYaw = module.rotation.y;
            targetRoll = module.rotation.z;
        } else {
            targetPitch = targetYaw = targetRoll = 0;
        }

        // The pitch target is offset by 90 minus module.orientation. For example, rotation.x 10
        // with orientation 30 gives 10 + 90 - 30 = 70.
        PropertyValuesHolder pvhPitch = PropertyValuesHolder.ofFloat("pitch", camUpdate.getPitch(), targetPitch + 90 - module.orientation);
        // The holders are created with targetYaw for "roll" and targetRoll for "yaw". The update
        // listener reads them back by these names.
        PropertyValuesHolder pvhRoll = PropertyValuesHolder.ofFloat("roll", camUpdate.getRoll(), targetYaw);
        PropertyValuesHolder pvhYaw = PropertyValuesHolder.ofFloat("yaw", camUpdate.getYaw(), targetRoll);

        startCameraAnimation(camUpdate, pvhNearScale, pvhEyeZ, pvhPitch, pvhYaw, pvhRoll);
   }

    /**
     * Adds the launcher icon as a 0.2 by 0.2 hotspot at the given pose, loaded through
     * mLogoLoader, with the tag used to identify it on hits.
     */
    private void addLogo(String tag, OCPosition position) {
        OCHotspotBuilder renderer = OCHotspotBuilder
                .create(mLogoLoader)
                .provider(getActivity(), R.mipmap.ic_launcher)
                .size(0.2f, 0.2f)
                .tag(tag)
                .position(position);
        OCSimpleHotspot hotspot = new OCSimpleHotspot(renderer);
        mPlugins.add(hotspot);
        mOculus.addPlugin(hotspot);
    }

    /**
     * Renders the position's six values as white text on a black 400 by 400 pixel view, placed at
     * that position with size 0.4. The string template must take six arguments in the order x, y,
     * z, yaw, pitch, roll.
     */
    private void addTestWidget(String tag, OCMutablePosition position) {
        TextView testView = new TextView(getActivity());
        testView.setBackgroundColor(Color.BLACK);
        testView.setTextColor(Color.WHITE);
        testView.setText(getString(R.string.photosphere_test_widget_template,
                position.getX(),
                position.getY(),
                position.getZ(),
                position.getYaw(),
                position.getPitch(),
                position.getRoll()));
        OCViewBuilder widgetBuilder = OCViewBuilder.create()
                .provider(testView, 400, 400)
                .size(0.4f, 0.4f)
                .tag(tag)
                .position(position);

        OCView view = new OCView(widgetBuilder);
        mOculus.addPlugin(view);
    }

    /**
     * Turns one widget model into a scene object chosen by its type string. An "image" or "label"
     * type must be the matching subclass or the cast throws, and any other type is ignored. The
     * widget's _id becomes the hotspot tag that the hit listeners match against.
     */
    private void addWidget(PhotosphereWidget w) {
        if (w == null) return;
        if ("image".equals(w.type)) {
            PhotosphereImageWidget imageWidget = (PhotosphereImageWidget) w;
            OCHotspotBuilder widgetBuilder = OCHotspotBuilder
                    .create(mImageLoader)
                    .size(imageWidget.width, imageWidget.height)
                    .tag(imageWidget._id)
                    .position(OCPosition.newInstance()
                            .setX(imageWidget.x)
                            .setY(imageWidget.y)
                            .setZ(imageWidget.z)
                            .setYaw(imageWidget.yaw)
                            .setPitch(imageWidget.pitch)
                            .setRoll(imageWidget.roll));

            // Image slot 0 holds the normal picture and slot 1 the focused one. status(0, 1) is
            // only registered when a focused image exists.
            if (!Strings.isNullOrEmpty(imageWidget.imageNormal)) {
                Resource r = DataProvider.getResource(imageWidget.imageNormal);
                widgetBuilder.provider(0, ResourceLoader.getBestAvailableResource(getActivity(), r));
            }
            if (!Strings.isNullOrEmpty(imageWidget.imageFocused)) {
                Resource r = DataProvider.getResource(imageWidget.imageFocused);
                widgetBuilder.provider(1, ResourceLoader.getBestAvailableResource(getActivity(), r));
                widgetBuilder.status(0, 1);
            }

            OCWidgetPlugin plugin = new OCWidgetPlugin(widgetBuilder);
            mPlugins.add(plugin);
            mOculus.addPlugin(plugin);

        } else if ("label".equals(w.type)) {
            PhotosphereLabelWidget labelWidget = (PhotosphereLabelWidget) w;
            // A themed LabelWidgetView renders the label. Its hover handling switches between
            // normal and focused text and colors.
            LabelWidgetView widget = new LabelWidgetView(getActivity());
            Theme.getInstance().apply(widget);
            widget.setWidget(labelWidget);
            widget.setGravity(Gravity.CENTER);
            // The view is drawn at 1000 pixels per scene unit. A 0.4 by 0.2 label becomes a 400 by
            // 200 pixel view shown at size 0.4 by 0.2.
            OCViewBuilder widgetBuilder = OCViewBuilder.create()
                    .provider(widget,
                            (int) (labelWidget.width * 1000),
                            (int) (labelWidget.height * 1000))
                    .size(labelWidget.width, labelWidget.height)
                    .tag(labelWidget._id)
                    .position(OCPosition.newInstance()
                            .setX(labelWidget.x)
                            .setY(labelWidget.y)
                            .setZ(labelWidget.z)
                            .setYaw(labelWidget.yaw)
                            .setPitch(labelWidget.pitch)
                            .setRoll(labelWidget.roll));

            OCView view = new OCView(widgetBuilder);
            mPlugins.add(view);
            mOculus.addPlugin(view);
        }
    }

    /**
     * Runs one 2000 ms animation that writes all five animated values into the camera update on
     * every frame. The holders must use the names near, eyeZ, pitch, yaw and roll, since the
     * update listener reads them by name.
     */
    private void startCameraAnimation(
            final OCDirectorCamUpdate cameraUpdate, PropertyValuesHolder... values) {
        // Cancelling an earlier run stops two animators from writing to the same camera at once.
        if (animator != null) {
            animator.cancel();
        }

        animator = ValueAnimator
                .ofPropertyValuesHolder(values)
                .setDuration(2_000);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float)animation.getAnimatedValue("near");
                float eyeZ = (float)animation.getAnimatedValue("eyeZ");
                float pitch = (float)animation.getAnimatedValue("pitch");
                float yaw = (float)animation.getAnimatedValue("yaw");
                float roll = (float)animation.getAnimatedValue("roll");
                cameraUpdate.setEyeZ(eyeZ).setNearScale(scale).setPitch(pitch).setYaw(yaw).setRoll(roll);
            }
        });

        // On Android, cancel also calls onAnimationEnd, so mIgnoreWidgets is cleared after a
        // cancel as well as after a normal finish.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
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
     * Re-enables gaze picking, which onPause turned off.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mOculus != null) {
            mOculus.onResume(getActivity());
            mOculus.setEyePickEnable(true);
        }
    }

    /**
     * Action sounds stop and gaze picking turns off while paused. The GL view is paused before the
     * fragment's own onPause runs.
     */
    @Override
    public void onPause() {
        releaseActionAudioPlayer();
        if (mOculus != null) {
            mOculus.onPause(getActivity());
            mOculus.setEyePickEnable(false);
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        releaseActionAudioPlayer();
        super.onDetach();
    }


    /**
     * Pending downloads are cancelled first, so requests in flight are stopped before the Oculus
     * instance is destroyed.
     */
    @Override
    public void onDestroyView() {
        cancelPendingRequests();

        if (mOculus != null) {
            mOculus.onDestroy();
        }
        releaseActionAudioPlayer();
        super.onDestroyView();
    }

    /**
     * Cancels whichever stage is current, because each future field is reassigned from the
     * download to the decode step. Errors are logged so the second cancel still runs.
     */
    private void cancelPendingRequests() {
        if (mSoundRequest != null) {
            try {
                mSoundRequest.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }
        if (mPictureRequest != null) {
            try {
                mPictureRequest.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOculus != null) {
            mOculus.onOrientationChanged(getActivity());
        }
    }

    /**
     * Configures Oculus with display mode 101, interactive mode 1 and gaze picking, and gives it a
     * bitmap provider. The texture load starts when Oculus calls that provider.
     */
    private void initOcculus() {
        mOculus = Oculus.with(getActivity())
                .ifNotSupport(new Oculus.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int textureMaxSize) {
                        mOculus.switchInteractiveMode(getActivity(), 2);
                        mFabNavMode.hide();
                    }
                })
                .displayMode(101)
                .interactiveMode(1)
                .eyePickEnabled(true)
                .asBitmap(new Oculus.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(OCBitmapTexture.Callback callback) {
                        loadPicture(mPicture, callback);
                    }
                })
                .build(mGlView);

        updateNavModeButton();
    }

    /**
     * Toggles between interactive modes 1 and 2. Any mode other than 2 becomes 2.
     */
    private void switchNavMode() {
        if (mOculus != null) {
            // Change the interactive mode to another
            mOculus.switchInteractiveMode(getActivity(), mOculus.getInteractiveMode() == 2 ? 1 : 2);
        }
        updateNavModeButton();
    }

    /**
     * Mode 1 shows the finger icon and every other mode the sensors icon.
     */
    private void updateNavModeButton() {
        if (mOculus != null) {
            if (mOculus.getInteractiveMode() == 1) {
                mFabNavMode.setImageResource(R.drawable.ic_nav_finger);
            } else {
                mFabNavMode.setImageResource(R.drawable.ic_nav_sensors);
            }
        }
    }

    private void releaseActionAudioPlayer() {
        if (mActionAudioPlayer != null) {
            try {
                mActionAudioPlayer.stopAll();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing player", e);
            }
        }
    }

    /**
     * Loads the picture in two steps: download the best available address to a file, then decode
     * it with Ion, scaled down to the GL maximum texture size. The progress bar is shown at the
     * start and hidden on each path that ends the load.
     */
    private void loadPicture(Resource resource, OCBitmapTexture.Callback callback) {
        mProgress.setVisibility(View.VISIBLE);

        // Only one picture load is kept at a time. An earlier download or decode is cancelled
        // before starting again.
        if (mPictureRequest != null) {
            mPictureRequest.cancel(true);
        }

        if (resource == null) {
            return;
        }
        // A resource with no usable address hides the progress bar and never calls the texture
        // callback, so the camera intro and widgets are not set up.
        String address = ResourceLoader.getBestAvailableResource(getActivity(), resource);
        if (address == null) {
            mProgress.setVisibility(View.GONE);
            return;
        }

        mPictureRequest = ResourceLoader.downloadFile(getActivity(), address);
        mPictureRequest.setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e != null) {
                            Log.e(TAG, "Error loading photosphere picture", e);
                        }

                        // Stops if the download failed or the fragment is no longer attached,
                        // since the decode step needs the activity as context.
                        if (result == null || PhotosphereModuleFragment.this.getActivity() == null) {
                            mProgress.setVisibility(View.GONE);
                            return;
                        }

                        // Replaces the download future with the decode future, so a cancel reaches
                        // the running step. MaxSizeTransform uses the same limit for both sides;
                        // for example, 8000 by 4000 with a 4096 limit becomes 4096 by 2048.
                        mPictureRequest = Ion
                                .with(PhotosphereModuleFragment.this.getActivity())
                                .load(result)
                                .withBitmap()
                                .transform(new MaxSizeTransform(
                                        callback.getMaxTextureSize(),
                                        callback.getMaxTextureSize()))
                                .smartSize(false)
                                .asBitmap();
                        mPictureRequest.setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap bitmap) {
                                // The progress bar is hidden whether or not decoding succeeded.
                                mProgress.setVisibility(View.GONE);
                                if (e != null) {
                                    Log.e(TAG, "Error loading photosphere picture", e);
                                }
                                if (bitmap != null) {
                                    try {
                                        // Oculus is told the bitmap's real size before it receives
                                        // the texture. Errors here, including running out of
                                        // memory, are only logged.
                                        if (mOculus != null) {
                                            mOculus.onTextureResize(bitmap.getWidth(), bitmap.getHeight());
                                        }
                                        if (callback != null) {
                                            callback.texture(bitmap);
                                        }
                                    } catch (OutOfMemoryError err) {
                                        Log.e(TAG, "OutOfMemoryError loading photosphere picture", err);
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Error loading photosphere picture", ex);
                                    }
                                }

                                // The intro animation, logos and widgets follow even when the
                                // bitmap was null. In that case, the widgets are placed over no
                                // picture.
                                animateCamera();

                                if (module != null && module.displayLogo) {
                                    addLogo("bottom_logo", mBottomLogoPosition);
                                    addLogo("top_logo", mTopLogoPosition);
                                }

                                if (module != null && module.widgets != null) {
                                    for (PhotosphereWidget w: module.widgets) {
                                        addWidget(w);
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Downloads a sound by resource id and plays it alone through the action player. Nothing
     * happens when no address is available.
     */
    private void playActionSound(String soundId) {
        Resource resource = DataProvider.getResource(soundId);
        final String address = ResourceLoader.getBestAvailableResource(getActivity(), resource);
        if (address != null) {

            // A newer sound cancels the previous sound download, so only the latest request plays.
            if (mSoundRequest != null) {
                try {
                    mSoundRequest.cancel(true);
                } catch (Exception e) {
                    Log.e(TAG, "Error cancelling resource request", e);
                }
            }

            mSoundRequest = ResourceLoader.downloadFile(getActivity(), address);
            mSoundRequest.setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e != null) {
                                Log.e(TAG, "Error loading sound", e);
                            }
                            try {
                                // Skips playback if the same file URI is already playing, so
                                // repeated triggers of one sound do not restart it.
                                if (result != null &&
                                        !mActionAudioPlayer.isPlaying(Uri.fromFile(result).toString())) {
                                    mActionAudioPlayer.playTrackExclusive(Uri.fromFile(result), false);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error playing sound", ex);
                            }
                        }
                    });
        }
    }

    /**
     * Puts the new actions at the front of the shared pending queue, plays and removes every
     * play_sound entry, stores the queue back and asks the host to run the rest. For example,
     * [play_sound, load_module] plays nothing and leaves [load_module].
     */
    @Override
    protected void handleActions(ArrayList<Action> actions) {
        LinkedList<Action> pendingActions = DataProvider.getPendingActions();
        if (pendingActions == null) {
            pendingActions = new LinkedList<>();
        }
        // Adding at index 0 runs these actions before any actions already waiting.
        pendingActions.addAll(0, actions);

        boolean skipOtherActions = false;

        // Checks the whole queue, including older pending entries. A load_scenario or load_module
        // anywhere turns off gaze picking, stops action audio and suppresses all sounds in this
        // batch.
        for (Action a: pendingActions) {
            if ("load_scenario".equals(a.type) || "load_module".equals(a.type)) {
                mOculus.setEyePickEnable(false);
                releaseActionAudioPlayer();
                skipOtherActions = true;
            }
        }
        Iterator<Action> it = pendingActions.iterator();
        while (it.hasNext()) {
            Action a = it.next();
            if ("play_sound".equals(a.type)) {
                if (!skipOtherActions) {
                    if (!Strings.isNullOrEmpty(a.sound)) {
                        playActionSound(a.sound);
                    }
                }
                // Every play_sound entry is removed whether or not it played, so the host never
                // sees sound actions.
                it.remove();
            }
        }

        // The queue is stored before calling the host, because handlePendingActions is expected to
        // read it from DataProvider.
        DataProvider.setPendingActions(pendingActions);
        callbacks.handlePendingActions();
    }

    /**
     * Loads logo images straight from the URI with Ion. Failures are logged and the texture
     * callback is not called.
     */
    private Oculus.IImageLoadProvider mLogoLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
            Ion.with(PhotosphereModuleFragment.this.getActivity())
                    .load(uri.toString())
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                            } else {
                                try {
                                    callback.texture(bitmap);
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error loading image", ex);
                                }
                            }
                        }
                    });
        }
    };

    /**
     * Loads widget images in two steps: download the URI through ResourceLoader, then decode the
     * file with Ion. Errors are logged, and a missing file or a detached fragment stops it without
     * calling back.
     */
    private Oculus.IImageLoadProvider mImageLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback callback) {
            ResourceLoader
                    .downloadFile(PhotosphereModuleFragment.this.getActivity(), uri.toString())
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                            }
                            if (result == null || PhotosphereModuleFragment.this.getActivity() == null) { return; }

                            Ion.with(PhotosphereModuleFragment.this.getActivity())
                                    .load(result)
                                    .asBitmap()
                                    .setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap bitmap) {
                                            if (e != null) {
                                                Log.e(TAG, "Error loading image", e);
                                            } else {
                                                try {
                                                    callback.texture(bitmap);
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
     * Text view used as a label widget's texture. It renders the label's normal look, and
     * overrides it with the focused look while hovered.
     */
    public static class LabelWidgetView extends AppCompatTextView {

        private PhotosphereLabelWidget mWidget;
        private boolean mFocused = false;

        public void setWidget(PhotosphereLabelWidget widget) {
            this.mWidget = widget;

            updateView();
        }

        /**
         * Always applies the normal state first, then overlays only the focused values that are
         * set. A focused color that fails to parse keeps the normal color, because the parse
         * leaves the variable unchanged.
         */
        private void updateView() {
            if (mWidget == null) return;

            // Normal state
            int background = 0;
            int color = Color.WHITE;

            if (!Strings.isNullOrEmpty(mWidget.backgroundNormal)) {
                try {
                    background = Color.parseColor(mWidget.backgroundNormal);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing background color", e);
                }
            }
            // Zero covers both an unset value and a parse failure. A parsed fully transparent
            // black also becomes transparent here.
            if (background == 0) background = Color.TRANSPARENT;
            setBackgroundColor(background);

            MarkdownUtils.applyMarkdown(this, mWidget.textNormal);

            if (!Strings.isNullOrEmpty(mWidget.colorNormal)) {
                try {
                    color = Color.parseColor(mWidget.colorNormal);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing text color", e);
                }
            }
            // A color value of 0, from parsing "#00000000" or from anything else giving 0, falls
            // back to white, so text never becomes fully transparent.
            if (color == 0) color = Color.WHITE;
            setTextColor(color);

            // Focused state
            if (mFocused) {
                // Focused text replaces the normal markdown only when it is set. Otherwise, the
                // normal text stays.
                if (!Strings.isNullOrEmpty(mWidget.textFocused)) {
                    MarkdownUtils.applyMarkdown(this, mWidget.textFocused);
                }
                if (!Strings.isNullOrEmpty(mWidget.colorFocused)) {
                    if (!Strings.isNullOrEmpty(mWidget.colorFocused)) {
                        try {
                            color = Color.parseColor(mWidget.colorFocused);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred parsing text color", e);
                        }
                    }
                    if (color == 0) color = Color.WHITE;
                    setTextColor(color);
                }
                if (!Strings.isNullOrEmpty(mWidget.backgroundFocused)) {
                    if (!Strings.isNullOrEmpty(mWidget.backgroundFocused)) {
                        try {
                            background = Color.parseColor(mWidget.backgroundFocused);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occurred parsing background color", e);
                        }
                    }
                    if (background == 0) background = Color.TRANSPARENT;
                    setBackgroundColor(background);
                }
            }
        }

        public LabelWidgetView(Context context) {
            super(context);
        }

        public LabelWidgetView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LabelWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Enter and move set focus once and redraw only on change. Exit always clears and redraws.
         * Returning true reports every hover event as handled.
         */
        @Override
        public boolean onHoverEvent(MotionEvent event) {
            super.onHoverEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_MOVE:
                    if (!mFocused) {
                        mFocused = true;
                        updateView();
                    }
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    mFocused = false;
                    updateView();
                    break;
            }
            return true;
        }
    }

    /**
     * Ion transform that shrinks a bitmap to fit within maxWidth by maxHeight while keeping its
     * aspect ratio. Bitmaps that already fit are returned as they are.
     */
    public static class MaxSizeTransform implements Transform {
        final Paint bilinearSamplingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final int maxWidth;
        final int maxHeight;

        public MaxSizeTransform(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public Bitmap transform(final Bitmap bitmap) {
            final int targetWidth;
            final int targetHeight;
            final Bitmap newBitmap;
            // A bitmap with no reported config is redrawn as ARGB_8888.
            Bitmap.Config c = bitmap.getConfig();
            if (c == null)
                c = Bitmap.Config.ARGB_8888;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (width <= maxWidth && height <= maxHeight) {
                return bitmap;
            }

            // Scale by the larger of the two ratios so both sides fit
            float aspect = (float)width / (float)maxWidth;
            // The larger of the two ratios wins. With a 4096 limit, 8000 by 4000 gives ratios 1.95
            // and 0.98, so 1.95 is used and both sides are divided by it.
            float heightAspect = (float)height / (float)maxHeight;
            if (aspect <= heightAspect) {
                aspect = heightAspect;
            }
            // Truncating to int can make a side one pixel smaller than the exact quotient, which
            // keeps it inside the limit.
            targetWidth = (int)((float)width / aspect);
            targetHeight = (int)((float)height / aspect);

            final RectF targetRect = new RectF(0, 0, targetWidth, targetHeight);

            newBitmap = Bitmap.createBitmap(targetWidth, targetHeight, c);

            Canvas canvas = new Canvas(newBitmap);
            // Drawing into the smaller target rect does the resize, with bitmap filtering from the
            // paint.
            canvas.drawBitmap(bitmap, null, targetRect, bilinearSamplingPaint);

            return newBitmap;
        }

        @Override
        public String key() {
            // Ion uses this key to tell transforms apart, so decodes with the same limits, such as
            // "4096x4096", share one key.
            return maxWidth + "x" + maxHeight;
        }
    }
}
