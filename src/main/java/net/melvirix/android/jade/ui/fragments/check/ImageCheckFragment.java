/*
 * Verifies a map point by recognising an expected image through a camera-based AR child fragment.
 * onCreate resolves the point id from saved state or arguments, and onViewCreated loads that
 * point's ImageCheck and shows its overlay picture. Each resume either asks for camera permission
 * or builds the AR child from the check's downloaded, unzipped database and its named target;
 * pause, view destruction and detach remove the child. Tracking callbacks compare the reported
 * name with the expected one and ignore repeats of the last name. On a match they release the
 * camera, pass the point to DataProvider.checkPoint, optionally start a scenario and pop the whole
 * back stack.
 */
package net.melvirix.android.jade.ui.fragments.check;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;

import games.explor.android.vuforia.Target;
import games.explor.android.vuforia.TargetListener;
import games.explor.android.vuforia.VuforiaFragment;
import games.explor.android.vuforia.VuforiaTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.check.ImageCheck;
import net.melvirix.android.jade.models.check.ImageCheckTarget;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.PointCheckActivity;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.VibrationUtil;
import net.melvirix.android.jade.util.ZipUtils;

public class ImageCheckFragment extends Fragment implements View.OnClickListener, TargetListener {
    private static final String TAG = ImageCheckFragment.class.getSimpleName();
    /**
     * Bundle key for the point id, read both from the newInstance arguments and from saved state
     * in onCreate.
     */
    public static final String STATE_POINT = "point";

    /**
     * Request code that onRequestPermissionsResult matches to tell this camera request from
     * others, which go to super.
     */
    private static final int REQUEST_CAMERA = 2222;

    private String pointId;
    private MapPoint point;

    private ImageCheck check;

    /**
     * Names from the base_targets string array; in test mode any of them is accepted in place of
     * the expected target.
     */
    private ArrayList<String> baseTargets;
    private boolean testMode;

    /**
     * Milliseconds after which resetScanRunnable clears lastTarget, so the same name can be
     * reported again.
     */
    private static final int RESET_DELAY = 3000;
    /**
     * Main-thread handler shared by the reset timer and the validation post;
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    private Handler handler;

    private ViewGroup container;
    private CardView instructionCard;
    private TextView tvInstruction;
    private ImageView overlay;
    private FloatingActionButton fabTorch;

    /**
     * Non-null only between initializeVuforiaFragment and releaseVuforiaFragment; the null check
     * at the start of initialization keeps a second child from being added.
     */
    private VuforiaFragment mVuforiaFragment;

    private SoundPlayer soundPlayer;

    /**
     * Name of the most recently accepted start-track event, used to drop repeats of that same
     * name.
     */
    private String lastTarget = null;
    /**
     * Set by the first validate call; after that, detections and further validate calls do
     * nothing.
     */
    private boolean validated;
    /**
     * Lets the first request go straight to the system dialog, while later requests show a
     * snackbar instead.
     */
    private boolean cameraPermissionAsked;

    public ImageCheckFragment() {
    }

    public static ImageCheckFragment newInstance(String pointId) {
        ImageCheckFragment fragment = new ImageCheckFragment();
        Bundle args = new Bundle();
        args.putString(STATE_POINT, pointId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority, and the arguments only fill pointId when saved state
        // supplied none.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_POINT)) {
                pointId = savedInstanceState.getString(STATE_POINT);
            }
        }
        if (pointId == null) {
            if (getArguments() != null && getArguments().containsKey(STATE_POINT)) {
                pointId = getArguments().getString(STATE_POINT);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_check, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();

        container = (ViewGroup) view.findViewById(R.id.container);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        overlay = (ImageView) view.findViewById(R.id.overlay);
        fabTorch = (FloatingActionButton) view.findViewById(R.id.fab_torch);
        fabTorch.setOnClickListener(this);

        // If the point is missing or its check is not an ImageCheck, check stays null, so
        // initializeVuforiaFragment returns early and no scanning starts.
        point = (MapPoint) DataProvider.getPoint(pointId);
        if (point != null && point.check != null && point.check instanceof ImageCheck) {
            check = (ImageCheck) point.check;

            baseTargets = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.base_targets)));

            // Cleared first so that nothing is shown when the target has no usable resource id.
            overlay.setImageBitmap(null);
            ImageCheckTarget target = check.getTarget();
            if (target != null) {
                String resourceId = target.getOverlay();
                // Falls back to the target's own resource only when overlay is null; an empty
                // overlay id skips the fallback, and isNullOrEmpty then stops any image from
                // loading.
                if (resourceId == null) {
                    resourceId = target.getResource();
                }
                if (!Strings.isNullOrEmpty(resourceId)) {
                    Resource overlayResource = DataProvider.getResource(resourceId);
                    ResourceLoader.loadPictureResource(getActivity(), overlayResource, overlay);
                }
            }

            applyTheme();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume because onPause removed the AR child; the permission is checked
        // again each time before rebuilding it.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else {
            initializeVuforiaFragment();
        }

        // Read on each resume, so a changed preference takes effect when the user returns.
        testMode = PrefUtils.isTestModeEnabled(getContext());
    }

    @Override
    public void onPause() {
        // Removing the child here frees the camera while the fragment is paused; onResume builds a
        // new one.
        releaseVuforiaFragment();

        super.onPause();
    }

    private void applyTheme() {
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(fabTorch);
    }

    @Override
    public void onDetach() {
        // onDetach and onDestroyView run the same cleanup; each step null-checks and resets its
        // field, so running it twice does nothing more.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        releaseVuforiaFragment();

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        releaseVuforiaFragment();

        super.onDestroyView();
    }

    private void initializeVuforiaFragment() {
        // Keeps a single AR child at a time and skips setup entirely when no ImageCheck was
        // loaded.
        if (mVuforiaFragment != null || check == null) {
            return;
        }

        String xmlPath = null;
        ArrayList<Target> targets = new ArrayList<Target>();

        FragmentActivity activity = getActivity();

        // A download failure is only logged; the local file lookup still runs, and if it finds
        // nothing or unzipping fails, xmlPath stays null and the AR fragment receives a null path.
        if (check.getDatabase() != null) {
            try {
                ResourceLoader.downloadFileSync(activity, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(check.getDatabase())));
            } catch (Exception e) {
                Log.e(TAG, "Error occurred loading ar database file", e);
            }
            File databaseFile = ResourceLoader.getBestAvailableResourceFile(activity, DataProvider.getResource(check.getDatabase()));
            if (databaseFile != null) {
                try {
                    xmlPath = unzipDatabase(databaseFile);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred unzipping ar database file", e);
                }
            }
        }
        // At most one target is registered, typed "image" and named after the check's target;
        // without a target, the list passed on is empty.
        if (check.getTarget() != null) {
            ImageCheckTarget target = check.getTarget();

            Target t2 = new Target();
            t2.name = target.getName();
            t2.type = "image";
            targets.add(t2);
        }

        System.gc();

        mVuforiaFragment = VuforiaFragment.newInstance(xmlPath, targets);
        mVuforiaFragment.setTargetListener(this);
        try {
            // mVuforiaFragment is already assigned, so if this commit throws, later resumes do not
            // retry until releaseVuforiaFragment clears it.
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, mVuforiaFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading vuforia fragment", e);
        }
    }

    /**
     * Extracts into a folder named after the zip without its extension, for example "cards.zip"
     * becomes "cards". It unzips into "cards.tmp" and then renames it, and an existing folder is
     * reused without unzipping. It returns the first .xml file that listFiles yields, matched
     * case-insensitively, or null. A name with no dot makes substring throw, and the catch below
     * then returns null.
     */
    private String unzipDatabase(File zipFile) {
        try {
            String fname = zipFile.getName();
            String fn = fname.substring(0, fname.lastIndexOf('.'));
            File dbRoot = new File(ResourceLoader.getResourceFolder(getContext()), fn);
            if (!dbRoot.exists()) {
                File tmpDbRoot = new File(ResourceLoader.getResourceFolder(getContext()), fn + ".tmp");

                ZipUtils.unzip(zipFile, tmpDbRoot);

                tmpDbRoot.renameTo(dbRoot);
            }
            for (File f : dbRoot.listFiles()) {
                if (f.getName().toLowerCase().endsWith(".xml")) {
                    return f.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error unzipping database", e);
        }
        return null;
    }

    private void validate() {
        // Cancels the pending reset and any queued work before the once-only guard, so nothing
        // fires after validation.
        handler.removeCallbacksAndMessages(null);
        if (validated) {
            return;
        }
        validated = true;

        // When checkPoint returns false, the fragment stays validated with the camera already
        // released by the caller, and nothing is popped.
        if (!DataProvider.checkPoint(point)) {
            return;
        }

        if (check != null) {
            // All branches pop the whole back stack; a non-empty scenario id also starts
            // ScenarioActivity first.
            if (!Strings.isNullOrEmpty(check.getScenario())) {
                launchScenario(check.getScenario());
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void launchScenario(String scenarioId) {
        if (Strings.isNullOrEmpty(scenarioId)) {
            return;
        }

        Intent intent = ScenarioActivity.getLaunchIntent(getActivity(), scenarioId);
        // Started from the activity rather than the fragment, so the result for REQ_SCENARIO goes
        // to the activity.
        getActivity().startActivityForResult(intent, PointCheckActivity.REQ_SCENARIO);
    }

    private void releaseVuforiaFragment() {
        if (mVuforiaFragment != null) {
            try {
                // commitNow removes the child synchronously, so the camera is released before
                // validate or super.onPause runs; the field is cleared even if removal fails.
                getChildFragmentManager().beginTransaction().remove(mVuforiaFragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error removing vuforia fragment", e);
            }
            mVuforiaFragment = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_torch) {
            toggleTorch();
        }
    }

    private void toggleTorch() {
        if (mVuforiaFragment != null) {
            // Flips the torch based on its current state; with no AR child, only the icon is
            // refreshed, and it shows as off.
            boolean enabled = mVuforiaFragment.isFlashTorchOn();
            mVuforiaFragment.setFlashTorchOn(!enabled);
        }
        updateFlashButton();
    }

    private void updateFlashButton() {
        boolean enabled = false;
        if (mVuforiaFragment != null) {
            enabled = mVuforiaFragment.isFlashTorchOn();
        }
        if (enabled) {
            fabTorch.setImageResource(R.drawable.ic_flash_on);
        } else {
            fabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    @Override
    public void onTargetStartTrack(VuforiaTarget target) {
        if (validated || target == null) {
            return;
        }

        // A repeat of the last accepted name is dropped until resetScanRunnable clears it. For
        // example, "poster" seen twice in a row triggers only once, while "card" after "poster" is
        // handled.
        if (lastTarget != null && lastTarget.equals(target.name)) {
            return;
        }
        lastTarget = target.name;

        String expectedTarget = null;
        if (check.getTarget() != null && check.getTarget().getName() != null) {
            expectedTarget = check.getTarget().getName().trim();
        }

        // A null expected name, or one that is empty after trimming, accepts any target. Otherwise
        // the name must match exactly, for example expected " poster " becomes "poster" and the
        // tracked name is compared untrimmed.
        boolean targetOk = Strings.isNullOrEmpty(expectedTarget) || expectedTarget.equals(target.name);
        if (!targetOk) {
            // Accept base targets in test mode
            if (testMode && baseTargets.contains(target.name)) {
                targetOk = true;
            }
        }

        handler.removeCallbacksAndMessages(resetScanRunnable);
        // Schedules clearing lastTarget RESET_DELAY milliseconds from now, so the same target can
        // be handled again later.
        handler.postDelayed(resetScanRunnable, RESET_DELAY);

        if (targetOk) {
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.shutter, 1.0f);
            }
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);

            // Validate target
            handler.removeCallbacksAndMessages(null);
            // Posted rather than run directly, so the release and validation happen after this
            // tracking callback returns; the clear just above also drops the reset timer.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseVuforiaFragment();
                    validate();
                }
            });
        } else {
            // Wrong target
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        }
    }

    @Override
    public void onTargetStopTrack(VuforiaTarget trackable) {
        // ignore
    }

    @Override
    public void onTargetTap(VuforiaTarget trackable) {
        // ignore
    }

    private Runnable resetScanRunnable = new Runnable() {
        @Override
        public void run() {
            lastTarget = null;
        }
    };

    private void requestCameraPermission() {
        // Check if the Camera permission has been granted
        if (PermissionUtils.checkCameraPermission(getActivity())) {
            // Permission is already available
            return;
        }
        // Permission is missing and must be requested.
        if (!cameraPermissionAsked) {
            cameraPermissionAsked = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        // Checked only after the first request, once cameraPermissionAsked is set.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Snackbar.make(container, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        }
                    }).show();

        } else {
            // No rationale after an earlier request means the system will not show the dialog
            // again, so the snackbar offers the settings screen instead.
            Snackbar.make(container, R.string.permission_camera_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Trigger the Settings activity
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens the app-details settings screen for the package named in this
                            // URI, where the user can grant the camera manually.
                            Uri uri = Uri.fromParts("package", "games.explor.android.spincourt", null);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // Received permission result for camera permission.
            for (int i = 0; i < permissions.length; i++) {
                // Each granted entry starts AR setup, which returns early if a child already
                // exists; a denied entry is only logged.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else {
                    initializeVuforiaFragment();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Runs after any result code; if the camera is still not granted, the repeated request now
        // shows a snackbar, because cameraPermissionAsked is already true.
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        }
    }
}
