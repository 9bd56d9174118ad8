/*
 * Runs a QR code scavenger hunt: the camera feeds a barcode detector, and each decoded value is
 * checked against a working copy of the module's expected codes. Detector callbacks arrive through
 * onDetectNewItem and onDetectUpdate and pass to checkBarcode, which posts the comparison to the
 * handler. On a match the code is removed, the counter rises, and detection pauses for
 * RESET_DELAY. The hunt ends in validate, which reports the score and loads the next module after
 * a short delay. It gets there when every code is found, when an optional time limit runs out in
 * the mUpdateTime loop, or when the user confirms through the overlay. mCodeValidated and mQRCodes
 * are shared between detector threads and handler runnables and are guarded by mScanLock.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.google.common.base.Strings;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSource;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.GraphicOverlay;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphic;
import net.melvirix.android.jade.camera.qrcode.BarcodeGraphicTracker;
import net.melvirix.android.jade.camera.qrcode.BarcodeTrackerFactory;
import net.melvirix.android.jade.camera.qrcode.SafeQRCodeDetector;
import net.melvirix.android.jade.models.modules.QRCodeHuntModule;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class QRCodeHuntModuleFragment extends ModuleFragment<QRCodeHuntModule> implements View.OnClickListener, BarcodeGraphicTracker.DetectionListener {
    private static final String TAG = "QRCodeHuntModuleFragment";
    /**
     * Milliseconds between showing the score in validate and loading the next module.
     */
    private static final int TRANSITION_DELAY = 1750;

    /**
     * Milliseconds used for three timeouts: how long detection stays stopped after a match, how
     * long a wrong-code message stays visible, and how long error vibrations stay muted.
     */
    private static final int RESET_DELAY = 3000;

    private CameraSourcePreview mPreview;
    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private ViewGroup mContainer;
    private TextView tvInstruction;
    private TextView tvMessage;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private CardView instructionCard;
    private CardView messageCard;
    private CameraSource mCameraSource;
    private View mModuleConfirmation;
    private FloatingActionButton mFabTorch;
    private FloatingActionButton mFabContinue;

    /**
     * mTotal is the number of codes to find, taken once from the module's list; mCounter counts
     * matches, and reaching mTotal ends the hunt.
     */
    private int mTotal = 0;
    private int mCounter = 0;
    /**
     * Zero until the first tick, so the first timer pass always plays one; mBeepInterval is
     * recomputed on every pass.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    /**
     * Set once the score has been reported, so a later validate call only moves on instead of
     * reporting again.
     */
    private boolean mValidated;

    /**
     * Used at primary strength, so codes that differ only by letter case or accents compare as
     * equal under the default locale's rules.
     */
    private Collator mCollator = null;

    /**
     * Tick spacing in milliseconds: ticks start 2000 ms apart and shrink toward 200 ms as the time
     * limit runs out.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    /**
     * Working copy of the codes still to find; matched entries are removed so one code can't be
     * counted twice, while module.codes stays whole for maxScore.
     */
    private ArrayList<String> mQRCodes = null;

    /**
     * Components for vibrate feedback on events.
     */
    private Boolean mVibrationsDisabled = false;

    /**
     * Helps block multiple callbacks for validation if a code is discovered multiple times in a short time frame.
     */
    private Boolean mCodeValidated = false;
    /**
     * Guards the mCodeValidated checks and the walk over mQRCodes, which run from detector
     * callbacks and handler runnables.
     */
    private final Object mScanLock = new Object();

    private static final String STATE_START_TIME = "start_time";
    /**
     * Kept in saved state so a recreated fragment keeps counting from the original start instead
     * of restarting the clock.
     */
    private long mStartTime = 0;

    // region LifeCycle Management
    public static ModuleFragment newInstance(String scenarioUid, String moduleUid) {
        // Stores the scenario and module ids in the arguments bundle so they survive fragment
        // recreation.
        QRCodeHuntModuleFragment f = new QRCodeHuntModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenarioUid);
        args.putString("module", moduleUid);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the start time saved by onSaveInstanceState.
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        // On a first creation nothing was restored, so the clock starts now.
        if(mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_START_TIME, mStartTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qrcode_hunt_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContainer = (ViewGroup) view.findViewById(R.id.container);
        mPreview = (CameraSourcePreview) view.findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay) view.findViewById(R.id.graphic_overlay);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mTimerText = (CountingTimerView)view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView)view.findViewById(R.id.timer_circle);
        messageCard = (CardView) view.findViewById(R.id.message_card);
        tvMessage = (TextView) view.findViewById(R.id.message);
        mFabTorch = (FloatingActionButton) view.findViewById(R.id.fab_torch);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        // Listeners are wired before the module check so the buttons respond even when no module
        // is loaded.
        mFabTorch.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module there are no codes, timer, camera or theme to set up.
        if(module == null) {
            return;
        }

        playMusic();

        mCounter = 0;
        // Cloned so that removing found codes leaves module.codes untouched.
        mQRCodes = (ArrayList<String>) module.codes.clone();
        mTotal = mQRCodes.size();

        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        // A non-empty instruction fills the card; otherwise the card shows the counter, such as
        // "0" of "5". updateCounter overwrites the instruction text after the first match.
        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            updateCounter();
        }

        // Builds the camera source only when permission is already held; otherwise the permission
        // flow started in onResume builds it.
        if(PermissionUtils.checkCameraPermission(getActivity())) {
            createCameraSource();
        }

        // timeLimit is in seconds. For example, with 60 the circle runs over 60000 ms, and with a
        // start time restored 20 s earlier it begins with 20000 ms already passed.
        if(module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

            mTimerText.setTime(module.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);

            if(handler != null) {
                // Starts the timer loop at once; mUpdateTime then reposts itself every 25 ms.
                handler.postDelayed(mUpdateTime, 0);
            }
        }

        // Preloads the sound played on each match.
        soundPlayer.loadSound(R.raw.score_ring);

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a permission granted in system settings starts the preview
        // on return.
        if(!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else {
            startCameraSource();
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);

        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabTorch);

        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onPause() {
        // Stops the preview while off screen; onDestroyView releases it for good.
        if (mPreview != null) {
            mPreview.stop();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mPreview != null) {
            mPreview.release();
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Continue opens the confirmation overlay, confirm ends the hunt, and cancel or a tap on
        // the overlay closes it.
        if(view.getId() == R.id.fab_torch) {
            toggleTorch();
        } else if(view.getId() == R.id.fab_continue) {
            showConfirmation();
        } else if(view.getId() == R.id.fab_confirm) {
            validate();
        } else if(view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if(view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    private void updateCounter() {
        // Fills the template with codes found and total, for example 2 and 5.
        tvInstruction.setText(getString(R.string.qrcode_hunt_counter_template, mCounter, mTotal));
    }
    // endregion

    // region CameraSource Management
    private void toggleTorch() {
        // Before permission is granted, or after a failed start, there is no source to switch.
        if(mCameraSource == null) {
            return;
        }

        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        updateFlashButton();
    }

    private void updateFlashButton() {
        // Needs a non-null mCameraSource; it runs only after one is built or toggled.
        if(Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraSource.getFlashMode())) {
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        } else {
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    private static final int REQUEST_GMS = 1111;
    private static final int REQUEST_CAMERA = 2222;
    /**
     * Set by the first request; later calls show a snackbar instead of asking straight away.
     */
    private boolean cameraPermissionRequested;

    private void requestCameraPermission() {
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            return;
        }

        // The first call asks directly. Later calls either explain and offer a retry, or, when the
        // system won't show the dialog, point the user to the app's settings page.
        if (!cameraPermissionRequested) {
            cameraPermissionRequested = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            Snackbar.make(mContainer, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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
                            intent.setData(Uri.fromParts("package", "com.example.treasurehunt", null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // Each granted entry builds and starts the camera source; a denial is only logged.
            for(int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else {
                    createCameraSource();
                    startCameraSource();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // If permission is still missing, this asks again, and since a request was already made
        // that path shows one of the snackbars.
        if(!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        }
    }

    @SuppressLint("MissingPermission")
    protected void startCameraSource() throws SecurityException {
        // Offers the Play services resolution dialog when services are unavailable, but still
        // tries to start the preview afterwards.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, REQUEST_GMS);
            if (dlg != null) dlg.show();
        }

        // On failure the source is released and cleared, so toggleTorch and later start attempts
        // skip it until it is rebuilt.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private void createCameraSource() {
        Context context = getActivity().getApplicationContext();
        // The multi processor gets one tracker per barcode from the factory. The factory is given
        // this fragment as listener, so detections reach onDetectNewItem and onDetectUpdate.
        SafeQRCodeDetector barcodeDetector = new SafeQRCodeDetector(context);

        // Outlines start in the error color and switch to the confirm color when a code matches.
        BarcodeGraphic qrCodeGraphic = new BarcodeGraphic(mGraphicOverlay, Theme.getInstance().colorError);
        BarcodeTrackerFactory qrCodeFactory = new BarcodeTrackerFactory(this, mGraphicOverlay, qrCodeGraphic);

        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(qrCodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // The detector needs native libraries that may not be downloaded yet;
            // it becomes operational automatically once they are available.
            Log.w(TAG, "Detector dependencies are not yet available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky low-storage broadcast, or
            // null when storage is not low.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Log.w(TAG, "Low storage error");
            }
        }

        // Back camera, continuous autofocus, with a fairly high preview resolution.
        mCameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedPictureSize(2048, 1536)
                .setRequestedFps(15.0f)
                .setFocusMode("continuous-picture")
                .build();

        // Syncs the torch icon with the new source's flash mode.
        updateFlashButton();
    }
    // endregion

    private void validate() {
        // Clears every pending handler task, including the timer loop, so an expiring timer can't
        // call validate again during the transition.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // For example, confirming while the score from a timeout is showing skips straight to the
        // next module.
        if(mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;
        // Example: 3 codes found worth 10 points each, out of 5, gives score 30 and maxScore 50.
        module.score = mCounter * module.points;
        module.maxScore = module.codes.size() * module.points;
        SessionProvider.reportModuleScoreEvent(module);

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        showScore(module.score, module.maxScore);

        if(handler != null) {
            // The only task left pending is the move to the next module after TRANSITION_DELAY.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean canGoBack() {
        // Timed modules refuse back navigation; untimed ones defer to the base class.
        if(module != null && module.timeLimit > 0) {
            return false;
        }
        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also closes an open confirmation overlay, and the event still goes on to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    // region Timer Management
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // When the guard fails nothing is updated, but the loop keeps reposting while a
            // handler exists.
            if(mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long passed = now - mStartTime;
                // Example: a 60 s limit with 45000 ms passed leaves 15000 ms.
                long remaining = (module.timeLimit * 1000) - passed;

                // Eases from 2000 ms by a change of -1800 ms over the limit in milliseconds, using
                // the time passed, so ticks speed up toward the deadline.
                mBeepInterval = (long)(mBeepEasing.easeIn(passed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, (module.timeLimit * 1000)));

                // Above 10 s the time shows normally, and in the last 10 s it uses the alternate
                // display flag. At zero or below it shows zero, buzzes, validates and returns
                // without reposting, which ends the loop.
                if(remaining > 10000) {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                } else if(remaining <= 0) {
                    if(mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if(mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                }

                // Example: with an interval of 1500 ms and the last tick at t=10000, the next tick
                // plays on the first pass at t=11500 or later.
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
    // endregion

    // region Events Management
    @Override
    public void onDetectNewItem(int i, Barcode barcode, BarcodeGraphic barcodeGraphic) {
        // Runs on a detector thread; while a match pause is in effect, new barcodes are ignored.
        synchronized (mScanLock) {
            if(mCodeValidated) {
                return;
            }

            checkBarcode(barcode, barcodeGraphic);
        }
    }

    /**
     * Called while an already discovered barcode remains visible (even if it was moved or re-scaled since it was detected).
     */
    @Override
    public void onDetectUpdate(Detector.Detections<Barcode> detections, Barcode barcode, BarcodeGraphic barcodeGraphic) {
        // Rechecks a code held in view on every update, so a wrong code keeps refreshing the
        // warning while its vibration stays muted.
        synchronized (mScanLock) {
            if(mCodeValidated) {
                return;
            }

            checkBarcode(barcode, barcodeGraphic);
        }
    }

    /**
     * No action is taken when a tracked barcode leaves the view.
     */
    @Override
    public void onDetectMissing(Detector.Detections<Barcode> detections, BarcodeGraphic barcodeGraphic) {

    }

    private void checkBarcode(Barcode barcode, final BarcodeGraphic barcodeGraphic) {
        // Work is posted to the handler, so the view changes below run on its thread rather than
        // the detector's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<String> iter;
                boolean match = false;
                // Rechecked because another posted check may have matched between posting and
                // running.
                synchronized (mScanLock) {
                    if (mCodeValidated) {
                        return;
                    }

                    iter = mQRCodes.iterator();
                    while (iter.hasNext()) {
                        String code = iter.next();
                        // Both sides are trimmed before the collator compares them, so " Clue1 "
                        // matches "clue1".
                        if (mCollator.compare(code.trim(), barcode.rawValue.trim()) == 0) {
                            match = true;
                            // Removing through the iterator keeps the loop valid, and a later scan
                            // of the same code then counts as wrong.
                            iter.remove();
                            break;
                        }
                    }
                }

                if (match) {
                    // Blocks further detection callbacks until mResetScan clears the flag.
                    mCodeValidated = true;
                    barcodeGraphic.setColor(Theme.getInstance().colorConfirm);

                    showScoreMessage(getString(R.string.qrcode_hunt_congratulations), R.raw.score_ring);
                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);
                    mCounter++;

                    updateCounter();
                    // Hides any wrong-code message right away.
                    handler.removeCallbacks(mResetMessage);
                    handler.post(mResetMessage);

                    handler.removeCallbacks(mResetScan);

                    // Pause the detector for a while so the same code isn't read repeatedly.
                    mCameraSource.stopDetector();
                    // Detection resumes, and the flag clears, RESET_DELAY ms later.
                    handler.postDelayed(mResetScan, RESET_DELAY);

                    // Finding the last code ends the hunt at once without waiting for confirmation
                    // or the timer.
                    if(mCounter >= mTotal) {
                        validate();
                    }
                } else if (!mCodeValidated) {
                    barcodeGraphic.setColor(Theme.getInstance().colorError);

                    tvMessage.setText(R.string.qrcode_hunt_wrong_code_warning);
                    messageCard.setVisibility(View.VISIBLE);

                    handler.removeCallbacks(mResetMessage);
                    handler.postDelayed(mResetMessage, RESET_DELAY);

                    // The first wrong scan vibrates; further wrong scans stay silent until
                    // mRestartVibrations runs RESET_DELAY ms later.
                    if (!mVibrationsDisabled) {
                        VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
                        // Mute error vibrations for a while so repeated bad scans don't keep vibrating the device.
                        mVibrationsDisabled = true;

                        handler.removeCallbacks(mRestartVibrations);
                        handler.postDelayed(mRestartVibrations, RESET_DELAY);
                    }
                }
            }
        });
    }

    /**
     * Hides the message card, either at once after a match or after RESET_DELAY for a wrong code.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Clears the match flag even when the camera source is gone, so scanning isn't blocked for
     * good.
     */
    private Runnable mResetScan = new Runnable() {
        @Override
        public void run() {
            if(mCameraSource != null) {
                // Lets the detector process camera frames again.
                mCameraSource.startDetector();
            }

            mCodeValidated = false;
        }
    };

    /**
     * Lifts the vibration mute set after a wrong scan.
     */
    private Runnable mRestartVibrations = new Runnable() {
        @Override
        public void run() {
            if(handler != null) {
                handler.removeCallbacks(mRestartVibrations);
            }
            mVibrationsDisabled = false;
        }
    };
    // endregion
}
