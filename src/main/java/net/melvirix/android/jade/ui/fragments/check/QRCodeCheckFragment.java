/*
 * Runs a camera screen that scans QR codes and checks them against the code configured on a map
 * point. The point id comes from saved state or the arguments, the point is looked up through
 * DataProvider, and only a point whose check is a QRCodeCheck gets a camera source whose barcode
 * detector reports back through the DetectionListener callbacks. Each detection is posted to a
 * Handler on the main thread and compared with the configured code. On a match the detector is
 * paused, sound and vibration play and the point is validated, which may launch a scenario before
 * the back stack is cleared. A wrong code shows a warning card that the same Handler hides after a
 * delay.
 */
package net.melvirix.android.jade.ui.fragments.check;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;

import java.io.IOException;
import java.text.Collator;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.check.QRCodeCheck;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.PointCheckActivity;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * Create it through newInstance so the point id travels in the arguments. Camera, sound and theme
 * setup wait for onViewCreated because they need the inflated views.
 */
public class QRCodeCheckFragment extends Fragment implements View.OnClickListener, BarcodeGraphicTracker.DetectionListener {
    private static final String TAG = "QRCodeCheckFragment";
    public static final String STATE_POINT = "point";

    /**
     * Milliseconds used for three delays: hiding the message card, re-arming the detector after a
     * match, and re-enabling wrong-code vibration.
     */
    private static final int RESET_DELAY = 3000;

    private static final int REQUEST_CAMERA = 2222;
    private static final int REQUEST_GMS = 1111;
    /**
     * Set only once a QRCodeCheck point is found. PRIMARY strength makes compare ignore
     * differences such as letter case and accents for most locales, so "abc" and "ABC" count as
     * equal.
     */
    private Collator mCollator = null;

    private ViewGroup mContainer;
    private FloatingActionButton mFabTorch;
    /**
     * Set after a wrong-code vibration, so a run of misreads vibrates at most once per
     * RESET_DELAY.
     */
    private Boolean mVibrationsDisabled = false;
    private Handler mHandler;

    private String mPointId;
    private MapPoint mPoint;

    /**
     * Set on a match so that further detections are ignored until mResetScan clears it. The
     * detector callbacks read it under mScanLock.
     */
    private Boolean mCodeValidated = false;

    private CameraSourcePreview mPreview;
    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private CardView messageCard;
    private TextView tvMessage;
    private CameraSource mCameraSource;
    private QRCodeCheck mCheck;
    /**
     * One-shot guard for validate. Nothing here resets it, so validate does its work at most once
     * per fragment instance.
     */
    private boolean mValidated;
    private final Object mScanLock = new Object();
    private SoundPlayer mSoundPlayer;
    /**
     * Refreshed on every onResume. When true, checkBarcode accepts any code.
     */
    private boolean testMode;

    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            // Hides the feedback card. It is posted with RESET_DELAY after both right and wrong
            // codes.
            messageCard.setVisibility(View.GONE);
        }
    };

    private Runnable mResetScan = new Runnable() {
        @Override
        public void run() {
            // Restarts the detector that checkBarcode stopped on a match. The null check covers a
            // source that was released after a failed start.
            if (mCameraSource != null) {
                mCameraSource.startDetector();
            }
            mCodeValidated = false;
        }
    };

    private Runnable mRestartVibrations = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mRestartVibrations);
            // Ends the wrong-code vibration throttle set in checkBarcode.
            mVibrationsDisabled = false;
        }
    };

    public static QRCodeCheckFragment newInstance(String pointId) {
        QRCodeCheckFragment fragment = new QRCodeCheckFragment();
        Bundle args = new Bundle();
        // The point id is stored under the same key that onCreate reads back from saved state.
        args.putString(STATE_POINT, pointId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved-state id takes priority, and the arguments are used only when none was restored.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_POINT)) {
                mPointId = savedInstanceState.getString(STATE_POINT);
            }
        }
        if (mPointId == null && getArguments() != null && getArguments().containsKey(STATE_POINT)) {
            mPointId = getArguments().getString(STATE_POINT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode_check, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created on the main thread, so every runnable posted to it, including the detection
        // work, runs where views may be touched.
        mHandler = new Handler();

        mContainer = view.findViewById(R.id.container);

        mPreview = view.findViewById(R.id.camera_preview);
        mGraphicOverlay = view.findViewById(R.id.graphic_overlay);
        messageCard = view.findViewById(R.id.message_card);
        tvMessage = view.findViewById(R.id.message);
        mFabTorch = view.findViewById(R.id.fab_torch);

        // Loaded once per view and released in onDestroyView, which also nulls the field so later
        // playback is skipped.
        mSoundPlayer = new SoundPlayer(getActivity().getApplicationContext(), 3);
        mSoundPlayer.loadSound(R.raw.shutter);
        mFabTorch.setOnClickListener(this);

        mPoint = (MapPoint) DataProvider.getPoint(mPointId);
        // Basic check for invalid configuration
        if (mPoint == null || mPoint.check == null || !(mPoint.check instanceof QRCodeCheck)) {
            // Returning here leaves mCheck and mCameraSource null and skips theming, so no
            // scanning happens. onResume still runs, but startCameraSource then finds no source.
            return;
        }

        mCheck = (QRCodeCheck) mPoint.check;

        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        // Without permission no source is built here, and onRequestPermissionsResult builds one
        // once the user grants access.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            createCameraSource();
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.getInstance().fetch();
        // Asks again on each resume while the camera is denied. The result arrives in
        // onRequestPermissionsResult.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            startCameraSource();
        }
        testMode = PrefUtils.isTestModeEnabled(getContext());
    }

    private void applyTheme() {
        // Called from onViewCreated, so getView is already non-null here.
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.instruction_card));
        Theme.getInstance().applyForCardviewText((TextView) getView().findViewById(R.id.instruction));
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabTorch);
    }

    @Override
    public void onPause() {
        if (mPreview != null) {
            // Stops the preview while hidden. onResume restarts it through startCameraSource.
            mPreview.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // Drops pending resets and throttle timers so they cannot touch views after they are
            // gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mPreview != null) {
            mPreview.release();
        }
        if (mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_torch) {
            toggleTorch();
        }
    }

    private void toggleTorch() {
        if (mCameraSource == null) {
            return;
        }

        // Toggles between torch and off. Any other flash mode is treated as off, so the next tap
        // turns the torch on.
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        updateFlashButton();
    }

    private void updateFlashButton() {
        // Requires a non-null mCameraSource. toggleTorch checks for it, and createCameraSource
        // calls this right after building the source.
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        } else {
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    /**
     * Camera Permissions
     */

    /**
     * Requests the {@link android.Manifest.permission#CAMERA} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestCameraPermission() {
        // Called after a permission result, so this returns early only if the camera was granted
        // in the meantime.
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            return;
        }

        // The rationale is shown when the user denied once without blocking further prompts, so a
        // new request is offered. Otherwise the system would not prompt again, and the action
        // opens the app's details settings instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            Snackbar.make(mContainer, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Camera permission has not been granted yet. Request it directly.
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", "games.explor.android.spincourt", null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes go to the default handling. Only CAMERA is requested under
        // REQUEST_CAMERA, so the loop below runs at most once.
        if (requestCode != REQUEST_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else {
                    // Builds a source only now that access exists and starts it right away,
                    // because onResume has already run.
                    createCameraSource();
                    startCameraSource();
                }
            }
        }

        // Runs after every result, so a denial always leads to the explanatory snackbar.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        }

    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    protected void startCameraSource() throws SecurityException {
        // A Play services problem only shows the error dialog. The preview start below is still
        // attempted.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
            if (dlg != null) dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                // A failed start releases and drops the source, which turns the torch button into
                // a no-op and keeps the rest of the screen idle.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();
        // Detection flows from detector to MultiProcessor to a tracker from BarcodeTrackerFactory,
        // which calls this fragment's DetectionListener methods.
        SafeQRCodeDetector detector = new SafeQRCodeDetector(context);
        BarcodeGraphic barcodePreview = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorConfirm);
        BarcodeTrackerFactory tracker = new BarcodeTrackerFactory(this, mGraphicOverlay, barcodePreview);
        detector.setProcessor(
                new MultiProcessor.Builder<>(tracker).build());

        if (!detector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver only returns the current sticky broadcast for low storage,
            // without registering anything. A non-null result means storage is low, and that is
            // only logged.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "Low storage error");
            }
        }

        // Creates the camera.
        mCameraSource =
                new CameraSource.Builder(context, detector)
                        .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(1600, 1024)
                        .setRequestedPictureSize(2048, 1536)
                        .setRequestedFps(15.0f)
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                        .build();
        // Syncs the torch icon with the new source's flash mode.
        updateFlashButton();
    }

    /**
     * Marks the point as checked and pops the back stack
     */
    private void validate() {
        // Clears every pending callback, including mResetScan and mResetMessage that checkBarcode
        // posted just before calling here. After a match the detector therefore stays stopped and
        // the congratulation card stays visible while the fragment leaves.
        mHandler.removeCallbacksAndMessages(null);
        // Avoid multiple validation calls
        if (mValidated) {
            return;
        }

        // Set before checkPoint, so even a rejected point is not validated again by later
        // detections.
        mValidated = true;

        // A false result stops here with no navigation.
        if (!DataProvider.checkPoint(mPoint)) {
            return;
        }

        if (mCheck == null) {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        // The scenario starts from the activity with REQ_SCENARIO, so the activity, not this
        // fragment, receives its result. Every path then pops the whole back stack.
        if (!Strings.isNullOrEmpty(mCheck.getScenario())) {
            launchScenario(mCheck.getScenario());
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void launchScenario(String scenario) {
        if (Strings.isNullOrEmpty(scenario)) {
            return;
        }

        Intent intent = ScenarioActivity.getLaunchIntent(getActivity(), scenario);
        getActivity().startActivityForResult(intent, PointCheckActivity.REQ_SCENARIO);
    }

    @Override
    public void onDetectNewItem(int id, Barcode barcode, BarcodeGraphic graphic) {
        // Both callbacks come from the detection pipeline. The lock orders the mCodeValidated read
        // against other detections before the work is handed to the main thread.
        synchronized (mScanLock) {
            if (mCodeValidated) {
                return;
            }

            checkBarcode(barcode, graphic);
        }
    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detectionResults, Barcode barcode, BarcodeGraphic graphic) {
        synchronized (mScanLock) {
            if (mCodeValidated) {
                return;
            }

            checkBarcode(barcode, graphic);
        }
    }

    /**
     * A barcode leaving the frame needs no action, so nothing is reset here.
     */
    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detectionResults, BarcodeGraphic graphic) {

    }

    private void checkBarcode(final Barcode barcode, final BarcodeGraphic graphic) {
        // Several runnables can queue for the same code before the first one sets mCodeValidated,
        // so each run checks the flag again.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(mScanLock) {
                    if (mCodeValidated) {
                        return;
                    }
                }
                // Do we have a check code to check against ?
                String configCode = null;
                // The configured code is trimmed, and the scanned value is trimmed below as well,
                // so surrounding spaces never decide a match.
                if (mCheck != null && mCheck.getCode() != null) {
                    configCode = mCheck.getCode().trim();
                }

                // In test mode, always return true
                Boolean codeMatches = Strings.isNullOrEmpty(configCode) || mCollator.compare(configCode, barcode.rawValue.trim()) == 0 || testMode;

                if (codeMatches) {
                    mCodeValidated = true;
                    graphic.setColor(Theme.getInstance().colorConfirm);
                    if (mSoundPlayer != null) {
                        mSoundPlayer.play(R.raw.shutter, 1.0f);
                    }
                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);
                    mHandler.removeCallbacks(mResetMessage);
                    mHandler.post(mResetMessage);
                    mHandler.removeCallbacks(mResetScan);
                    // The detector is stopped before mResetScan is scheduled, so no new detections
                    // arrive during the feedback window.
                    mCameraSource.stopDetector();
                    mHandler.postDelayed(mResetScan, RESET_DELAY);
                    tvMessage.setText(R.string.check_congratulations_message);
                    mHandler.postDelayed(mResetMessage, RESET_DELAY);
                    messageCard.setVisibility(View.VISIBLE);
                    validate();
                } else {
                    // A wrong read queued behind a match is dropped, so it cannot overwrite the
                    // success message.
                    if (mCodeValidated) {
                        return;
                    }
                    graphic.setColor(Theme.getInstance().colorError);
                    tvMessage.setText(R.string.check_wrong_code_warning);
                    messageCard.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(mResetMessage);
                    // Each wrong read pushes the hide time back, so the warning stays up for
                    // RESET_DELAY after the last misread.
                    mHandler.postDelayed(mResetMessage, RESET_DELAY);
                    // Vibrates once, then blocks vibration until mRestartVibrations runs
                    // RESET_DELAY later. Reads in between only update the card and the graphic
                    // colour.
                    if (!mVibrationsDisabled) {
                        VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
                        mVibrationsDisabled = true;
                        mHandler.removeCallbacks(mRestartVibrations);
                        mHandler.postDelayed(mRestartVibrations, RESET_DELAY);
                    }
                }
            }
        });
    }
}
