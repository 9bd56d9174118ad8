/*
 * Runs an augmented-reality step of a scenario. It downloads the module's tracking database and
 * target assets, turns them into tracker Target descriptions, and hosts a VuforiaFragment as a
 * child fragment. That child is built in onResume once camera permission is held, and removed on
 * pause, detach, view destruction or the continue button. Tracking callbacks keep a sorted list of
 * tracked target names on screen, show or hide the instruction card by tracking status, and run
 * the matching target's onTrack actions. handleActions plays queued sound actions itself and
 * leaves the rest in the shared pending queue for the host callbacks.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import games.explor.android.vuforia.Target;
import games.explor.android.vuforia.TargetAnimation;
import games.explor.android.vuforia.TargetListener;
import games.explor.android.vuforia.Tuple3;
import games.explor.android.vuforia.VuforiaFragment;
import games.explor.android.vuforia.VuforiaTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.media.AudioPlayer;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ARTargetAnimation;
import net.melvirix.android.jade.models.modules.AugmentedRealityModule;
import net.melvirix.android.jade.models.modules.AugmentedRealityTarget;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.ZipUtils;

/**
 * Serves as the click listener for both floating buttons and as the tracker's target listener, so
 * tracking events reach this class through the three TargetListener methods below.
 */
public class AugmentedRealityModuleFragment extends ModuleFragment<AugmentedRealityModule> implements View.OnClickListener, TargetListener {

    private final static String TAG = AugmentedRealityModuleFragment.class.getSimpleName();
    /**
     * Request code that lets onRequestPermissionsResult pick out camera results; results with any
     * other code go to the superclass.
     */
    private static final int REQUEST_CAMERA = 2222;
    /**
     * Set on the first system prompt and not reset here, so later requests on this instance show a
     * snackbar instead of prompting directly.
     */
    private boolean cameraPermissionRequested;

    private AudioPlayer mActionAudioPlayer;
    /**
     * Latest sound download; starting a new sound cancels it, and so does teardown.
     */
    private Future mSoundRequest;

    /**
     * Null whenever no tracker is attached; initializeVuforiaFragment returns early when it is
     * set, so every release must null it for a later resume to rebuild the tracker.
     */
    private VuforiaFragment mVuforiaFragment;
    private FloatingActionButton mFabTorch;
    private FloatingActionButton mFabContinue;
    private ViewGroup mContainer;

    CardView instructionCard;

    TextView tvInstruction;
    private TextView tvTarget;
    /**
     * Names currently tracked; set semantics mean a repeated start or stop for the same name does
     * not redraw the targets text.
     */
    private Set<String> trackedTargets = new HashSet<String>();

    public AugmentedRealityModuleFragment() {
        // Required empty public constructor
    }

    /**
     * Both identifiers go into the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        AugmentedRealityModuleFragment frag = new AugmentedRealityModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_augmented_reality_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActionAudioPlayer = new AudioPlayer(getActivity());

        mContainer = view.findViewById(R.id.container);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        tvTarget = (TextView) view.findViewById(R.id.tvTargets);

        mFabTorch = view.findViewById(R.id.fab_torch);
        mFabContinue = view.findViewById(R.id.fab_continue);

        mFabTorch.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // The test card is made visible only in test mode; otherwise it keeps its layout
        // visibility.
        boolean testModeEnabled = PrefUtils.isTestModeEnabled(getContext());
        if (testModeEnabled) {
            view.findViewById(R.id.test_card).setVisibility(View.VISIBLE);
        }

        // With no module, views and click listeners are still wired up, but no music, instruction
        // or theme is applied; initializeVuforiaFragment also returns early, so no tracker
        // appears.
        if (module == null) return;

        playMusic();
        // The card is shown only when there is instruction text, which is rendered as Markdown;
        // the tracking listener applies the same rule again whenever tracking is lost.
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

        // Checks we have CAMERA permissions
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        } else {
            initializeVuforiaFragment();
        }
    }

    @Override
    public void onPause() {
        // The tracker is removed on every pause, and onResume creates a fresh one.
        releaseVuforiaFragment();
        super.onPause();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mFabTorch);
    }

    @Override
    public void onDetach() {
        // Same teardown as onDestroyView; the tracker release does nothing the second time because
        // it nulls the field.
        cancelPendingRequests();
        releaseVuforiaFragment();
        releaseActionAudioPlayer();

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        cancelPendingRequests();
        releaseVuforiaFragment();
        releaseActionAudioPlayer();

        super.onDestroyView();
    }

    private void cancelPendingRequests() {
        // Cancelling active requests
        if (null != mSoundRequest) {
            // Errors from cancelling are logged, so the rest of the teardown still runs.
            try {
                mSoundRequest.cancel(true);
            } catch (Exception e) {
                Log.e(TAG, "Error cancelling resource request", e);
            }
        }
    }

    private void initializeVuforiaFragment() {
        // onResume and the permission result can both call this method; the guard keeps a second
        // tracker from being added.
        if (mVuforiaFragment != null) {
            return;
        }

        // Stays null when the module has no database or any step below fails, and the tracker is
        // then created with a null config path.
        String vuforiaConfigPath = null;
        ArrayList<Target> targets = new ArrayList<Target>();

        if (module == null) return;
        FragmentActivity activity = getActivity();

        if (module.database != null) {
            // Download failures are only logged; the file lookups below then decide whether a
            // database can be used.
            try {
                ResourceLoader.downloadFileSync(activity, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module.database.dat)));
                ResourceLoader.downloadFileSync(activity, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(module.database.xml)));
            } catch (Exception e) {
                Log.e(TAG, "Error occurred loading ar database files", e);
            }

            // The .dat file is copied next to the .xml file so both share the same base name
            File datFile = ResourceLoader.getBestAvailableResourceFile(activity, DataProvider.getResource(module.database.dat));
            File xmlFile = ResourceLoader.getBestAvailableResourceFile(activity, DataProvider.getResource(module.database.xml));

            // Both files must resolve. The .dat copy takes the xml path with its extension
            // swapped, for example ".../abc.xml" gives ".../abc.dat".
            if (datFile != null && xmlFile != null) {
                String xmlFilePath = xmlFile.getAbsolutePath();
                int lastDot = xmlFilePath.lastIndexOf('.');
                String datFilePath = xmlFilePath.substring(0, lastDot)+".dat";
                File copiedDatPath = new File(datFilePath);
                try {
                    copyFile(datFile, copiedDatPath);
                    // The config path is set only after the copy succeeds, so a failed copy leaves
                    // the tracker without a database.
                    vuforiaConfigPath = xmlFile.getAbsolutePath();
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred copying ar database .dat file", e);
                }
            }

        }

        if (module.targets != null) {
            for(AugmentedRealityTarget t : module.targets) {
                // Targets with no resource, or whose file cannot be resolved below, are skipped,
                // so the list passed to the tracker can be shorter than module.targets.
                if (Strings.isNullOrEmpty(t.resource)) continue;

                Target target = new Target();
                target.name = t.name;
                target.type = t.type;

                ResourceLoader.downloadFileSync(activity, ResourceLoader.getBestAvailableResource(activity, DataProvider.getResource(t.resource)));
                File resourceFile = ResourceLoader.getBestAvailableResourceFile(activity, DataProvider.getResource(t.resource));
                if (resourceFile == null) continue;

                // "object" targets are archives that loadModel unpacks, and the path points at a
                // model file inside them, which can be null. Every other type uses the downloaded
                // file directly.
                if ("object".equals(t.type)) {
                    target.path = loadModel(resourceFile);
                } else {
                    target.path = resourceFile.getAbsolutePath();
                }

                target.autoplay = t.autoplay;

                // Position and rotation are copied field by field into the tracker's Tuple3. A
                // missing value leaves that Target field at its default.
                if (t.position != null) {
                    target.position = new Tuple3();
                    target.position.x = t.position.x;
                    target.position.y = t.position.y;
                    target.position.z = t.position.z;
                }

                if (t.rotation != null) {
                    target.rotation = new Tuple3();
                    target.rotation.x = t.rotation.x;
                    target.rotation.y = t.rotation.y;
                    target.rotation.z = t.rotation.z;
                }

                target.scale = t.scale;

                // Animations map one to one onto TargetAnimation; a null list leaves
                // target.animations unset.
                if (t.animations != null) {
                    ArrayList<TargetAnimation> animations = new ArrayList<TargetAnimation>();
                    for (ARTargetAnimation ata : t.animations) {
                        TargetAnimation ta = new TargetAnimation();

                        ta.type = ata.type;
                        ta.axis = ata.axis;
                        ta.speed = ata.speed;

                        animations.add(ta);
                    }

                    target.animations = animations;
                }

                targets.add(target);
            }
        }

        System.gc();

        // The tracker gets the config path (possibly null), the converted targets and the module's
        // chroma key settings.
        mVuforiaFragment = VuforiaFragment.newInstance(vuforiaConfigPath, targets, module.chromaKey, module.chromaKeyThreshold);
        mVuforiaFragment.setTargetListener(this);
        // Status updates are moved onto the UI thread with runOnUiThread. A status above zero
        // hides the instruction card; zero or below restores it under the same rule as
        // onViewCreated.
        mVuforiaFragment.setVuforiaListener(trackingStatus -> getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (trackingStatus > 0) {
                    instructionCard.setVisibility(View.GONE);
                } else {
                    if (!Strings.isNullOrEmpty(module.instruction)) {
                        MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
                        instructionCard.setVisibility(View.VISIBLE);
                    } else {
                        instructionCard.setVisibility(View.GONE);
                    }
                }
            }
        }));

        try {
            // The tracker replaces whatever is in fragment_container. commitAllowingStateLoss does
            // not throw if this fragment's state was already saved, but then the change is not
            // part of that saved state.
            this.getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, mVuforiaFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading vuforia fragment", e);
        }
    }

    /**
     * Streams the file in 1 KB chunks, overwriting dst. The nested finally blocks close the input
     * even when the output cannot be opened, and the loop stops once read returns -1.
     */
    private void copyFile(File src, File dst) throws IOException {
        InputStream is = new FileInputStream(src);
        try {
            OutputStream os = new FileOutputStream(dst);
            try {
                //transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Strips the archive's extension to name a folder in the resource folder, for example
     * "robot.zip" becomes "robot". It unpacks only when that folder is absent, and it unpacks into
     * "robot.tmp" and renames afterwards, so the final name exists only after unzip returns. It
     * returns the first top-level .obj, .stl or .dae file. If no such file exists it returns null;
     * if the folder is not a directory, listFiles gives null and the caught exception also leads
     * to null.
     */
    private String loadModel(File file) {
        try {
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            String newFileName = fileName.substring(0, dot);

            File destinationFile = new File(ResourceLoader.getResourceFolder(getContext()), newFileName);

            if (!destinationFile.exists()) {
                File tempDestinationFile = new File(ResourceLoader.getResourceFolder(getContext()), newFileName+".tmp");
                ZipUtils.unzip(file, tempDestinationFile);
                tempDestinationFile.renameTo(destinationFile);
            }
            File[] files = destinationFile.listFiles();
            for (File iterate : files) {
                if (iterate.getName().toLowerCase().endsWith(".obj") || iterate.getName().endsWith(".stl") || iterate.getName().toLowerCase().endsWith(".dae")) {
                    return iterate.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting model", e);
        }
        return null;
    }

    /**
     * commitNow removes the child at once, so the next initialize starts with an empty container.
     * The field is nulled even when removal throws.
     */
    private void releaseVuforiaFragment() {
        if (mVuforiaFragment != null) {
            try {
                this.getChildFragmentManager().beginTransaction().remove(mVuforiaFragment).commitNowAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error removing vuforia fragment", e);
            }
            mVuforiaFragment = null;
        }
    }

    @Override
    public void onClick(View vg) {
        if (vg.getId() == R.id.fab_torch) {
            toggleTorch();
        } else if (vg.getId() == R.id.fab_continue) {
            // Clears the superclass handler's queued messages before dropping the tracker and
            // moving on to the next module.
            handler.removeCallbacksAndMessages(null);
            releaseVuforiaFragment();
            loadNextModule();
        }
    }

    /**
     * Flips the torch when a tracker exists. The icon is then read back from the tracker, so with
     * no tracker it shows the off state.
     */
    private void toggleTorch() {
        if (mVuforiaFragment != null) {
            boolean torchOn = mVuforiaFragment.isFlashTorchOn();
            mVuforiaFragment.setFlashTorchOn(!torchOn);
        }
        updateFlashButton();
    }

    private void updateFlashButton() {
        boolean torchOn = (mVuforiaFragment != null) ? mVuforiaFragment.isFlashTorchOn() : false;
        if (torchOn) {
            mFabTorch.setImageResource(R.drawable.ic_flash_on);
        } else {
            mFabTorch.setImageResource(R.drawable.ic_flash_off);
        }
    }

    /**
     * Copies and sorts the names, then joins them quoted and comma-separated, for example
     * {"b","a"} gives "a", "b" with quotes. post queues the text change on the UI thread.
     */
    private void updateTargetsText() {
        List<String> targets = new ArrayList<String>(trackedTargets);

        if (targets.size() == 0) {
            tvTarget.post(() -> tvTarget.setText("Targets: none"));
            return;
        }
        Collections.sort(targets);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < targets.size(); i++) {
            sb.append(String.format("\"%s\"", targets.get(i)));
            if (i < targets.size()-1) {
                sb.append(", ");
            }
        }
        tvTarget.post(() -> tvTarget.setText(sb.toString()));
    }

    /**
     * Taps on targets trigger nothing here.
     */
    @Override
    public void onTargetTap(VuforiaTarget target) {

    }

    @Override
    public void onTargetStartTrack(VuforiaTarget target) {
        // add returns false for a name that is already tracked, so the text is redrawn only on
        // change. The first module target with the same name then has its onTrack actions run each
        // time tracking starts.
        boolean updated = trackedTargets.add(target.name);
        if (updated) {
            updateTargetsText();
        }
        if (module == null || module.targets == null) return;
        if (target == null) return;

        AugmentedRealityTarget arTarget = null;
        for (AugmentedRealityTarget t : module.targets) {
            if (t.name.equals(target.name)) {
                arTarget = t;
                break;
            }
        }

        if (arTarget == null)  return;
        if (arTarget.onTrack != null) {
            handleActions(arTarget.onTrack);
        }
    }

    @Override
    public void onTargetStopTrack(VuforiaTarget target) {
        // remove returns false for names that were not tracked, which leaves the text as it is.
        boolean updated = trackedTargets.remove(target.name);
        if (updated) {
            updateTargetsText();
        }
    }

    /**
     * Stops all playback but keeps the player for later sounds; errors are logged.
     */
    private void releaseActionAudioPlayer() {
        if (null != mActionAudioPlayer) {
            try {
                mActionAudioPlayer.stopAll();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing player", e);
            }
        }
    }

    /**
     * An unresolvable resource plays nothing. Otherwise the previous download is cancelled, so
     * only the latest sound is fetched.
     */
    private void playActionSound(String sound) {
        Resource soundResource = DataProvider.getResource(sound);
        String resourceId = ResourceLoader.getBestAvailableResource(getActivity(), soundResource);

        if (null != resourceId) {

            // Cancelling active requests
            if (null != mSoundRequest) {
                try {
                    mSoundRequest.cancel(true);
                } catch (Exception e) {
                    Log.e(TAG, "Error cancelling resource request", e);
                }
            }

            mSoundRequest = ResourceLoader.downloadFile(getActivity(), resourceId);
            mSoundRequest.setCallback(new FutureCallback<File>() {

                @Override
                public void onCompleted(final Exception e, File file) {
                    // The error is only logged; a non-null file is still played exclusively unless
                    // that same URI is already playing.
                    if (e != null) {
                        Log.e(TAG, "Error loading sound", e);
                    }

                    try {
                        if (file != null && !mActionAudioPlayer.isPlaying(Uri.fromFile(file).toString())) {
                            mActionAudioPlayer.playTrackExclusive(Uri.fromFile(file), false);
                        }
                    } catch (Exception ee) {
                        Log.e(TAG, "Error playing sound", ee);
                    }

                }
            });
        }
    }

    /**
     * New actions are put in front of the shared pending queue, so they run before older ones. Any
     * queued scenario or module load stops audio and suppresses sounds. Every play_sound action is
     * removed, whether played or not, and the rest is saved back and passed to the host. Example:
     * queue [load_module], new [play_sound, other] merge to [play_sound, other, load_module]; the
     * sound is skipped, leaving [other, load_module].
     */
    @Override
    protected void handleActions(ArrayList<Action> actions) {
        boolean interrupt = false;
        LinkedList<Action> pendingActions = DataProvider.getPendingActions();
        if (pendingActions == null) {
            pendingActions = new LinkedList<Action>();
        }
        pendingActions.addAll(0, actions);

        for(Action a : pendingActions) {
            if ("load_scenario".equals(a.type) || "load_module".equals(a.type)) {
                releaseActionAudioPlayer();
                interrupt = true;
            }
        }

        Iterator<Action> it = pendingActions.iterator();
        while(it.hasNext()) {
            Action a = it.next();
            if ("play_sound".equals(a.type)) {
                if (!interrupt && !Strings.isNullOrEmpty(a.sound)) {
                    playActionSound(a.sound);
                }
                it.remove();
            }
        }
        DataProvider.setPendingActions(pendingActions);

        callbacks.handlePendingActions();
    }


    /**
     * The first call shows the system dialog. After that, if Android says a rationale should be
     * shown, an indefinite snackbar offers OK to ask again. Otherwise, when further prompts would
     * no longer appear, it offers a link to the app's settings screen.
     */
    private void requestCameraPermission() {
        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            if (!cameraPermissionRequested) {
                cameraPermissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                Snackbar.make(mContainer, R.string.permission_camera_rationale,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                    }
                }).show();
            } else {
                Snackbar.make(mContainer, R.string.permission_camera_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.action_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The details screen opened is for the package name given
                                // literally here.
                                Uri uri = Uri.fromParts("package",
                                        "games.explor.android.spincourt", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            for (int i=0; i<permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Log.i(TAG, "Camera permission denied");
                } else {
                    // Permission has been granted, try to initialize Vuforia fragment
                    initializeVuforiaFragment();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (!PermissionUtils.checkCameraPermission(getActivity())) {
            requestCameraPermission();
        }
    }

    @Override
    public boolean canGoBack() {
        // No backtracking if time limit is defined
        if (module != null && module.timeLimit > 0) {
            return false;
        } else {
            return super.canGoBack();
        }
    }
}
