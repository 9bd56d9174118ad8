/*
 * Shows experiences as themed cards in a RecyclerView and opens an experience's details screen
 * when its card is tapped. loadExperiences stores the list through the base class, sorts it in
 * place with ExperienceComparator and hands that same list object to the adapter, so
 * updateExperience can replace an entry by _id and refresh just that row. A row update sends the
 * new experience as a payload, and the payload bind redraws only the download progress bar. The
 * settings button opens SettingsActivity and is hidden while mLockedMode, taken from the base
 * class on each resume, is set.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.activities.SettingsActivity;
import net.melvirix.android.jade.ui.widgets.EmptyRecyclerView;
import net.melvirix.android.jade.util.TimeUtils;

public class ExperienceListFragment extends ExperiencesFragment {
    private static final int REQ_LOCK = 1111;

    private EmptyRecyclerView mRecyclerView;
    private ExperienceAdapter mAdapter;
    private FloatingActionButton mFabSettings;

    public ExperienceListFragment() {}

    public static ExperienceListFragment newInstance() {
        ExperienceListFragment fragment = new ExperienceListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_experience_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with an empty list; loadExperiences later replaces mExperienceList
        // with the sorted list of the base class.
        mAdapter = new ExperienceAdapter(getContext(), new ArrayList<Experience>(), mLockedMode);
        mRecyclerView = view.findViewById(android.R.id.list);
        // The RecyclerView shows this view in place of the list when the adapter has no items.
        mRecyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        mFabSettings = view.findViewById(R.id.fab_settings);
        mFabSettings.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        });

        applyTheme();
    }

    /**
     * super.onResume recomputes mLockedMode first, so the settings button follows the lock state
     * as it is at this resume.
     */
    public void onResume() {
        super.onResume();
        if (mLockedMode) {
            mFabSettings.hide();
        } else {
            mFabSettings.show();
        }
    }

    private void applyTheme() {
        Theme theme = Theme.getInstance();
        theme.apply(mFabSettings);
    }

    @Override
    public void loadExperiences(List<Experience> experiences) {
        super.loadExperiences(experiences);
        // mExperiences is the list that was passed in, so the caller's list is reordered too; the
        // comparator reads the sort-by-distance flag from Config each time this runs.
        Collections.sort(mExperiences, new ExperienceComparator(Config.getInstance().getExperienceSortByDistance()));
        // Before onViewCreated has made the adapter, only the stored list is updated and sorted.
        if (mAdapter == null) return;
        // The adapter gets the same list object, so the replacements made later in
        // updateExperience are seen by it without copying.
        mAdapter.mExperienceList = mExperiences;
        mAdapter.mLockedModeActive = mLockedMode;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateExperience(Experience updatedExperience) {
        // Returns quietly when nothing has been loaded yet, the view isn't created or the argument
        // is null.
        if (mExperiences == null || mAdapter == null || updatedExperience == null) return;
        int positionInList = -1;
        for(int i=0;i<mExperiences.size();i++) {
            Experience eachExperience = mExperiences.get(i);
            // Matches on _id, so the updated experience keeps its old position even if the new
            // values would sort it elsewhere; an _id that isn't in the list changes nothing.
            if(updatedExperience._id.equals(eachExperience._id)) {
                mExperiences.set(i, updatedExperience);
                positionInList = i;
                break;
            }
        }
        if(positionInList != -1) {
            mAdapter.mLockedModeActive = mLockedMode;
            // Passing the experience as a payload sends the bind to the payload overload of
            // onBindViewHolder instead of a plain full rebind.
            mAdapter.notifyItemChanged(positionInList, updatedExperience);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holds the views of one card plus the pending picture load, so the load can be cancelled when
     * the holder is recycled or bound again.
     */
    private static class ExperienceViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        TextView mTitleTextView;
        CardView mCard;
        ViewGroup mInfoContainer;
        ProgressBar mProgressBar;
        Future mImageRequest;

        ItemClickListener mItemClickListener;

        public ExperienceViewHolder(View itemView, final ItemClickListener itemClickListener) {
            super(itemView);
            mCard = itemView.findViewById(R.id.card);
            mTitleTextView = itemView.findViewById(R.id.experience_name);
            mImageView = itemView.findViewById(R.id.experience_picture);
            mInfoContainer = itemView.findViewById(R.id.info_container);
            mProgressBar = itemView.findViewById(android.R.id.progress);
            mItemClickListener = itemClickListener;
            // The position is read at click time, so it follows moves in the adapter; the
            // adapter's onItemClick handles a position that is no longer valid.
            itemView.setOnClickListener(view -> itemClickListener.onItemClick(itemView, getAdapterPosition()));
        }
    }

    /**
     * Binds experiences to cards and is also the click listener every holder reports to.
     */
    private class ExperienceAdapter extends RecyclerView.Adapter<ExperienceViewHolder> implements ItemClickListener {
        private Context mContext;
        public List<Experience> mExperienceList;
        public boolean mLockedModeActive;


        public ExperienceAdapter(Context context, List<Experience> experiences, boolean lockedModeActive) {
            super();
            mContext = context;
            mLockedModeActive = lockedModeActive;
            mExperienceList = experiences;
        }

        @Override
        public ExperienceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate the row Layout and pass it to view holder
            View v = LayoutInflater.from(mContext).inflate(R.layout.experience_list_card, parent, false);
            // register click listener
            return new ExperienceViewHolder(v, this);
        }

        @Override
        public void onViewRecycled(ExperienceViewHolder holder) {
            super.onViewRecycled(holder);
            if(holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
        }

        @Override
        public void onBindViewHolder(ExperienceViewHolder holder, int position) {
            final Experience experience = mExperienceList.get(position);
            final DownloadProgress progress = experience.downloadProgress;

            holder.mTitleTextView.setText(experience.name);

            holder.mImageView.setImageResource(R.drawable.empty_experience_picture);
            holder.mImageView.setContentDescription(experience.name);

            // Experiences with their own theme get a new Theme loaded with their colors; all
            // others share the global instance.
            Theme theme = Theme.getInstance();
            if(experience.theme != null) {
                theme = new Theme();
                theme.init(getContext());
                theme.loadColors(experience.theme.colors);
            }
            theme.apply(holder.mCard);
            theme.apply(holder.mProgressBar);

            // A recycled holder may still have a load running for its previous experience, which
            // must be stopped before starting the new one.
            if(holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }

            holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, experience.picture, holder.mImageView);

            // Recycled holders still hold the info rows of their last experience, so the rows are
            // cleared before being rebuilt.
            holder.mInfoContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            Resources resources = mContext.getResources();

            // The language row is always added; length, duration, elevation gain and loss each get
            // a row only when greater than zero.
            addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_language, experience.locale.toUpperCase(), theme);
            if (experience.length > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_length, resources.getString(R.string.distance_template_kilometers, experience.length), theme);
            }
            if (experience.duration > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_duration, TimeUtils.formatDuration(mContext, experience.duration), theme);
            }
            if (experience.elevationGain > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_gain, resources.getString(R.string.distance_template_meters, experience.elevationGain), theme);
            }
            if (experience.elevationLoss > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_loss, resources.getString(R.string.distance_template_meters, experience.elevationLoss), theme);
            }
            if (experience.tags != null) {
                for (String tag : experience.tags) {
                    // Tags with no icon in TAGS_ICONS_MAP get 0, which makes addTagView show the
                    // tag text instead.
                    Integer tagResource = Experience.TAGS_ICONS_MAP.get(tag);
                    addTagView(holder.mInfoContainer, inflater, tagResource != null ? tagResource : 0, tag, theme);
                }
            }

            // The bar is shown only while a download is PENDING or FAILED; no progress or any
            // other state hides it.
            if(progress != null && (DownloadProgress.State.PENDING.equals(progress.state) || DownloadProgress.State.FAILED.equals(progress.state))) {
                if(progress.downloadedFiles > 0) {
                    // Fraction of files done as a percent, rounded and clamped to 0..100; for
                    // example 3 of 8 files gives 0.375 * 100 = 37.5, which rounds to 38.
                    int progressValue = Math.min(100, Math.max(0, Math.round(((float) progress.downloadedFiles / progress.totalFiles) * 100f)));
                    holder.mProgressBar.setProgress(progressValue);
                    holder.mProgressBar.setIndeterminate(false);
                } else {
                    // With no file downloaded yet there is no count to show, so the bar spins
                    // instead.
                    holder.mProgressBar.setIndeterminate(true);
                }
                if(DownloadProgress.State.FAILED.equals(progress.state)) {
                    theme.applyErrorColor(holder.mProgressBar);
                }
                holder.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(ExperienceViewHolder holder, int position, List<Object> payloads) {
            if(!payloads.isEmpty()) {
                final Experience experience = mExperienceList.get(position);
                final DownloadProgress progress = experience.downloadProgress;

                Theme theme = Theme.getInstance();
                if(experience.theme != null) {
                    theme = new Theme();
                    theme.init(getContext());
                    theme.loadColors(experience.theme.colors);
                }
                theme.apply(holder.mProgressBar);

                if(progress != null && (DownloadProgress.State.PENDING.equals(progress.state) || DownloadProgress.State.FAILED.equals(progress.state))) {
                    if(progress.downloadedFiles > 0) {
                        int progressValue = Math.min(100, Math.max(0, Math.round(((float) progress.downloadedFiles / progress.totalFiles) * 100f)));
                        holder.mProgressBar.setProgress(progressValue);
                        holder.mProgressBar.setIndeterminate(false);
                    } else {
                        holder.mProgressBar.setIndeterminate(true);
                    }
                    if(DownloadProgress.State.FAILED.equals(progress.state)) {
                        theme.applyErrorColor(holder.mProgressBar);
                    }
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.mProgressBar.setVisibility(View.GONE);
                }
            }
            // The base RecyclerView implementation of this overload calls the two-argument
            // onBindViewHolder, so the full bind above also runs on every call.
            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * Adds one icon and text row to the container, tinted by the given theme or by the global
         * theme when it is null.
         */
        private View addInformationView(ViewGroup container, LayoutInflater inflater, int iconId, String content, Theme theme) {
            if(theme == null) {
                theme = Theme.getInstance();
            }
            View v = inflater.inflate(R.layout.experience_info_item, container, false);
            ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
            TextView text = (TextView) v.findViewById(android.R.id.text1);
            icon.setImageResource(iconId);
            theme.applyTint(icon);
            theme.applyForCardviewText(text);
            text.setText(content);
            container.addView(v);
            return v;
        }

        /**
         * An iconId above zero shows only the tinted icon; otherwise the tag text is shown on the
         * theme's primary color.
         */
        private View addTagView(ViewGroup container, LayoutInflater inflater, int iconId, String tag, Theme theme) {
            if(theme == null) {
                theme = Theme.getInstance();
            }
            View v = inflater.inflate(R.layout.experience_tag_item, container, false);
            ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
            TextView text = (TextView) v.findViewById(android.R.id.text1);
            if(iconId > 0) {
                icon.setImageResource(iconId);
                icon.setVisibility(View.VISIBLE);
                theme.applyTint(icon);
            } else {
                text.setText(tag);
                text.setVisibility(View.VISIBLE);
                text.setBackgroundColor(theme.colorPrimary);
            }
            container.addView(v);
            return v;
        }

        @Override
        public long getItemId(int position) {
            // The id is the hash of the experience's _id string, so two different ids may give the
            // same value.
            return mExperienceList.get(position)._id.hashCode();
        }
        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return mExperienceList == null ? 0 : mExperienceList.size();
        }
        @Override
        public void onItemClick(View v, int position) {
            // get throws for a position outside the list, for example -1 when the holder is no
            // longer bound; the exception is swallowed and the click ignored.
            Experience experience = null;
            try {
                experience = mExperienceList.get(position);
            } catch(Exception ignored){}
            if(experience == null) {
                return;
            }
            ExperienceDetailsActivity.launch(getActivity(), experience._id);
        }
    }

    /**
     * Orders experiences by ascending score, so lower scores come first.
     */
    private static class ExperienceComparator implements Comparator<Experience> {
        private boolean sortByDistance = true;

        public ExperienceComparator(boolean sortByDistance) {
            super();
            this.sortByDistance = sortByDistance;
        }

        @Override
        public int compare(Experience xp1, Experience xp2) {
            return getScore(xp1) - getScore(xp2);
        }

        /**
         * The score adds 1000000 when there is no download or it is CANCELLED, then order, then
         * distance/1000 truncated if sorting by distance; for example order 3 and distance 2500
         * give 5 with an active download and 1000005 without.
         */
        public int getScore(Experience xp) {
            int score = 0;
            score += ((xp.downloadProgress != null && !DownloadProgress.State.CANCELLED.equals(xp.downloadProgress.state)) ? 0 : 1000000); // Move items without an active download to the bottom of the list.
            score += xp.order;

            if(sortByDistance) {
                score += (int) (xp.distance/1000);
            }

            return score;
        }
    }
}
