/*
 * Hosts a VuforiaView in a fragment and ties it to the fragment's lifecycle. newInstance puts the
 * dataset path, the targets and the chroma settings in the arguments Bundle, so they survive the
 * fragment being recreated. onCreateView builds the view from those arguments. Listeners may be
 * set before or after the view exists: they are kept in fields and passed on whenever a view is
 * there. Resume, pause, destroy and configuration changes are forwarded to the view.
 */
package games.explor.android.vuforia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Shows the camera, recognises the given targets with the given dataset and shows what they hold (a VuforiaView)
 */
public class VuforiaFragment extends Fragment {

    private static final String ARG_DATASET = "dataset";
    private static final String ARG_TARGETS = "targets";
    private static final String ARG_CHROMA_KEY = "chroma_key";
    private static final String ARG_CHROMA_KEY_THRESHOLD = "chroma_key_threshold";

    private VuforiaView vuforiaView;
    private TargetListener targetListener;
    private VuforiaListener vuforiaListener;

    /**
     * @param datasetPath absolute path of the dataset's XML file, its .dat file beside it
     */
    public static VuforiaFragment newInstance(String datasetPath, ArrayList<Target> targets) {
        // The defaults are a pure green key and a threshold of 0.85. Colours within about 0.26 of
        // green, in RGB distance, then become transparent.
        return newInstance(datasetPath, targets, "#00ff00", 0.85f);
    }

    public static VuforiaFragment newInstance(String datasetPath, ArrayList<Target> targets, String chromaKey, float chromaKeyThreshold) {
        VuforiaFragment fragment = new VuforiaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATASET, datasetPath);
        // Target is Parcelable, which is what lets the list go into the Bundle.
        args.putParcelableArrayList(ARG_TARGETS, targets);
        args.putString(ARG_CHROMA_KEY, chromaKey);
        args.putFloat(ARG_CHROMA_KEY_THRESHOLD, chromaKeyThreshold);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        vuforiaView = new VuforiaView(requireContext());
        vuforiaView.setActivity(requireActivity());
        // Listeners set before the view existed are applied here.
        vuforiaView.setTargetListener(targetListener);
        vuforiaView.setVuforiaListener(vuforiaListener);
        vuforiaView.initAR(args.getString(ARG_DATASET), args.<Target>getParcelableArrayList(ARG_TARGETS),
                args.getString(ARG_CHROMA_KEY), args.getFloat(ARG_CHROMA_KEY_THRESHOLD));
        return vuforiaView;
    }

    @Override
    public void onResume() {
        super.onResume();
        vuforiaView.onResume();
    }

    @Override
    public void onPause() {
        // The view pauses before the fragment's own onPause, the reverse of the order in onResume.
        vuforiaView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        vuforiaView.onDestroy();
        // Cleared so the setters and flash calls made after this don't reach a destroyed view.
        vuforiaView = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can arrive while no view exists.
        if (vuforiaView != null) {
            vuforiaView.onConfigurationChanged();
        }
    }

    public void setTargetListener(TargetListener listener) {
        targetListener = listener;
        if (vuforiaView != null) {
            vuforiaView.setTargetListener(listener);
        }
    }

    public void setVuforiaListener(VuforiaListener listener) {
        vuforiaListener = listener;
        if (vuforiaView != null) {
            vuforiaView.setVuforiaListener(listener);
        }
    }

    public boolean isFlashTorchOn() {
        // False while there is no view.
        return vuforiaView != null && vuforiaView.isFlashTorchOn();
    }

    public boolean setFlashTorchOn(boolean on) {
        // False, with nothing changed, while there is no view.
        return vuforiaView != null && vuforiaView.setFlashTorchOn(on);
    }
}
