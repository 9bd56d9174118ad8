/*
 * Fills a single card with the details of one experience: language, distance, duration, elevation,
 * tags, an optional last-sync row and download progress. loadExperience stores the experience and
 * rebuilds the card right away, and onViewCreated rebuilds it once the views are found. Everything
 * is styled with the global Theme.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.TimeUtils;

public class InfoCardFragment extends Fragment {
    private Experience mExperience;

    private ViewGroup mInfoContainer;
    private ProgressBar mProgressBar;

    public InfoCardFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_experience_info_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInfoContainer = view.findViewById(R.id.info_container);
        mProgressBar = view.findViewById(android.R.id.progress);
        // Draws the card for any experience set before the view existed, or hides the progress bar
        // when none is set.
        updateInformations();
    }

    /**
     * Replaces the shown experience and redraws the card at once.
     */
    public void loadExperience(Experience experience) {
        mExperience = experience;
        updateInformations();
    }

    /**
     * Rebuilds the card from scratch, using getView() and the container found in onViewCreated.
     */
    public void updateInformations() {
        Theme.getInstance().apply((CardView) getView());
        // Old rows are removed first, so a null experience leaves an empty card with a hidden
        // progress bar.
        mInfoContainer.removeAllViews();
        if (mExperience == null) {
            mProgressBar.setVisibility(View.GONE);
            return;
        }
        Activity context = getActivity();
        // Without an activity there is no inflater or resources, so the card is left empty.
        if(context == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        // The language row is always added; the other rows only when their value is greater than
        // zero.
        addInformationView(mInfoContainer, inflater, R.drawable.ic_language, mExperience.locale.toUpperCase());
        if (mExperience.length > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_length, resources.getString(R.string.distance_template_kilometers, mExperience.length));
        }
        if (mExperience.duration > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_duration, TimeUtils.formatDuration(context, mExperience.duration));
        }
        if (mExperience.elevationGain > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_elevation_gain, resources.getString(R.string.distance_template_meters, mExperience.elevationGain));
        }
        if (mExperience.elevationLoss > 0) {
            addInformationView(mInfoContainer, inflater, R.drawable.ic_elevation_loss, resources.getString(R.string.distance_template_meters, mExperience.elevationLoss));
        }
        if (mExperience.tags != null) {
            for (String tag : mExperience.tags) {
                Integer tagResource = Experience.TAGS_ICONS_MAP.get(tag);
                addTagView(mInfoContainer, inflater, tagResource != null ? tagResource : 0, tag);
            }
        }
        // The last-sync row appears only in test mode and when updatedAt is set.
        if (mExperience.updatedAt != null && PrefUtils.isTestModeEnabled(getContext())) {
            String updatedAtDate;
            // 1000 * 60 * 60 * 24 is 86400000 ms, one day: an update less than a day old shows its
            // time, an older one its date.
            if(System.currentTimeMillis() - mExperience.updatedAt.getTime() < (1000 * 60 * 60 * 24)) {
                updatedAtDate = TimeUtils.formatShortTime(getContext(), mExperience.updatedAt);
            } else {
                updatedAtDate = TimeUtils.formatShortDate(getContext(), mExperience.updatedAt);
            }
            String environment = PrefUtils.getEnvironment(getContext());
            addInformationView(mInfoContainer, inflater, R.drawable.ic_sync, String.format("%s (%s)", updatedAtDate, environment));
        }

        Theme.getInstance().apply(mProgressBar);
        DownloadProgress progress = mExperience.downloadProgress;
        // The bar is shown only while a download is PENDING or FAILED; for example 5 of 10 files
        // gives 50, while no file done yet makes it indeterminate.
        if(progress != null && (DownloadProgress.State.PENDING.equals(progress.state) || DownloadProgress.State.FAILED.equals(progress.state))) {
            if(progress.downloadedFiles > 0) {
                int progressValue = Math.min(100, Math.max(0, Math.round(((float) progress.downloadedFiles / progress.totalFiles) * 100f)));
                mProgressBar.setProgress(progressValue);
                mProgressBar.setIndeterminate(false);
            } else {
                mProgressBar.setIndeterminate(true);
            }
            if(DownloadProgress.State.FAILED.equals(progress.state)) {
                Theme.getInstance().applyErrorColor(mProgressBar);
            }
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one tinted icon and text row using the global theme.
     */
    private View addInformationView(ViewGroup container, LayoutInflater inflater, int iconId, String content) {
        View v = inflater.inflate(R.layout.experience_info_item, container, false);
        ImageView icon = v.findViewById(android.R.id.icon);
        TextView text = v.findViewById(android.R.id.text1);
        icon.setImageResource(iconId);
        Theme.getInstance().applyTint(icon);
        Theme.getInstance().applyForCardviewText(text);
        text.setText(content);
        container.addView(v);
        return v;
    }

    /**
     * A positive iconId shows the tinted icon alone; 0 shows the tag text on the primary color.
     */
    private View addTagView(ViewGroup container, LayoutInflater inflater, int iconId, String tag) {
        View v = inflater.inflate(R.layout.experience_tag_item, container, false);
        ImageView icon = v.findViewById(android.R.id.icon);
        TextView text = v.findViewById(android.R.id.text1);
        if(iconId > 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
            Theme.getInstance().applyTint(icon);
        } else {
            text.setText(tag);
            text.setVisibility(View.VISIBLE);
            text.setBackgroundColor(Theme.getInstance().colorPrimary);
        }
        container.addView(v);
        return v;
    }
}
