/*
 * Runs a camera screen for a photo module: it shows a live preview with a randomly chosen overlay
 * tag, takes a picture, draws the tag into the saved JPEG and hands the resulting MediaStore URI
 * to a confirmation fragment. Lifecycle callbacks drive restartCamera, which checks camera and
 * storage permission before it builds a CameraSource and starts the preview. When the preview
 * starts, its callback sets the flash mode and calls reloadTag. reloadTag filters the module's
 * tags by camera facing and screen orientation, picks one and loads its bitmap asynchronously into
 * the overlay. The orientation listener, the overlay layout listener and the capture path share
 * mTag, mTagBitmap, mCameraId and mScreenOrientation, and a change to them is followed by a tag
 * reload or a camera restart.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.PhotoTagGraphic;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.models.modules.PhotoTag;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.ImageUtils;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;

public class PhotoModuleFragment extends ModuleFragment<PhotoModule> implements View.OnClickListener {

    /**
     * Builds the fragment and stores the scenario and module ids in its arguments under the keys
     * "scenario" and "module"; it sets no other state, so the lifecycle callbacks do the rest of
     * the setup.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        PhotoModuleFragment fragment = new PhotoModuleFragment();

        Bundle arguments = new Bundle();
        arguments.putString("scenario", scenarioId);
        arguments.putString("module", moduleId);
        fragment.setArguments(arguments);

        return fragment;
    }

    private static final String TAG = "PhotoModuleFragment";
    /**
     * Request codes passed to the Play Services error dialog and to requestPermissions.
     * onRequestPermissionsResult tells camera and storage replies apart by these values, so they
     * must stay distinct.
     */
    private static final int REQUEST_GMS = 1111;
    private static final int REQUEST_CAMERA = 2222;
    private static final int REQUEST_STORAGE = 3333;

    /** Container view */
    private ViewGroup mContainer;
    /**
     * Set once restartCamera has asked for camera and storage together, so repeated onResume calls
     * do not prompt again; later prompts come through the snackbar paths in takePicture and
     * onRequestPermissionsResult.
     */
    private boolean mCameraPermissionRequested;

    /** Camera Preview */
    private CameraSourcePreview mPreview;

    /** Camera overlay */
    private GraphicOverlay<PhotoTagGraphic> mGraphicOverlay;
    /**
     * Bitmap that the overlay graphic currently draws; for the front camera it is a flipped copy
     * of the loaded image. recycleTag detaches it from mTagGraphic before recycling it.
     */
    private Bitmap mTagBitmap;
    private PhotoTagGraphic mTagGraphic;

    /** Camera source */
    private CameraSource mCameraSource;
    /**
     * Facing used by the next createCameraSource call. onViewCreated sets it from the module,
     * switchCamera toggles it, and reloadTag and loadTag read it to choose and flip tags.
     */
    private int mCameraId = CameraSource.CAMERA_FACING_BACK;

    /** Device orientation tracking */
    private MyOrientationEventListener mOrientationListener;
    /**
     * Tag chosen by reloadTag and handed to the picture callback at capture time; recycleTag does
     * not clear it, so it still names the tag after its preview bitmap has been freed.
     */
    private PhotoTag mTag = null;
    private Random mRand = new Random();
    /**
     * The last raw sensor angle and the bucketed screen orientation (0, 90, 180 or 270). Both
     * start as ORIENTATION_UNKNOWN, which is -1, until the first sensor reading arrives.
     */
    private int mLastRawOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private int mScreenOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

    /** Instruction */
    private CardView instructionCard;
    private TextView tvInstruction;

    /** Buttons */
    private FloatingActionButton mFabShutter;
    private ClickMeAnimator mFabShutterAnimator;
    private FloatingActionButton mFabFlashMode;
    private FloatingActionButton mFabCameraSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create orientation listener
        mOrientationListener = new MyOrientationEventListener(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup views
        mContainer = (ViewGroup) view.findViewById(R.id.container);
        mPreview = (CameraSourcePreview) view.findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay) view.findViewById(R.id.graphic_overlay);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mFabFlashMode = (FloatingActionButton) view.findViewById(R.id.fab_flash_mode);
        mFabCameraSwitch = (FloatingActionButton) view.findViewById(R.id.fab_switch_camera);
        mFabShutter = (FloatingActionButton) view.findViewById(R.id.fab_shutter);

        mFabShutterAnimator = new ClickMeAnimator(mFabShutter);

        // Reload tag on overlay layout change
        mGraphicOverlay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each layout change rebuilds the tag because the graphic's placement depends on
                // the overlay size; this also fires when the overlay is first laid out.
                reloadTag();
            }
        });

        // Setup click listeners
        mFabFlashMode.setOnClickListener(this);
        mFabShutter.setOnClickListener(this);
        mFabCameraSwitch.setOnClickListener(this);

        // Show module content
        if (module == null) {
            // With no module the click listeners stay attached, but the shutter animation, camera
            // facing, music, instruction and theme are all skipped; the camera still starts from
            // onResume.
            return;
        }

        // Start click me animation
        if (mFabShutterAnimator != null) {
            mFabShutterAnimator.start();
        }

        // For example, a module with backCamera false starts on the front camera, and
        // restartCamera later builds the source with that facing.
        mCameraId = module.backCamera ? CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT;

        playMusic();

        // Module instruction
        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }

        // The camera source is rebuilt on every resume because onPause only stops the preview.
        restartCamera();
    }

    /**
     * Starts the camera only when both permission checks pass; otherwise it asks for permission
     * and returns with mCameraSource unchanged. createCameraSource stops and releases any previous
     * source before startCameraSource opens the new one.
     */
    private void restartCamera() {
        // Start camera if granted
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            if (!mCameraPermissionRequested) {
                mCameraPermissionRequested = true;
                // Asks for camera and storage in one dialog. The reply arrives in
                // onRequestPermissionsResult, which calls this method again if camera access was
                // granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
            }
            // After the first request the flag turns this path into a silent return, so a missing
            // camera permission leaves the preview empty until one of the snackbar prompts is
            // used.
            return;
        }

        // Check storage permission
        if (!PermissionUtils.checkStoragePermission(getActivity())) {
            requestStoragePermission();
            return;
        }

        // createCameraSource must run first, because startCameraSource only starts a preview when
        // mCameraSource is non-null.
        createCameraSource(mCameraId);
        startCameraSource();
    }

    /**
     * Applies the shared Theme to the instruction card, its text and the three buttons after the
     * superclass's theming; onViewCreated calls it only when a module is present.
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabFlashMode);
        Theme.getInstance().apply(mFabShutter);
        Theme.getInstance().apply(mFabCameraSwitch);
    }

    @Override
    public void onPause() {
        if (mOrientationListener != null) {
            // The listener is turned off while paused so that orientation changes do not reload
            // tags for a hidden view; stopping the preview frees the camera until onResume
            // rebuilds it.
            mOrientationListener.disable();
        }

        if (mPreview != null) {
            mPreview.stop();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The tag bitmap is recycled while mGraphicOverlay is still set, before the preview is
        // released and before super tears down the views.
        recycleTag();

        if (mPreview != null) {
            mPreview.release();
        }

        if (mFabShutterAnimator != null) {
            mFabShutterAnimator.release();
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for the three buttons registered in onViewCreated; clicks from any
        // other view are ignored.
        if (view.getId() == R.id.fab_flash_mode) {
            // Cycle flash mode
            changeFlashMode();

        } else if (view.getId() == R.id.fab_shutter) {
            // Turn off shutter animation
            if (mFabShutterAnimator != null) {
                // The attention animation is released on the first shutter press, and this
                // fragment does not restart it.
                mFabShutterAnimator.release();
            }

            // Take picture
            takePicture();

        } else if (view.getId() == R.id.fab_switch_camera) {
            // Change camera
            switchCamera();
        }

    }

    /**
     * Captures a still image after repeating both permission checks; if either check fails it
     * shows the matching snackbar and returns. The shutter is disabled until the capture ends, and
     * the overlay bitmap is freed with a GC hint to leave memory for the full-size decode in
     * savePicture. The catch blocks below re-enable the shutter, and so does startCameraSource the
     * next time restartCamera gets that far.
     */
    private void takePicture() {
        // Start camera if granted
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
            return;
        }

        // Check storage permission
        if (!PermissionUtils.checkStoragePermission(getActivity())) {
            requestStoragePermission();
            return;
        }

        // Disable shutter button
        mFabShutter.setEnabled(false);

        // Shutter sound
        playSound(R.raw.shutter);

        // Recycle tag bitmap
        recycleTag();

        // Prompt a System.gc()
        System.gc();

        // The callback receives the current screen orientation and the current tag object when the
        // shutter is pressed, so a later rotation or tag reload does not change what is drawn into
        // this picture; no location is passed.
        try {
            // Take picture
            mCameraSource.takePicture(null, new CustomPictureCallback(
                    mCameraSource,
                    mScreenOrientation,
                    null,
                    mTag
            ));
        } catch (OutOfMemoryError oom) {
            // Report
            Log.e(TAG, "Error saving picture", oom);
            // On failure the tag is reloaded because recycleTag cleared the overlay above, and the
            // shutter is re-enabled so the user can try again.
            SessionProvider.reportExceptionEvent("Error taking photo, oom: " +  oom.getMessage(), oom, false);

            // Reload tag
            reloadTag();

            // Bring shutter button back
            mFabShutter.setEnabled(true);

        } catch (Throwable throwable) {
            // Report
            SessionProvider.reportExceptionEvent("Error taking photo: " +  throwable.getMessage(), throwable, false);

            // Reload tag
            reloadTag();

            // Bring shutter button back
            mFabShutter.setEnabled(true);
        }

    }

    /**
     * Receives the JPEG bytes from CameraSource and saves them with the tag through savePicture,
     * then opens the confirmation screen or restarts the camera. Its fields are set only in the
     * constructor, so each instance serves a single capture.
     */
    public class CustomPictureCallback implements CameraSource.PictureCallback {
        protected CameraSource mCamera;
        protected int mRotation;
        protected Location mLocation;
        protected PhotoTag mTag;

        public CustomPictureCallback(CameraSource camera, int rotation, Location location, PhotoTag tag) {
            mCamera = camera;
            mRotation = rotation;
            mLocation = location;
            mTag = tag;
        }

        public CameraSource getCamera() {
            return mCamera;
        }

        public Location getLocation() {
            return mLocation;
        }

        public int getRotation() {
            return mRotation;
        }

        /**
         * Runs when the camera delivers the image. A null URI from savePicture, or an error thrown
         * while saving, leads to restartCamera instead of the confirmation screen.
         */
        @Override
        public void onPictureTaken(byte[] data) {
            Uri uri = null;
            Calendar cal = Calendar.getInstance();

            // Name the file like IMG_20140520_084138.jpg
            String name = String.format("IMG_%04d%02d%02d_%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
            // The name is built from the zero-padded year, month, day, hour, minute and second;
            // Calendar months start at 0, hence the +1. The target sits in a Camera folder under
            // the public DCIM directory.
            File targetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera", name + ".jpg");

            // Save the picture
            try {
                // savePicture reports its own failures and returns null, so these catches only see
                // errors thrown outside its try blocks, such as from getActivity or the picture
                // size lookup.
                uri = savePicture(getActivity().getContentResolver(), name, targetFile, cal.getTimeInMillis(), mLocation, getRotation(), getCamera(), data, mTag);
            } catch (OutOfMemoryError oom) {
                Log.e(TAG, "Error saving picture", oom);
                SessionProvider.reportExceptionEvent("Error taking photo, oom: " + oom.getMessage(), oom, false);

            } catch (Exception e) {
                Log.e(TAG, "Error saving picture", e);
                SessionProvider.reportExceptionEvent("Error taking photo: " +  e.getMessage(), e, false);
            }

            // Launch confirmation if everything went ok
            if (uri != null) {
                // Release players
                releaseSoundPlayer();
                releaseAudioPlayer();

                // Both players are released before the screen changes. The confirmation fragment
                // replaces the container and goes on the back stack, so Back returns to the
                // camera; commitAllowingStateLoss lets the commit go through even if the state was
                // already saved when the capture finished.
                try {
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, PhotoModuleConfirmationFragment.newInstance(scenarioId, moduleId, uri))
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                    // Only this return skips restartCamera; a failed transaction falls through and
                    // restarts the camera, just as a failed save does.
                    return;

                } catch (Exception e) {
                    Log.e(TAG, "Error loading module fragment", e);

                    SessionProvider.reportExceptionEvent("Error loading photo confirmation: " +  e.getMessage(), e, false);
                }
            } else {
                Log.e(TAG, "Error saving picture : uri is null");

            }

            // Restart camera
            restartCamera();

        }

        /**
         * Writes the captured JPEG into the MediaStore with the tag drawn on it and returns the
         * new content URI, or null when folder creation, the insert or the image write fails. The
         * steps run in order: make the folder, insert the row, open a stream, decode and rotate,
         * draw the tag, compress at quality 80. On Q and later the bytes go through a resolver
         * stream for the inserted URI; earlier versions write straight to the file whose path is
         * stored in DATA.
         */
        public Uri savePicture(ContentResolver contentResolver, String filename, File targetFile, long date, Location location, int orientation, CameraSource camera, byte[] data, PhotoTag tag) {
            // Width and height come from the camera's picture size rather than the decoded bitmap,
            // and they fill the WIDTH and HEIGHT columns.
            int mWidth = camera.getPictureSize().getWidth();
            int mHeight = camera.getPictureSize().getHeight();

            // The fallback builds the same DCIM/Camera path that onPictureTaken uses, for callers
            // that pass a null file.
            File file = targetFile;
            if (file == null) {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera", filename + ".jpg");
            }

            // Make sure the Pictures directory exists.
            try {
                File parentFolder = file.getParentFile();
                // An exception here ends the save with null before any MediaStore row exists.
                if (!parentFolder.exists()) {
                    parentFolder.mkdirs();
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to create parent folder", t);
                SessionProvider.reportExceptionEvent("Error taking photo, failed to create parent folder: " +  t.getMessage(), t, false);
                return null;
            }

            Uri uri = null;

            // Add Content Values
            ContentValues values = new ContentValues();
            // TITLE holds the bare name and DISPLAY_NAME the name with .jpg; SIZE is taken from
            // the camera bytes before they are re-encoded below.
            values.put(MediaStore.MediaColumns.TITLE, filename);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, data.length);

            // WIDTH and HEIGHT are added only from Jelly Bean on, and the location columns only
            // when a location is given; takePicture passes null for the location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                values.put(MediaStore.Images.ImageColumns.WIDTH, mWidth);
                values.put(MediaStore.Images.ImageColumns.HEIGHT, mHeight);
            }

            if (location != null) {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
            }

            // RELATIVE_PATH places the row under DCIM/Camera on Q and later, matching the path
            // that DATA carries on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
            }

            // Save the picture, getting a URI back
            try {
                // The row is created before any image data exists; if the insert throws, the
                // method returns null before any file is opened.
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to write MediaStore", t);
                SessionProvider.reportExceptionEvent("Error taking photo, failed to write MediaStore: " +  t.getMessage(), t, false);
                return null;
            }

            // Open the output stream
            OutputStream out = null;
            try {
                // On Q and later the stream is opened on the inserted URI; before that it is a
                // plain file stream to the path written to DATA.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    out = contentResolver.openOutputStream(uri);

                } else {
                    out = new FileOutputStream(file);
                }

            } catch (Throwable t) {
                Log.e(TAG, "Failed to create output stream", t);
                SessionProvider.reportExceptionEvent("Error taking photo, failed to create output stream: " +  t.getMessage(), t, false);
            }

            // Delete ressource if stream isn't open
            if (out == null && uri != null) {
                // Removes the row just inserted when no stream could be opened, so no MediaStore
                // entry is left without image data.
                contentResolver.delete(uri, null, null);
            }

            // Save photo
            try {
                // Load bitmap to add tag
                Bitmap bmpOriginal;
                int imageOrientation = 0;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                // The bitmap is decoded as mutable because a Canvas draws the tag onto it below.
                bmpOriginal = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                int width = bmpOriginal.getWidth();
                int height = bmpOriginal.getHeight();

                // If picture is landscape but device screen representation is portrait, rotate
                if (bmpOriginal.getWidth() >= bmpOriginal.getHeight()) {
                    // A landscape bitmap, meaning width at least equal to height, is turned
                    // upright: 90 degrees for the back camera and -90 for the front one.
                    if (camera.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT) {
                        imageOrientation = -90; // flipped
                    } else {
                        imageOrientation = 90;
                    }

                }

                // The front camera held at 90 or 270 adds a half turn. For example, a landscape
                // front-camera shot at orientation 90 gets -90 + 180 = 90, and a portrait-shaped
                // one gets 0 + 180 = 180.
                if (camera.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT && (orientation == 90 || orientation == 270)) {
                    imageOrientation += 180;
                }

                // ImageUtils.rotate runs only for a non-zero angle, and its result replaces
                // bmpOriginal.
                if (imageOrientation != 0) {
                    bmpOriginal = ImageUtils.rotate(bmpOriginal, imageOrientation);
                }

                // Add tag if any
                Bitmap bmpObjects = null;
                // The tag image is resolved and loaded again here because takePicture recycled the
                // preview copy. get() blocks this callback until the load ends, and a failed load
                // only means the picture is saved without a tag.
                if (mTag != null && !Strings.isNullOrEmpty(mTag.file)) {
                    String resource = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(mTag.file));
                    try {
                        bmpObjects = ResourceLoader.loadBitmap(getActivity(), resource).get();

                    } catch (Exception e) {
                        Log.e(TAG, "Error loading tag bitmap", e);
                        SessionProvider.reportExceptionEvent("Error taking photo, can't load tag: " +  e.getMessage(), e, false);
                    }

                }

                if (bmpObjects != null) {
                    Canvas canvas = new Canvas(bmpOriginal);

                    // Draw tag
                    float canvasHeight = canvas.getHeight();
                    float canvasWidth = canvas.getWidth();

                    // For 90 and 270 the canvas sides are swapped, so the tag is sized against the
                    // picture as the user held the device rather than against the bitmap's own
                    // axes.
                    if (orientation == 90 || orientation == 270) {
                        canvasHeight = canvas.getWidth();
                        canvasWidth = canvas.getHeight();
                    }

                    // Tag scale for image capture ; canvas height changes if orientation if 90 or 270 because we rotated it
                    float tagHeight;
                    float tagWidth;
                    // A tag taller than it is wide is sized by height, otherwise by width, keeping
                    // its aspect ratio. For example, with a canvas 1000 wide and 2000 high and
                    // scale 0.5, a 400 by 200 tag gets width 500 and height 250, and a 200 by 400
                    // tag gets height 1000 and width 500.
                    if (bmpObjects.getHeight() >= bmpObjects.getWidth()) {
                        tagHeight = canvasHeight * tag.scale;
                        tagWidth = tagHeight * bmpObjects.getWidth() / bmpObjects.getHeight();

                        // Adjust for width if needed
                        if (tagWidth > canvasWidth) {
                            // Same ratio
                            tagWidth = canvasWidth;
                            // The tag is shrunk to fit the other side. For example, a 100 by 120
                            // tag at scale 0.9 on a 1000 by 2000 canvas first gets height 1800 and
                            // width 1500, which is too wide, and ends up 1000 wide and 1200 high.
                            tagHeight = tagWidth * bmpObjects.getHeight() / bmpObjects.getWidth();
                        }

                    } else {
                        tagWidth = canvasWidth * tag.scale;
                        tagHeight = tagWidth * bmpObjects.getHeight() / bmpObjects.getWidth();

                        // Adjust for height if needed
                        if (tagHeight > canvasHeight) {
                            // Same ratio
                            tagHeight = canvasHeight;
                            // Same cap for wide tags: the height is limited to the canvas and the
                            // width follows from the tag's ratio.
                            tagWidth = tagHeight * bmpObjects.getWidth() / bmpObjects.getHeight();
                        }

                    }

                    // Translate to take canvas transformation into account ; rotation still around [0,0]
                    if (orientation == 90) {
                        // Each translation, combined with the rotation below, moves the drawing
                        // rectangle from the origin into one corner of the bitmap: orientation 90
                        // puts the tag in the top-left corner running down, 180 in the top-right,
                        // 270 in the bottom-right, and 0 in the bottom-left.
                        canvas.translate(tagHeight, 0);

                    } else if (orientation == 180) {
                        canvas.translate(canvasWidth, tagHeight);

                    } else if (orientation == 270) {
                        canvas.translate(canvasHeight - tagHeight, canvasWidth);

                    } else {
                        // Orientation 0 draws the tag upright at the bottom-left; for example, a
                        // 2000-high canvas and a 250-high tag start it at y 1750.
                        canvas.translate(0, canvasHeight - tagHeight);

                    }

                    // Rotate
                    canvas.rotate(orientation);

                    // Draw
                    canvas.drawBitmap(bmpObjects, new Rect(0, 0, bmpObjects.getWidth(), bmpObjects.getHeight()), new Rect(0, 0, (int) tagWidth, (int) tagHeight), null);
                }

                // Compress
                bmpOriginal.compress(Bitmap.CompressFormat.JPEG, 80, out);

                // Recycle bitmaps
                if (!bmpOriginal.isRecycled()) {
                    bmpOriginal.recycle();
                }

            } catch (Throwable t) {
                Log.e(TAG, "Failed to write image", t);
                SessionProvider.reportExceptionEvent("Error taking photo, failed to write image: " +  t.getMessage(), t, false);
                return null;
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            // The returned URI is the one from the insert, which onPictureTaken passes to the
            // confirmation fragment.
            return uri;
        }

    }

    /**
     * Stops the running preview, flips the facing between front and back, and lets restartCamera
     * rebuild the source; the new preview's start callback then reloads a tag that matches the new
     * facing.
     */
    private void switchCamera() {
        if (mPreview != null) {
            mPreview.stop();
        }

        mCameraId = mCameraId == CameraSource.CAMERA_FACING_FRONT ? CameraSource.CAMERA_FACING_BACK : CameraSource.CAMERA_FACING_FRONT;

        restartCamera();
    }

    /**
     * Cycles the flash from auto to on to off. From off, or from any other mode, it goes to auto
     * when the camera supports it and otherwise to on. It does nothing while no camera source
     * exists, for example after startCameraSource failed.
     */
    private void changeFlashMode() {
        if (mCameraSource == null) {
            return;
        }

        String flashMode = mCameraSource.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_ON);

        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        } else {
            List<String> supportedFlashModes = mCameraSource.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

            } else {
                mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
        }

        updateFlashButton();
    }

    /**
     * Picks the button icon from the mode the camera source reports; any mode other than auto or
     * on shows the off icon.
     */
    private void updateFlashButton() {
        String flashMode = mCameraSource.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            mFabFlashMode.setImageResource(R.drawable.ic_flash_auto);

        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            mFabFlashMode.setImageResource(R.drawable.ic_flash_on);

        } else {
            mFabFlashMode.setImageResource(R.drawable.ic_flash_off);
        }

    }

    /**
     * Requests the {@link android.Manifest.permission#CAMERA} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestCameraPermission() {
        // Check whether the permission is already granted or not.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            // Camera permission has been granted, preview can be displayed
            return;
        }

        // When a rationale should be shown, the OK action asks again for the camera permission
        // alone; otherwise the action opens this app's settings page.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            //Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mContainer, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            }).show();
        } else {
            // The settings intent opens this app's details page by package name, in a new task.
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open app details page
                            Intent intent = new Intent();
                            intent.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * Requests the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestStoragePermission() {
        // Works like requestCameraPermission, but for the storage permission and with its own
        // request code.
        if (PermissionUtils.checkStoragePermission(getActivity())) {
            return;
        }

        // Display SnackBar
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide additional rationale to the user. This would happen if the user denied the
            // permission previously and requested again without checking the "Never ask again" checkbox.
            Snackbar.make(mContainer, R.string.permission_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_STORAGE);
                        }
                    })
                    .show();
        } else {
            // Otherwise point the user to the app settings.
            Snackbar.make(mContainer, R.string.permission_storage_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open app details page
                            Intent intent = new Intent();
                            intent.setAction(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * Handles replies to both request codes: denials are only logged, and a granted camera
     * restarts the camera. After that, for any code, a permission that is still missing gets its
     * snackbar, camera first; storage is only asked about once the camera is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                }
            }

            // restartCamera checks storage again itself before it builds the source.
            if (PermissionUtils.checkCameraPermission(getActivity())) {
                restartCamera();
            }

        } else if (requestCode == REQUEST_STORAGE) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Storage permission denied");
                }
            }

        } else {
            // Other request codes go to the superclass, but the checks below still run for them.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Request permissions
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
            return;
        }

        if (!PermissionUtils.checkStoragePermission(getActivity())) {
            requestStoragePermission();
            return;
        }

    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    protected void startCameraSource() throws SecurityException {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getActivity().getApplicationContext());
        // If Play Services is missing or outdated, its error dialog is shown when one exists, but
        // startup continues either way.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
            if (dlg != null) dlg.show();
        }

        // Enable shutter
        mFabShutter.setEnabled(true);

        // Start camera source
        if (mCameraSource != null) {
            try {
                // mCameraStartRunnable runs once the preview has started. If starting fails, the
                // source is released and cleared, so changeFlashMode does nothing until the next
                // restartCamera builds a new one.
                mPreview.start(mCameraSource, null, mCameraStartRunnable);
            } catch (Throwable e) {
                Log.e(TAG, "Unable to start camera source", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Creates the camera source for the given camera facing.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(int cameraId) {
        // Stop previous preview
        if (mPreview != null) {
            mPreview.stop();
        }

        // Release previous camera source
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }

        Context context = getActivity().getApplicationContext();
        // savePicture reads the resulting picture size back through getPictureSize rather than
        // assuming the values requested here.
        mCameraSource = new CameraSource.Builder(context, null)
                .setFacing(cameraId)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedPictureSize(2592, 1944)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build();

    }

    /**
     * Picks a new random tag for the current facing and orientation and starts loading its bitmap.
     * It is called on overlay layout change, orientation change, camera start and failed capture.
     * The old bitmap is recycled and mTag cleared first, so when no tag matches, none is shown or
     * passed to the next capture.
     */
    private void reloadTag() {
        recycleTag();

        // Re-try garbage collection
        System.gc();

        // Choose tag
        mTag = null;

        // Return if no tag to show
        if (module == null || module.tags == null) {
            return;
        }

        // Pattern of the tag types to leave out
        final Pattern pattern = Pattern.compile((mCameraId == CameraSource.CAMERA_FACING_FRONT ? "back" : "front") + "|" + (mScreenOrientation % 180 == 0 ? "landscape" : "portrait"));
        // The pattern names the tag types to drop: for the back camera at orientation 0 it is
        // "front|landscape", for the front camera at 90 it is "back|portrait". While the
        // orientation is still -1, -1 % 180 is -1, so portrait tags are dropped. A tag with a null
        // file or a null type is kept, and the type matches if the pattern occurs anywhere in it.
        List<PhotoTag> p = new ArrayList<>(Collections2.filter(module.tags, new Predicate<PhotoTag>() {
            @Override
            public boolean apply(@Nullable PhotoTag input) {
                return input.file == null || input.type == null || !pattern.matcher(input.type).find();
            }

        }));

        // Choose a tag
        if (p.size() > 0) {
            // Each remaining tag is equally likely. A load error is only logged, which leaves mTag
            // set without a preview bitmap.
            mTag = p.get(mRand.nextInt(p.size()));

            // Load bitmap
            try {
                loadTag(mTag);
            } catch (Exception e) {
                Log.e(TAG, "Error loading tag", e);
            }
        }

    }

    /**
     * Loads the tag image through ResourceLoader; on completion it builds a new graphic with the
     * bitmap, the reversed flag and the tag's scale, then shows it. A null or empty file name
     * loads nothing and leaves the overlay empty.
     */
    private void loadTag(final PhotoTag tag) {
        // Load bitmap
        if (!Strings.isNullOrEmpty(tag.file)) {
            String resource = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(tag.file));
            Future<Bitmap> f = ResourceLoader.loadBitmap(getActivity(), resource);
            f.setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    if (result != null) {
                        PhotoTagGraphic graphic = new PhotoTagGraphic(mGraphicOverlay);

                        // Flip for front camera but not for overlay
                        if (mCameraId == CameraSource.CAMERA_FACING_FRONT) {
                            // The front-camera preview gets a horizontally flipped copy and the
                            // graphic is marked reversed, while savePicture draws the unflipped
                            // image into the saved picture.
                            mTagBitmap = ImageUtils.flip(result, ImageUtils.FlipDirection.HORIZONTAL);
                            graphic.updateReversed(true);

                        } else {
                            mTagBitmap = result;
                            graphic.updateReversed(false);
                        }

                        graphic.updateBitmap(mTagBitmap);
                        graphic.updateScale(tag.scale);

                        mTagGraphic = graphic;
                    }

                    // updateTag runs even when the load failed; with no graphic set it leaves the
                    // overlay cleared.
                    updateTag();
                }

            });
        }

    }

    /**
     * Clears the overlay and detaches the bitmap from the graphic before recycling it, so the
     * overlay is not left holding a recycled bitmap; mTag is kept.
     */
    private void recycleTag() {
        // Stop previous tag drawing
        mGraphicOverlay.clear();

        // Update graphic with null bitmap to detach it
        if (mTagGraphic != null) {
            mTagGraphic.updateBitmap(null);
            mTagGraphic = null;
        }

        // Recycle previous bitmap of the camera overlay
        if (mTagBitmap != null) {
            // Make sure no camera source still use it !
            mTagBitmap.recycle();
            mTagBitmap = null;
        }

    }

    /**
     * Re-adds the current graphic with the bucketed screen orientation as its rotation; clearing
     * first keeps this method from stacking a second tag graphic on the overlay.
     */
    private void updateTag() {
        // Stop previous tag drawing
        mGraphicOverlay.clear();

        if (mTagGraphic != null) {
            mTagGraphic.updateRotation(mScreenOrientation);
            mGraphicOverlay.add(mTagGraphic);
        }

    }

    /**
     * Callback called when camera is started.
     */
    private Runnable mCameraStartRunnable = new Runnable() {
        @Override
        public void run() {
            // Keep flash auto mode
            List<String> supportedFlashModes = mCameraSource.getSupportedFlashModes();
            // After each start the flash goes back to auto when supported, otherwise off, and the
            // button icon is updated to match; the tag is reloaded because the facing may have
            // changed.
            String newFlashMode = null;
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                newFlashMode = Camera.Parameters.FLASH_MODE_AUTO;

            } else {
                newFlashMode = Camera.Parameters.FLASH_MODE_OFF;
            }

            mCameraSource.setFlashMode(newFlashMode);
            updateFlashButton();

            // Reset tag
            reloadTag();
        }

    };

    /**
     * Helper class that detects current screen orientation.
     */
    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int i) {
            // Unknown readings, which the sensor reports when the device lies flat, are ignored so
            // the last orientation stays in effect.
            if (i == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }

            mLastRawOrientation = i;

            // Compute screen orientation
            int orientation;
            // Raw angles are put into buckets, and a boundary value goes to the first range that
            // matches: 100 and 140 give 270, 200 gives 180, 250 gives 90, and 30 or 330 give 0. So
            // a device turned to raw 90 reports screen orientation 270.
            if (mLastRawOrientation >= 60 && mLastRawOrientation <= 140) {
                orientation = 270;

            } else if (mLastRawOrientation >= 140 && mLastRawOrientation <= 220) {
                orientation = 180;

            } else if (mLastRawOrientation >= 220 && mLastRawOrientation <= 300) {
                orientation = 90;

            } else {
                orientation = 0;
            }

            // Notify orientation changed if it did
            if (orientation != mScreenOrientation) {
                // The tag is reloaded only when the bucket changes, not on every sensor reading.
                mScreenOrientation = orientation;

                // Reload tag for the new orientation
                reloadTag();
            }

        }

    }

}
