/*
 * Shows the results of a spot-the-difference photosphere module by drawing a 360° picture with
 * Oculus in a GLSurfaceView and placing one coloured widget for each difference the user marked
 * and for each expected difference. The marked differences come from the arguments or the saved
 * state in onCreate. onViewCreated matches them against module.differences, writes score and
 * maxScore into the module, and the continue button reports that score. Oculus asks for the
 * picture through the asBitmap provider; loadPicture then downloads it, shrinks it with
 * MaxSizeTransform to the texture limit and passes it to the texture callback, and adds the logos
 * after that. mPicture must be set before initOcculus, because the provider reads it.
 */
package net.melvirix.android.jade.ui.fragments.modules;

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
import java.util.LinkedList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.PhotosphereDifference;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.oculus.Oculus;
import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.models.OCPosition;
import net.melvirix.android.oculus.models.OCViewBuilder;
import net.melvirix.android.oculus.models.position.OCMutablePosition;
import net.melvirix.android.oculus.plugins.hotspot.OCSimpleHotspot;
import net.melvirix.android.oculus.plugins.hotspot.OCView;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class DifferencesPhotosphereModuleValidationFragment extends ModuleFragment<DifferencesPhotosphereModule> implements View.OnClickListener {
    private static final String TAG = "DifferencesPhotosphereModuleValidationFragment";

    /**
     * Used both as the side length of each spot widget and as the matching radius, in the same
     * scene units. A marked point counts as found only if it lies within 0.4 of a known
     * difference.
     */
    private static final float WIDGET_SIZE = 0.4f;

    private static final String STATE_DIFFERENCES = "differences";

    /**
     * Each widget created by addSpotWidget is added here as well as to Oculus as a plugin; entries
     * are only ever added.
     */
    private List<SpotWidgetView> mSpots = new LinkedList<SpotWidgetView>();
    private ImageView mCover;
    private Resource mPicture;
    /**
     * Holds whichever stage of the picture chain is current: first the file download, then the Ion
     * decode that replaces it. Cancelling affects only that stage.
     */
    private Future mPictureRequest;
    private ProgressBar mProgress;
    private TextView tvMessage;

    private FloatingActionButton mFabNavMode;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;

    private GLSurfaceView mGlView;
    private Oculus mOculus;
    /**
     * Fixed logo positions shared by both addLogo calls: one below the camera (y -1, yaw -90) and
     * one above it (y 1, yaw 90).
     */
    private OCPosition mBottomLogoPosition = OCPosition.newInstance().setY(-1).setYaw(-90);
    private OCPosition mTopLogoPosition = OCPosition.newInstance().setY(1).setYaw(90);

    private ValueAnimator animator;

    /**
     * The user-marked differences to check. The list starts empty, so the matching loop runs zero
     * times when neither the arguments nor the saved state supply any.
     */
    private ArrayList<PhotosphereDifference> mDifferences = new ArrayList<PhotosphereDifference>();

    /**
     * The differences go under STATE_DIFFERENCES, the same key onSaveInstanceState uses, so
     * onCreate reads the arguments and the saved state the same way.
     */
    public static ModuleFragment newInstance(String scenario, String module, ArrayList<PhotosphereDifference> differences) {
        DifferencesPhotosphereModuleValidationFragment f = new DifferencesPhotosphereModuleValidationFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        args.putParcelableArrayList(STATE_DIFFERENCES, differences);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority. The arguments are read only on first creation, because after
        // a restore the list written by onSaveInstanceState is the current one.
        if (savedInstanceState != null) {
            // First let's see what we had on save state
            if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        } else {
            // If no state available, fall back to the arguments
            if (getArguments() != null && getArguments().containsKey(STATE_DIFFERENCES)) {
                mDifferences = getArguments().getParcelableArrayList(STATE_DIFFERENCES);
            }
        }
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is written only when present; onCreate checks containsKey before reading it
        // back.
        if (mDifferences != null) {
            outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_photosphere_module_validation, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Re-reads the saved list so the matching below uses the restored differences even if the
        // view is rebuilt.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        }

        mGlView = (GLSurfaceView)rootView.findViewById(R.id.glview);
        mCover = (ImageView)rootView.findViewById(R.id.cover);
        mProgress = (ProgressBar)rootView.findViewById(android.R.id.progress);
        mFabNavMode = (FloatingActionButton)rootView.findViewById(R.id.fab_nav_mode);
        tvMessage = (TextView) rootView.findViewById(R.id.message);
        mFabContinue = (FloatingActionButton)rootView.findViewById(R.id.fab_continue);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabNavMode.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Without a module, the views are wired but Oculus is never built. This is why every later
        // lifecycle method checks mOculus for null.
        if (module == null) {
            return;
        }

        // Ensures the clone and size calls below have a list to work on.
        if (module.differences == null) {
            module.differences = new ArrayList<PhotosphereDifference>();
        }

        // Clears any earlier image so nothing stale shows while the cover loads asynchronously.
        mCover.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.cover)) {
            ResourceLoader.loadPictureResource(getActivity(), DataProvider.getResource(module.cover), mCover);
        }

        // Must be assigned before initOcculus, because the bitmap provider built there calls
        // loadPicture(mPicture, ...).
        mPicture = DataProvider.getResource(module.picture);

        applyTheme();

        initOcculus();

        // Rotation defaults to zero on each axis when the module has none. Pitch is rotation x
        // plus 90 minus module.orientation; for example, x = 10 and orientation = 30 give a pitch
        // of 70.
        float rotX = 0;
        float rotY = 0;
        float rotZ = 0;

        if (module.rotation != null) {
            rotX = module.rotation.x;
            rotY = module.rotation.y;
            rotZ = module.rotation.z;
        }

        mOculus.updateCamera()
                .setEyeZ(0)
                .setNearScale(0)
                .setPitch(rotX + 90 - module.orientation)
                .setRoll(rotY)
                .setYaw(rotZ)
        ;

        // Works on a copy so matched entries can be removed without changing module.differences.
        // maxDifferences is taken from the full list before any removal.
        ArrayList<PhotosphereDifference> knownDifferences = (ArrayList<PhotosphereDifference>) module.differences.clone();
        int maxDifferences = module.differences.size();

        // Both scores are reset and then rebuilt by accumulation, so running this method again
        // does not add to earlier totals.
        module.score = 0;
        module.maxScore = 0;
        tvMessage.setText(getString(R.string.difference_counter_template, 0, maxDifferences));

        int found = 0;
        for (PhotosphereDifference difference : mDifferences) {
            Double distance;
            Double minDistance = Double.MAX_VALUE;
            PhotosphereDifference minKnownDifference = null;
            for (PhotosphereDifference knownDifference : knownDifferences) {
                distance = Math.sqrt(
                        Math.pow(knownDifference.x - difference.x, 2) +
                                Math.pow(knownDifference.y - difference.y, 2) +
                                Math.pow(knownDifference.z - difference.z, 2)
                );

                // The <= test accepts a distance of exactly 0.4. The strict < against minDistance
                // keeps the earlier of two equally near candidates.
                if (distance <= WIDGET_SIZE && distance < minDistance) {
                    minDistance = distance;
                    minKnownDifference = knownDifference;
                }
            }

            // On a match, the points count toward both score and maxScore, and the
            // confirm-coloured widget is placed at the known position rather than where the user
            // tapped. An unmatched mark gets an error-coloured widget at its own position and
            // changes no score.
            if (minKnownDifference != null) {
                found++;
                module.score += minKnownDifference.points;
                module.maxScore += minKnownDifference.points;
                addSpotWidget(minKnownDifference._id, Theme.getInstance().colorConfirm, OCPosition.newInstance().setX(minKnownDifference.x).setY(minKnownDifference.y).setZ(minKnownDifference.z).setYaw(minKnownDifference.yaw).setPitch(minKnownDifference.pitch));
                knownDifferences.remove(minKnownDifference);
            } else {
                addSpotWidget(difference._id, Theme.getInstance().colorError, OCPosition.newInstance().setX(difference.x).setY(difference.y).setZ(difference.z).setYaw(difference.yaw).setPitch(difference.pitch));
            }
        }

        // Known differences left unclaimed add only to maxScore, so maxScore is the sum of every
        // known difference's points and score is the sum of the matched ones. For example, known
        // points 2 and 3 with only the first matched give 2 out of 5. Wrong marks never reduce the
        // score.
        for (PhotosphereDifference knownDifference : knownDifferences) {
            module.maxScore += knownDifference.points;
            addSpotWidget(knownDifference._id, Theme.getInstance().colorConfirm, OCPosition.newInstance().setX(knownDifference.x).setY(knownDifference.y).setZ(knownDifference.z).setYaw(knownDifference.yaw).setPitch(knownDifference.pitch));
        }

        // found can never exceed maxDifferences, because each known difference is claimed at most
        // once.
        tvMessage.setText(getString(R.string.difference_counter_template, found, maxDifferences));
        showScore(module.score, module.maxScore);
    }

    /**
     * Logo images are fetched through mLogoLoader and shown as 0.2-sized hotspots. Each call adds
     * a new plugin, even when one with the same tag already exists.
     */
    private void addLogo(String tag, OCPosition position) {
        OCHotspotBuilder builder = OCHotspotBuilder.create(mLogoLoader)
                .provider(getActivity(), R.mipmap.ic_launcher)
                .size(0.2f, 0.2f)
                .tag(tag)
                .position(position);
        OCSimpleHotspot logoHotspot = new OCSimpleHotspot(builder);
        mOculus.addPlugin(logoHotspot);
    }

    /**
     * Each spot draws a DifferenceView in the given colour, rendered at 400×400 and shown at
     * WIDGET_SIZE in the scene.
     */
    private void addSpotWidget(String tag, int color, OCMutablePosition position) {
        DifferenceView hotspotProvider = new DifferenceView(getActivity());
        hotspotProvider.setColor(color);

        OCViewBuilder builder = OCViewBuilder.create().provider(hotspotProvider, 400, 400).tag(tag).size(WIDGET_SIZE, WIDGET_SIZE).position(position);
        SpotWidgetView spotWidgetView = new SpotWidgetView(builder);

        mSpots.add(spotWidgetView);
        mOculus.addPlugin(spotWidgetView);
    }

    /**
     * Eye picking is turned on here and off in onPause, so it is active only while the fragment is
     * resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mOculus != null) {
            mOculus.onResume(getActivity());
            mOculus.setEyePickEnable(true);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply((CardView)getView().findViewById(R.id.message_card));
        Theme.getInstance().applyForCardviewText(tvMessage);

        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);

        Theme.getInstance().apply(mFabNavMode);
    }

    /**
     * Oculus and the animator are paused before super.onPause. The animator is also released in
     * onDestroyView and onClick, so release may run more than once.
     */
    @Override
    public void onPause() {
        if (mOculus != null) {
            mOculus.onPause(getActivity());
            mOculus.setEyePickEnable(false);
        }

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onPause();
    }

    /**
     * Pending picture requests are cancelled before Oculus is destroyed.
     */
    @Override
    public void onDestroyView() {
        cancelPendingRequests();

        if (mOculus != null) {
            mOculus.onDestroy();
        }
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroyView();
    }

    /**
     * The score computed in onViewCreated is reported before moving on, so the report always
     * reflects the final matching.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            SessionProvider.reportModuleScoreEvent(module);

            loadNextModule();
        } else if (v.getId() == R.id.fab_nav_mode) {
            switchNavMode();
        }
    }

    /**
     * A failure to cancel is logged rather than thrown, so the teardown in onDestroyView still
     * reaches mOculus.onDestroy.
     */
    private void cancelPendingRequests() {
        if(mPictureRequest != null){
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
     * If the device is unsupported, the callback forces interactive mode 2 and hides the mode
     * button, so the user cannot switch back. updateNavModeButton runs after build so the icon
     * matches the starting mode.
     */
    private void initOcculus() {
        mOculus = Oculus.with(getActivity())
                .ifNotSupport(new Oculus.INotSupportCallback() {
                    @Override
                    public void onNotSupport(int reason) {
                        mOculus.switchInteractiveMode(getActivity(), 2);
                        mFabNavMode.hide();
                    }
                })
                .displayMode(101)
                .interactiveMode(1)
                .eyePickEnabled(true)
                .asBitmap(new Oculus.IBitmapProvider() {
                    @Override
                    public void onProvideBitmap(OCBitmapTexture.Callback textureCallback) {
                        loadPicture(mPicture, textureCallback);
                    }
                })
                .build(mGlView);
        updateNavModeButton();
    }

    /**
     * The icon is refreshed even when mOculus is null; updateNavModeButton then does nothing.
     */
    private void switchNavMode() {
        if (mOculus != null) {
            // Toggle between interactive modes 1 and 2
            mOculus.switchInteractiveMode(getActivity(), mOculus.getInteractiveMode() == 2 ? 1 : 2);
        }
        updateNavModeButton();
    }

    /**
     * Mode 1 shows ic_nav_finger; any other mode shows ic_nav_sensors.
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

    // Picture loading
    private void loadPicture(Resource resource, final OCBitmapTexture.Callback callback) {
        // Show loading progress
        mProgress.setVisibility(View.VISIBLE);

        if (mPictureRequest != null) {
            // Cancel previous load
            mPictureRequest.cancel(true);
        }

        if (resource == null) {
            // Nothing to load
            return;
        }

        String picture = ResourceLoader.getBestAvailableResource(getActivity(), resource);
        // When no variant of the resource is available, the spinner is hidden and the texture
        // callback is never called.
        if (picture == null) {
            mProgress.setVisibility(View.GONE);
            return;
        }
        mPictureRequest = ResourceLoader.downloadFile(getActivity(), picture);
        mPictureRequest.setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if (e != null) {
                    Log.e(TAG, "Error loading photosphere picture", e);
                }

                // Stops if the download produced no file or the fragment has lost its activity,
                // which Ion.with needs below.
                if (result == null || getActivity() == null) {
                    mProgress.setVisibility(View.GONE);
                    return;
                }

                // Replacing the download future means cancelPendingRequests now targets the decode
                // stage.
                mPictureRequest = Ion.with(getActivity())
                        .load(result)
                        .withBitmap()
                        .transform(new MaxSizeTransform(callback.getMaxTextureSize(), callback.getMaxTextureSize()))
                        .smartSize(false)
                        .asBitmap();
                mPictureRequest.setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        mProgress.setVisibility(View.GONE);
                        if (e != null) {
                            Log.e(TAG, "Error loading photosphere picture", e);
                        }

                        if (result != null) {
                            try {
                                if (mOculus != null) {
                                    // Oculus receives the texture dimensions before the bitmap
                                    // itself is passed on.
                                    mOculus.onTextureResize(result.getWidth(), result.getHeight());
                                }
                                if (callback != null) {
                                    callback.texture(result);
                                }
                            } catch (OutOfMemoryError error) {
                                Log.e(TAG, "OutOfMemoryError loading photosphere picture", error);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error loading photosphere picture", ex);
                            }
                        }

                        // Logos are added after every finished decode, including failed ones, but
                        // only when the module asks for them.
                        if (module != null && module.displayLogo) {
                            addLogo("bottom_logo", mBottomLogoPosition);
                            addLogo("top_logo", mTopLogoPosition);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads logo images straight from the URI with Ion, with no file download. On error the
     * texture callback is never called.
     */
    private Oculus.IImageLoadProvider mLogoLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback textureCallback) {
            Ion.with(getActivity())
                    .load(uri.toString())
                    .asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    if (e != null) {
                        Log.e(TAG, "Error loading image", e);
                    } else {
                        try {
                            textureCallback.texture(result);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error loading image", ex);
                        }
                    }
                }
            });
        }
    };

    /**
     * Follows the same download-then-decode chain as loadPicture, but applies no resizing, shows
     * no progress, and is not stored in mPictureRequest, so cancelPendingRequests does not reach
     * it.
     */
    private Oculus.IImageLoadProvider mImageLoader = new Oculus.IImageLoadProvider() {
        @Override
        public void onProvideBitmap(Uri uri, final OCBitmapTexture.Callback textureCallback) {
            ResourceLoader.downloadFile(getActivity(), uri.toString())
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            if (e != null) {
                                Log.e(TAG, "Error loading image", e);
                            }
                            if (result == null || getActivity() == null) {
                                return;
                            }

                            Ion.with(getActivity())
                                    .load(result)
                                    .asBitmap().setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    if (e != null) {
                                        Log.e(TAG, "Error loading image", e);
                                    } else {
                                        try {
                                            textureCallback.texture(result);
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
     * Always blocks back navigation from this results screen.
     */
    @Override
    public boolean canGoBack() {
        return false;
    }

    /**
     * Adds nothing to OCView; it only gives the spot widgets their own type for mSpots.
     */
    public static class SpotWidgetView extends OCView {

        public SpotWidgetView(OCViewBuilder builder) {
            super(builder);
        }
    }

    /**
     * Fits a bitmap inside the maximum size while keeping its aspect ratio, dividing both sides by
     * the larger overshoot factor. For example, 8192×4096 with limits 4096×4096 gives factors 2
     * and 1, so the result is 4096×2048. Casting to int truncates fractional sizes.
     */
    public static class MaxSizeTransform implements Transform {
        final int maxWidth;
        final int maxHeight;
        /**
         * The bitmap filter flag gives smoother sampling when the source is drawn at a smaller
         * size.
         */
        final Paint bilinearSamplingPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public MaxSizeTransform(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
            Bitmap.Config config = bitmap.getConfig();
            // getConfig can return null for some bitmaps, so ARGB_8888 is used for the new bitmap
            // in that case.
            if (config == null)
                config = Bitmap.Config.ARGB_8888;

            int currentWidht = bitmap.getWidth();
            int currentHeight = bitmap.getHeight();
            // A bitmap already within both limits is returned as the same instance, with no copy.
            if (currentWidht <= maxWidth && currentHeight <= maxHeight) {
                return bitmap;
            }

            int scaleWidth = currentWidht;
            int scaleHeight = currentHeight;

            int scaledWidth = currentWidht;
            int scaledHeight = currentHeight;

            if(scaleWidth > maxWidth || scaleHeight > maxHeight){
                float widthFactor = ((float)scaleWidth )/ maxWidth;
                float heightFactor = ((float)scaleHeight)/ maxHeight;
                if (widthFactor > heightFactor){
                    scaledWidth = (int)(scaleWidth / widthFactor);
                    scaledHeight = (int)(scaleHeight / widthFactor);
                } else {
                    scaledWidth = (int)(scaleWidth / heightFactor);
                    scaledHeight =(int)(scaleHeight/ heightFactor);
                }
            }
            scaleWidth = scaledWidth;
            scaleHeight = scaledHeight;

            float px = (scaleWidth - bitmap.getWidth()) / 2.0f;
            float py = (scaleHeight - bitmap.getHeight()) / 2.0f;

            // A null source rectangle draws the whole original stretched into the target size.
            RectF targetRect = new RectF(0, 0, scaleWidth, scaleHeight);
            Bitmap scaledBitmap = Bitmap.createBitmap(scaleWidth, scaleHeight, config);
            final Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(bitmap, null, targetRect, bilinearSamplingPaint);

            return scaledBitmap;
        }

        /**
         * Identifies this transform by its limits, so two instances with the same maximum size
         * produce the same key.
         */
        @Override
        public String key() {
            return "" + maxWidth + "x" + maxHeight;
        }
    }
}
