/*
 * Shows a collapsible filter card for map points: a summary row of the selected tags and, when
 * expanded, one toggle button per available tag. setTags turns tag ids from DataProvider into
 * tinted toggle buttons. Each toggle rebuilds the shared PointFilter from all checked buttons,
 * redraws the summary row and passes the filter to the host through Callbacks. The view fields are
 * only set in onViewCreated, so setTags and the toggles need the view to exist first.
 */
package net.melvirix.android.jade.ui.fragments.map;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.RotationAnimator;
import net.melvirix.android.jade.models.PointFilter;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Tag;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.expandable.ExpandableLayoutListenerAdapter;
import net.melvirix.android.jade.ui.widgets.expandable.ExpandableLinearLayout;

/**
 * Reports tag selections to the host activity and expands or collapses the card when the arrow
 * button or the summary row is clicked.
 */
public class PointFilterFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PointFilterFragment.class.getSimpleName();
    private ViewGroup mFilterContainer;
    private ExpandableLinearLayout mExpandableLayout;

    private FloatingActionButton mFabExpand;
    private ViewGroup mFilterTags;
    private ViewGroup mTagContainer;

    /**
     * Starts as the no-op sCallbacks, so mCallbacks is never null and calls made before attach or
     * after detach do nothing.
     */
    private Callbacks mCallbacks = sCallbacks;

    /**
     * Replaced with an empty filter each time the view is created; updateTagFilter changes this
     * one instance in place.
     */
    private PointFilter mFilter;
    /**
     * The sorted tag ids from the last setTags call, kept so an identical list can skip rebuilding
     * the buttons.
     */
    private ArrayList<String> mTags;
    /**
     * Tags resolved from mTags, in the same sorted order; ids that DataProvider cannot resolve are
     * left out.
     */
    private ArrayList<Tag> mTagObjects;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_point_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFilterContainer = view.findViewById(R.id.filter_container);
        mExpandableLayout = view.findViewById(R.id.card_expanded);
        mFabExpand = view.findViewById(R.id.fab_expand);
        mFilterTags = view.findViewById(R.id.filter_tags);
        mTagContainer = view.findViewById(R.id.tag_container);


        mFilter = new PointFilter();

        // The filter is still empty here, so the summary shows the "none" label, and the host is
        // told at once so it starts from the same empty filter.
        updateFilters();
        mCallbacks.onFilterChanged(mFilter);

        applyTheme();

        mFilterContainer.setOnClickListener(this);
        mFabExpand.setOnClickListener(this);

        // Rotates the arrow button from 0 to 180 degrees before opening and back before closing,
        // so its direction follows the card state.
        mExpandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                RotationAnimator.animate(mFabExpand, 0f, 180f);
            }

            @Override
            public void onPreClose() {
                RotationAnimator.animate(mFabExpand, 180f, 0f);
            }

            @Override
            public void onClosed() {
                super.onClosed();
            }

            @Override
            public void onOpened() {
                super.onOpened();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host activity that implements Callbacks gets filter updates; any other host gets
        // the no-op instance.
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            mCallbacks = sCallbacks;
        }
    }

    @Override
    public void onDetach() {
        // Reset before detaching so later toggles cannot call into an activity that is gone.
        mCallbacks = sCallbacks;
        super.onDetach();
    }

    /**
     * Sorts the caller's list in place, so ["b", "a"] followed by ["a", "b"] compares equal and
     * the second call returns early. A null or empty list only hides the tag section and returns.
     */
    public void setTags(ArrayList<String> tags) {
        if (tags != null) {
            Collections.sort(tags);
        }
        // deepEquals compares element by element, and only runs when both the old and the new list
        // are non-null.
        if (mTags != null && tags != null && Arrays.deepEquals(mTags.toArray(), tags.toArray())) {
            return;
        }

        mTags = tags;
        if (mTags == null || mTags.size() == 0) {
            mFilterTags.setVisibility(View.GONE);
            return;
        }

        // Old buttons are dropped, and the new buttons start unchecked.
        mTagContainer.removeAllViews();

        // Map tags to objects
        ArrayList<Tag> objects = new ArrayList<Tag>();
        for (String id : mTags) {
            Tag tag = DataProvider.getTag(id);
            if (tag != null) {
                objects.add(tag);
            }
        }
        mTagObjects = objects;

        LayoutInflater inf = LayoutInflater.from(getContext());
        for (Tag tag : mTagObjects) {
            ToggleButton b = (ToggleButton) inf.inflate(R.layout.point_filter_tag, mTagContainer, false);


            // Falls back to the theme's primary color. parseColor throws for strings it does not
            // recognize, such as "blue-ish"; the error is logged and the theme color is kept.
            int colorPrimary = Theme.getInstance().colorPrimary;
            if (!Strings.isNullOrEmpty(tag.color)) {
                try {
                    colorPrimary = Color.parseColor(tag.color);
                } catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing tag color", e);
                }
            }

            // MULTIPLY blends the tag color with the button's own background instead of painting
            // over it.
            ViewCompat.setBackgroundTintList(b, ColorStateList.valueOf(colorPrimary));
            ViewCompat.setBackgroundTintMode(b, PorterDuff.Mode.MULTIPLY);

            // ToggleButton shows textOn or textOff when its state changes, so all three texts are
            // set to keep the label fixed.
            b.setText(tag.label);
            b.setTextOff(tag.label);
            b.setTextOn(tag.label);

            if (!Strings.isNullOrEmpty(tag.icon)) {
                try {
                    Resource iconResource = DataProvider.getResource(tag.icon);

                    String bestAvailableResource = ResourceLoader.getBestAvailableResource(getContext(), iconResource);
                    if (bestAvailableResource != null) {

                        // The icon arrives later. isAdded guards against the callback running
                        // after the fragment has left its activity, where getResources would
                        // throw. The drawable is a square as tall as a tag, and on API 17 and up
                        // it goes at the start side so it mirrors in right-to-left layouts.
                        ResourceLoader.downloadFile(getContext(), bestAvailableResource).setCallback((e, file) -> {
                            if (file != null && isAdded()) {
                                BitmapDrawable drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                                int size = (int) getResources().getDimension(R.dimen.point_filter_tag_height);
                                drawable.setBounds(0, 0, size, size);
                                if (Build.VERSION.SDK_INT >= 17) {
                                    b.setCompoundDrawablesRelative(drawable, null, null, null);
                                } else {
                                    b.setCompoundDrawables(drawable, null, null, null);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure while resolving or downloading the icon is only logged; the
                    // button is still added, without an icon.
                    Log.e(TAG, "Error while loading tag icon", e);
                }
            }

            // updateTagFilter reads the Tag back from this view tag to build the filter.
            b.setTag(tag);
            b.setOnCheckedChangeListener(mTagButtonListener);

            mTagContainer.addView(b);
        }

        mFilterTags.setVisibility(View.VISIBLE);
    }


    private void applyTheme() {
        // Uses getView, so it only works once the view exists. A custom filter icon from the theme
        // replaces the default; otherwise the default icon is tinted.
        Theme.getInstance().apply((CardView)getView().findViewById(R.id.container));
        Theme.getInstance().applyPrimary(mFabExpand);

        if (!Strings.isNullOrEmpty(Theme.getInstance().resIconTagsFilter)) {
            Theme.loadPictureResource(getContext(), Theme.getInstance().resIconTagsFilter, (ImageView) mFilterTags.findViewById(android.R.id.icon));
        } else {
            Theme.getInstance().applyTint((ImageView) mFilterTags.findViewById(android.R.id.icon));
        }
    }

    private void updateFilters() {
        // Rebuilds the summary row from mFilter: one chip per selected tag, or the "none" label
        // with the theme icon when there are none. It needs an attached activity for the inflater
        // and resources.
        mFilterContainer.removeAllViews();

        Activity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        Resources resources = activity.getResources();

        // A null filter is drawn the same way as a filter with no tags.
        if (mFilter == null) {
            View label = addFilterView(mFilterContainer, inflater, R.drawable.ic_filter, resources.getString(R.string.point_filter_none_label));
            if (!Strings.isNullOrEmpty(Theme.getInstance().resIconTagsFilter)) {
                Theme.loadPictureResource(getContext(), Theme.getInstance().resIconTagsFilter, (ImageView) label.findViewById(android.R.id.icon));
            }
            return;
        }

        boolean hasFilters = false;

        // Display tags
        List<Tag> tags = mFilter.getTags();
        if (tags != null && tags.size() > 0) {
            hasFilters = true;
            for (Tag tag : tags) {
                addTagFilterView(mFilterContainer, inflater, tag);
            }
        }

        if (!hasFilters) {
            View label = addFilterView(mFilterContainer, inflater, R.drawable.ic_filter, resources.getString(R.string.point_filter_none_label));
            if (!Strings.isNullOrEmpty(Theme.getInstance().resIconTagsFilter)) {
                Theme.loadPictureResource(getContext(), Theme.getInstance().resIconTagsFilter, (ImageView) label.findViewById(android.R.id.icon));
            }
        }
    }

    /**
     * Every check change recomputes the whole filter from all buttons instead of adding or
     * removing one tag.
     */
    private CompoundButton.OnCheckedChangeListener mTagButtonListener = (buttonView, isChecked) -> updateTagFilter();

    /**
     * With three buttons where the first and third are checked, the filter becomes [tag1, tag3] in
     * button order. Each child is cast to ToggleButton, so mTagContainer must only hold the
     * buttons made by setTags.
     */
    private void updateTagFilter() {
        ArrayList<Tag> tags = new ArrayList<>();
        for (int i = 0; i < mTagContainer.getChildCount(); ++i) {
            ToggleButton v = (ToggleButton) mTagContainer.getChildAt(i);
            if (v.isChecked()) {
                tags.add((Tag)v.getTag());
            }
        }
        mFilter.setTags(tags);

        // The host is notified only after the summary is redrawn from the updated filter.
        updateFilters();
        mCallbacks.onFilterChanged(mFilter);
    }


    /**
     * Builds a display-only copy of a tag button for the summary row. It is inflated against
     * mTagContainer for its layout params but added to the given container.
     */
    private View addTagFilterView(ViewGroup container, LayoutInflater inflater, Tag tag) {
        ToggleButton b = (ToggleButton) inflater.inflate(R.layout.point_filter_tag, mTagContainer, false);


        int colorPrimary = Theme.getInstance().colorPrimary;
        if (!Strings.isNullOrEmpty(tag.color)) {
            try {
                colorPrimary = Color.parseColor(tag.color);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing tag color", e);
            }
        }
        ViewCompat.setBackgroundTintList(b, ColorStateList.valueOf(colorPrimary));
        ViewCompat.setBackgroundTintMode(b, PorterDuff.Mode.MULTIPLY);

        b.setText(tag.label);
        b.setTextOff(tag.label);
        b.setTextOn(tag.label);

        if (!Strings.isNullOrEmpty(tag.icon)) {
            Resource iconResource = null;

            try {
                iconResource = DataProvider.getResource(tag.icon);

                String bestAvailableResource = ResourceLoader.getBestAvailableResource(getContext(), iconResource);
                if (bestAvailableResource != null) {

                    ResourceLoader.downloadFile(getContext(), bestAvailableResource).setCallback((e, file) -> {
                        if (file != null && isAdded()) {
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                            int size = (int) getResources().getDimension(R.dimen.point_filter_tag_height);
                            drawable.setBounds(0, 0, size, size);
                            if (Build.VERSION.SDK_INT >= 17) {
                                b.setCompoundDrawablesRelative(drawable, null, null, null);
                            } else {
                                b.setCompoundDrawables(drawable, null, null, null);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error while loading tag icon", e);
            }
        }

        // With no focus or click handling, taps on the chip reach the summary container, whose
        // click toggles the card.
        b.setFocusable(false);
        b.setFocusableInTouchMode(false);
        b.setClickable(false);

        container.addView(b);
        return b;
    }

    /**
     * Adds a plain row on the theme's primary color. An icon id of 0 leaves the icon view as it
     * was inflated.
     */
    private View addFilterView(ViewGroup container, LayoutInflater inflater, int icon, String titleText) {
        View result = inflater.inflate(R.layout.point_filter_item, container, false);
        result.setBackgroundColor(Theme.getInstance().colorPrimary);
        ImageView image = result.findViewById(android.R.id.icon);
        TextView text = result.findViewById(android.R.id.text1);


        if (icon != 0) {
            image.setImageResource(icon);
            image.setVisibility(View.VISIBLE);
        }
        text.setText(titleText);

        container.addView(result);
        return result;
    }


    @Override
    public void onClick(View v) {
        // The arrow button and the summary row both toggle the same expandable layout.
        if (v.getId() == R.id.fab_expand) {
            mExpandableLayout.toggle();
        }

        if (v.getId() == R.id.filter_container) {
            mExpandableLayout.toggle();
        }
    }

    /**
     * The same PointFilter instance is passed every time and is changed in place by later toggles,
     * so a host that keeps it sees those changes.
     */
    public interface Callbacks {
        void onFilterChanged(PointFilter filter);
    }


    /**
     * Shared no-op default used whenever no host is listening.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onFilterChanged(PointFilter filter) {

        }
    };
}
