/*
 * Scans QR codes with the back camera and returns the first code that matches one of the allowed
 * values as the activity result. onCreate reads the allowed list, loads the current experience's
 * theme if needed and builds the camera source when the camera permission is already granted;
 * onResume asks for the permission or starts the preview, and onPause stops it. Detector callbacks
 * pass through checkBarcode, which posts the check to mHandler, created in onCreate and so bound
 * to the main thread. mCodeValidated, read under mScanLock, makes later detections be ignored once
 * a code is accepted. A match sets RESULT_OK with the trimmed value and finishes; a mismatch shows
 * an error card and vibrates at most once per RESET_DELAY window.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class QRCodeActivity extends BaseActivity implements View.OnClickListener, BarcodeGraphicTracker.DetectionListener {
    private static final String TAG = QRCodeActivity.class.getSimpleName();

    /**
     * Without this extra mValidCodes stays null and any scanned code is accepted.
     */
    public static final String EXTRA_VALIDE_CODES = "valid_codes";
    public static final String EXTRA_RESULT_CODE = "result_code";

    /**
     * Null means no restriction; an empty list means no code can match.
     */
    private ArrayList<String> mValidCodes = null;
    private CardView messageCard;
    private TextView tvMessage;
    private ViewGroup mContainer;

    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private CameraSource mCameraSource;
    private SoundPlayer mSoundPlayer;

    /**
     * Set on the main thread when a code is accepted; detector callbacks read it under mScanLock
     * to drop further detections.
     */
    private Boolean mCodeValidated = false;
    /**
     * True for RESET_DELAY ms after an error vibration, which throttles the bad-code pattern.
     */
    private Boolean mVibrationsDisabled = false;

    private Handler mHandler;

    private final Object mScanLock = new Object();
    private FloatingActionButton mFabTorch;

    private static final int REQUEST_GMS = 1111;
    private static final int REQUEST_CAMERA = 2222;
    /**
     * Makes onResume ask for the camera permission only once; after a denial, later resumes don't
     * prompt again from there.
     */
    private boolean mCameraPermissionRequested = false;

    /**
     * Milliseconds, used both to hide the error card and to re-enable error vibrations.
     */
    private static final int RESET_DELAY = 3000;

    private CameraSourcePreview mPreview;

    public static Intent getLaunchIntent(Activity activity, ArrayList<String> validCodes) {
        Intent intent = new Intent(activity, QRCodeActivity.class);
        if(validCodes != null) intent.putStringArrayListExtra(EXTRA_VALIDE_CODES, validCodes);
        return intent;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode);

        Intent launchIntent = getIntent();
        if(launchIntent != null && launchIntent.hasExtra(EXTRA_VALIDE_CODES)) {
            mValidCodes = launchIntent.getStringArrayListExtra(EXTRA_VALIDE_CODES);
        }

        mHandler = new Handler();

        mSoundPlayer = new SoundPlayer(getApplicationContext(),3);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mPreview = (CameraSourcePreview) findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphic_overlay);

        messageCard = findViewById(R.id.message_card);
        tvMessage = findViewById(R.id.message);

        mFabTorch = findViewById(R.id.fab_torch);
        mFabTorch.setOnClickListener(this);

        Experience experience = DataProvider.getCurrentExperience();
        // Theme is a shared singleton; it is loaded here only when the experience has a theme and
        // colors or resources are not yet loaded. It must run before createCameraSource, which
        // reads colorConfirm.
        if(experience != null && experience.theme != null && (!Theme.getInstance().colorsInitialized || !Theme.getInstance().resInitialized)) {
            Theme.getInstance().init(this);
            Theme.getInstance().loadColors(experience.theme.colors);
            Theme.getInstance().loadRes(experience.theme.assets);
        }

        // Without the permission the source is built later, in onRequestPermissionsResult.
        if (PermissionUtils.checkCameraPermission(this)) {
            createCameraSource();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply((CardView) findViewById(R.id.instruction_card));
        Theme.getInstance().applyForCardviewText((TextView) findViewById(R.id.instruction));

        Theme.getInstance().apply(mFabTorch);

        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.fab_torch) {
            toggleTorch();
        }
    }

    private void toggleTorch() {

        // With no camera source (permission missing or start failed) the button does nothing.
        if(mCameraSource == null) return;

        // Only the exact torch mode counts as on; any other mode, null included, switches to
        // torch.
        boolean flashOn = Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode());
        if(flashOn) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        updateFlashButton();
    }

    private void updateFlashButton() {
        // Needs a non-null mCameraSource; toggleTorch checks it and createCameraSource calls this
        // just after assigning it.
        boolean flashOn = Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode());
        if(flashOn) {
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        } else {
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shutter sound is loaded on each resume and unloaded in onPause, so it is held only
        // while in the foreground.
        mSoundPlayer.loadSound(R.raw.shutter);

        if (!PermissionUtils.checkCameraPermission(this)) {
            if (!mCameraPermissionRequested) {
                mCameraPermissionRequested = true;
                String[] permissions = new String[] { Manifest.permission.CAMERA };
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA);
            }
        } else {
            startCameraSource();
        }
    }

    @Override
    public void onPause() {
        if (mPreview != null) {
            // Only stops the preview; release waits for onDestroy so onResume can restart the same
            // source.
            mPreview.stop();
        }

        mSoundPlayer.unloadSound(R.raw.shutter);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if(mPreview != null) mPreview.release();
        if(mSoundPlayer != null) {
            mSoundPlayer.release();
            mSoundPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Hides the message card; posted at once on a match and after RESET_DELAY on a mismatch.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Restarts detection and clears mCodeValidated, undoing what an accepted code sets.
     */
    private Runnable mResetScan = new Runnable() {
        @Override
        public void run() {
            if(mCameraSource != null) mCameraSource.startDetector();
            mCodeValidated = false;
        }
    };
    /**
     * Ends the vibration quiet window started by an invalid code.
     */
    private Runnable mRestartVibrations = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mRestartVibrations);
            mVibrationsDisabled = false;
        }
    };

    /**
     * When Android says a rationale should be shown, an indefinite snackbar offers to ask again;
     * otherwise the snackbar's action opens the app details settings screen, since the dialog can
     * no longer be shown.
     */
    private void requestCameraPermission() {
        if(PermissionUtils.checkCameraPermission(this)) return;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            Snackbar.make(mContainer, R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(QRCodeActivity.this, new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(mContainer, R.string.permission_camera_denied_explanation,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", "games.explor.android.spincourt", null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // A grant creates and starts the camera source right away, since onResume ran without
            // permission. An empty result array, as from a cancelled request, skips the loop.
            for(int i=0; i<permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else {
                    createCameraSource();
                    startCameraSource();
                }
            }
        }
        // Runs for every request code; if the camera is still not allowed, the explanation
        // snackbar is shown.
        if(!PermissionUtils.checkCameraPermission(this)) {
            requestCameraPermission();
        }
    }

    protected void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // Missing or outdated Play Services only shows the error dialog; starting the preview is
        // still attempted.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, REQUEST_GMS);
            if (dlg != null) dlg.show();
        }

        // Null when the permission was never granted or an earlier start failed.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                // The source is released and cleared, so later resumes and the torch button skip
                // it.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void createCameraSource() {
        Context context = getApplicationContext();
        SafeQRCodeDetector detector = new SafeQRCodeDetector(context);

        BarcodeGraphic mBarcodeGraphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorConfirm);
        BarcodeTrackerFactory mFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, mBarcodeGraphic);
        // MultiProcessor asks the factory for a tracker per detected barcode; the factory is given
        // this activity, so detections reach the onDetect callbacks.
        detector.setProcessor(
                new MultiProcessor.Builder<>(mFactory).build());

        // A non-operational detector is only logged; the camera source is still built.
        if (!detector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available");
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast, so a non-null
            // result means the low-storage state is set.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "Low storage error");
            }
        }

        mCameraSource =
                new CameraSource.Builder(context, detector)
                        .setFacing(CameraSource.CAMERA_FACING_BACK)
                        .setRequestedPreviewSize(1600, 1024)
                        .setRequestedPictureSize(2048, 1536)
                        .setRequestedFps(15.0f)
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                        .build();

        updateFlashButton();
    }

    @Override
    public void onDetectNewItem(int i, Barcode barcode, BarcodeGraphic barcodeGraphic) {
        // Both new and updated detections go through checkBarcode, so a code kept in view is
        // checked again on each update until one is accepted.
        synchronized (mScanLock) {
            if(mCodeValidated) return;
            checkBarcode(barcode, barcodeGraphic);
        }
    }

    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode barcode, BarcodeGraphic barcodeGraphic) {
        synchronized(mScanLock) {
            if(mCodeValidated) return;
            checkBarcode(barcode, barcodeGraphic);
        }
    }

    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic barcodeGraphic) {

    }

    /**
     * Several checks can be queued before the first one accepts a code, so each re-reads
     * mCodeValidated when it runs. UI changes, setResult and finish happen on the handler's
     * thread.
     */
    private void checkBarcode(final Barcode barcode, final BarcodeGraphic barcodeGraphic) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(mScanLock) {
                    if (mCodeValidated) return;
                }
                boolean valid = false;

                if(mValidCodes != null) {
                    for (String code : mValidCodes) {
                        // Both sides are trimmed, so an allowed value " ABC" matches a scan of
                        // "ABC ".
                        if (code.trim().equals(barcode.rawValue.trim())) {
                            valid = true;
                            break;
                        }
                    }
                } else {
                    // No allowed list means the first detected code is accepted.
                    valid = true;
                }

                if(valid) {
                    // Set before finishing so any checks still queued return at the top.
                    mCodeValidated = true;
                    barcodeGraphic.setColor(Theme.getInstance().colorConfirm);
                    if(mSoundPlayer != null) mSoundPlayer.play(R.raw.shutter, 1.0f);
                    VibrationUtil.vibratePattern(QRCodeActivity.this, VibrationUtil.PATTERN_GOOD);
                    mHandler.removeCallbacks(mResetMessage);
                    mHandler.post(mResetMessage);
                    mHandler.removeCallbacks(mResetScan);
                    // Stops detection so no more callbacks arrive while the activity finishes.
                    mCameraSource.stopDetector();

                    Intent data = new Intent();
                    // The caller receives the trimmed raw value, not the allowed-list entry.
                    data.putExtra(EXTRA_RESULT_CODE, barcode.rawValue.trim());
                    setResult(Activity.RESULT_OK, data);
                    QRCodeActivity.this.finish();
                } else {
                    if(mCodeValidated) return;
                    barcodeGraphic.setColor(Theme.getInstance().colorError);
                    tvMessage.setText(R.string.qrcode_invalid_code);
                    messageCard.setVisibility(View.VISIBLE);
                    mHandler.removeCallbacks(mResetMessage);
                    // Each invalid detection restarts the timer, so the card stays up while a
                    // wrong code is in view and hides 3000 ms after the last one.
                    mHandler.postDelayed(mResetMessage, RESET_DELAY);
                    // The quiet window isn't extended by later detections: mRestartVibrations is
                    // posted only when a vibration fires, so a wrong code held in view vibrates
                    // about once every 3000 ms.
                    if(!mVibrationsDisabled) {
                        VibrationUtil.vibratePattern(QRCodeActivity.this, VibrationUtil.PATTERN_BAD);

                        mVibrationsDisabled = true;
                        mHandler.removeCallbacks(mRestartVibrations);
                        mHandler.postDelayed(mRestartVibrations, RESET_DELAY);
                    }
                }
            }
        });
    }
}
