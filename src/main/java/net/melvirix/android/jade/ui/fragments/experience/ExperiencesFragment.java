/*
 * Base fragment for the experience screens: it keeps the current list and the lock-task state and
 * asks the host for new data on each resume. Hosts that implement Callbacks get the refresh
 * request; otherwise a no-op default is used, so mCallbacks never has to be null-checked.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.util.AdminUtils;

public abstract class ExperiencesFragment extends Fragment {
    /**
     * Shared no-op used before attach, after detach and for hosts that don't implement Callbacks.
     */
    private static Callbacks sCallbacks = new Callbacks(){
        @Override
        public void onExperienceRefreshRequested() {}
    };

    protected List<Experience> mExperiences;
    protected Callbacks mCallbacks = sCallbacks;
    protected boolean mLockedMode;

    @Override
    public void onResume() {
        super.onResume();
        // Config is fetched and mLockedMode re-read before the refresh request, so subclasses
        // calling super first see current values.
        Config.getInstance().fetch();
        mLockedMode = AdminUtils.isLockTaskModeEnabled(getContext());
        refreshExperiences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLockedMode = AdminUtils.isLockTaskModeEnabled(getContext());
    }

    public void refreshExperiences() {
        mCallbacks.onExperienceRefreshRequested();
    }

    public void loadExperiences(List<Experience> experiences) {
        mExperiences = experiences;
    }

    public abstract void updateExperience(Experience updatedExperience);

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            mCallbacks = sCallbacks;
        }
    }

    @Override
    public void onDetach() {
        mCallbacks = sCallbacks;
        super.onDetach();
    }

    public interface Callbacks {
        void onExperienceRefreshRequested();
    }
}
