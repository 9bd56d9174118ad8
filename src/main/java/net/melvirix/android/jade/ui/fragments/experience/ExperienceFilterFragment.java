/*
 * Builds a collapsible filter panel: a summary row of chips in mFilterContainer plus an expandable
 * card holding a text box, locale toggle buttons and two range bars for length and duration. Every
 * control writes into one shared ExperienceFilter, then calls updateFilters to rebuild the chips
 * and passes the same filter to the Callbacks listener. Text edits are debounced through a Handler
 * that cancels and reposts one runnable, and the lifecycle methods remove that runnable. The host
 * calls setLimits and setLocales to size the bars and build locale buttons; both touch views, so
 * onViewCreated must have run first.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.RotationAnimator;
import net.melvirix.android.jade.models.ExperienceFilter;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.expandable.ExpandableLayoutListenerAdapter;
import net.melvirix.android.jade.ui.widgets.expandable.ExpandableLinearLayout;
import net.melvirix.android.jade.ui.widgets.rangebar.RangeBar;

/**
 * Clicks on the floating button and on the summary row both toggle the card; filter changes go to
 * the hosting activity if it implements Callbacks, otherwise to a no-op listener.
 */
public class ExperienceFilterFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ExperienceFilterFragment";

    /**
     * Bound to the Looper of the thread that constructs the fragment; it only schedules
     * mTextFilterUpdate.
     */
    private Handler mHandler = new Handler();
    private ViewGroup mFilterContainer;
    private ExpandableLinearLayout mExpandableLayout;
    private FloatingActionButton mFabExpand;

    /**
     * The single filter instance that every control mutates and every onFilterChanged call
     * receives. A lengthMax or durationMax of 0 means no range, and null or empty text or locales
     * mean no constraint.
     */
    private ExperienceFilter mFilter;

    private ViewGroup mFilterText;
    private EditText mFilterTextInput;

    private ViewGroup mFilterLocale;
    private ViewGroup mLocaleContainer;
    /**
     * Sorted locales from the last setLocales call, kept so the same set does not rebuild the
     * buttons.
     */
    private ArrayList<String> mLocales;

    private ViewGroup mFilterLength;
    private RangeBar mRangeBarLength;

    private ViewGroup mFilterDuration;
    private RangeBar mRangeBarDuration;

    /**
     * Length limit is used directly as the tick end; the duration limit is in minutes and becomes
     * hour ticks, e.g. 300 gives ceil(5.0) = 5 ticks and 301 gives 6.
     */
    private int mMaxLength = 50;
    private int mMaxDuration = 300;

    private Callbacks mCallbacks;
    /**
     * Shared no-op listener so mCallbacks is never null before attach or after detach.
     */
    private static Callbacks sCallbacks = new Callbacks() {
        @Override
        public void onFilterChanged(ExperienceFilter filter) { }
    };

    public interface Callbacks {
        void onFilterChanged(ExperienceFilter filter);
    }


    public ExperienceFilterFragment() {
        mCallbacks = sCallbacks;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_experience_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFilterContainer = view.findViewById(R.id.filter_container);
        mExpandableLayout = view.findViewById(R.id.card_expanded);
        mFabExpand = view.findViewById(R.id.fab_expand);

        mFilterText = view.findViewById(R.id.filter_text);
        mFilterTextInput = view.findViewById(R.id.text_input);

        mFilterLocale = view.findViewById(R.id.filter_locale);
        mLocaleContainer = view.findViewById(R.id.locale_container);

        mFilterLength = view.findViewById(R.id.filter_length);
        mRangeBarLength = view.findViewById(R.id.rangebar_length);

        mFilterDuration = view.findViewById(R.id.filter_duration);
        mRangeBarDuration = view.findViewById(R.id.rangebar_duration);

        // Each new view starts with an empty filter, which is shown and reported to the listener
        // at once.
        mFilter = new ExperienceFilter();
        mRangeBarLength.setTickEnd(mMaxLength);
        int durationMax = (int)Math.ceil(mMaxDuration/60F);
        mRangeBarDuration.setTickEnd(durationMax);

        updateFilters();
        mCallbacks.onFilterChanged(mFilter);
        applyTheme();

        mFilterContainer.setOnClickListener(this);

        mFabExpand.setOnClickListener(this);
        // Opening rotates the button 0 to 180 degrees and closing rotates it back; closing also
        // hides the keyboard.
        mExpandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onPreOpen() {
                RotationAnimator.animate(mFabExpand, 0, 180);
            }

            @Override
            public void onPreClose() {
                RotationAnimator.animate(mFabExpand, 180, 0);
                hideKeyboard();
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

        mFilterTextInput.setOnEditorActionListener(mTextInputActionListener);
        // Only afterTextChanged acts, restarting the debounce on every edit.
        mFilterTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                postTextFilterUpdate();
            }
        });

        mRangeBarLength.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) { }

            @Override
            public void onRangePinReleased(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pins at both ends of the bar mean the full range, stored as 0/0 so updateFilters
                // treats it as no length filter. With tick end 50, pins 0 and 50 clear it, pins 5
                // and 20 store 5 and 20.
                if (leftPinIndex == rangeBar.getTickStart() && rightPinIndex == rangeBar.getTickEnd()) {
                    mFilter.lengthMin = mFilter.lengthMax = 0;
                }
                else {
                    mFilter.lengthMin = leftPinIndex;
                    mFilter.lengthMax = rightPinIndex;
                }
                updateFilters();
                mCallbacks.onFilterChanged(mFilter);
            }
        });

        mRangeBarDuration.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) { }

            @Override
            public void onRangePinReleased(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                if (leftPinIndex == rangeBar.getTickStart() && rightPinIndex == rangeBar.getTickEnd()) {
                    mFilter.durationMin = mFilter.durationMax = 0;
                }
                else {
                    // Pins are hour indexes and the filter holds minutes, so pins 1 and 3 store 60
                    // and 180; updateFilters divides back to hours for display.
                    mFilter.durationMin = leftPinIndex*60;
                    mFilter.durationMax = rightPinIndex*60;
                }
                updateFilters();
                mCallbacks.onFilterChanged(mFilter);
            }
        });
    }

    @Override
    public void onPause() {
        // Drops a pending text update so it cannot run while paused; onResume posts a fresh one.
        mHandler.removeCallbacks(mTextFilterUpdate);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reposts so text already in the box, such as text restored with the view, reaches the
        // filter after the delay.
        postTextFilterUpdate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the hosting context is checked; a parent fragment implementing Callbacks is not
        // used.
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        }
        else {
            mCallbacks = sCallbacks;
        }
    }

    @Override
    public void onDetach() {
        mHandler.removeCallbacks(mTextFilterUpdate);
        // Resets to the no-op listener so later events never reach the detached activity.
        mCallbacks = sCallbacks;
        super.onDetach();
    }

    /**
     * setText("") triggers the watcher, which posts an update; removeCallbacks must come after it
     * to cancel that post. Hiding clears the text constraint and rebuilds the chips but does not
     * call onFilterChanged.
     */
    public void displayTextFilter(boolean display) {
        if (display) {
            mFilterText.setVisibility(View.VISIBLE);
        }
        else {
            mFilterText.setVisibility(View.GONE);
            mFilterTextInput.setText("");
            mHandler.removeCallbacks(mTextFilterUpdate);
            mFilter.text = null;
            updateFilters();
        }
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacks(mTextFilterUpdate);
        super.onDestroyView();
    }

    private void hideKeyboard() {
        try {
            // If the fragment is detached, getActivity() returns null and the resulting exception
            // is caught and logged rather than thrown.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mFilterTextInput.getWindowToken(), 0);
        }
        catch (Exception e) {
            Log.e(TAG, "Error hiding keyboard", e);
        }
    }

    /**
     * Both limits are clamped to at least 1, and a limit of 1 hides its control, e.g. a length
     * limit of 0 becomes 1 and hides the length row. Nothing changes when a value equals the
     * stored one, and current filter values are not reset.
     */
    public void setLimits(int lengthLimit, int durationLimit) {
        lengthLimit = Math.max(lengthLimit, 1);
        durationLimit = Math.max(durationLimit, 1);

        if (lengthLimit != mMaxLength) {
            mMaxLength = lengthLimit;
            mRangeBarLength.setTickEnd(mMaxLength);
            if (mMaxLength > 1) {
                mFilterLength.setVisibility(View.VISIBLE);
            }
            else {
                mFilterLength.setVisibility(View.GONE);
            }
        }

        if (durationLimit != mMaxDuration) {
            mMaxDuration = durationLimit;
            // Duration limit in minutes to hour ticks, e.g. 61 gives ceil(1.02) = 2.
            int durationMax = (int)Math.ceil(mMaxDuration/60F);
            mRangeBarDuration.setTickEnd(durationMax);
            if (mMaxDuration > 1) {
                mFilterDuration.setVisibility(View.VISIBLE);
            }
            else {
                mFilterDuration.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sorts the caller's list in place and keeps that list object. A non-empty fallback replaces
     * the current locale selection with that one locale before the buttons are rebuilt, without
     * notifying the listener.
     */
    public void setLocales(ArrayList<String> locales, String fallbackLocale) {
        if (locales != null) {
            Collections.sort(locales);
        }
        // Equal sorted contents return early, so the buttons and current selection stay untouched.
        if (mLocales != null && locales != null && Arrays.equals(mLocales.toArray(), locales.toArray())) {
            return;
        }

        mLocales = locales;
        // Hiding the section leaves mFilter.locales as it was.
        if (mLocales == null || mLocales.size() == 0) {
            // No locale selection
            mFilterLocale.setVisibility(View.GONE);
        }
        else {
            if (!Strings.isNullOrEmpty(fallbackLocale)) {
                mFilter.locales = new String[] {fallbackLocale};
                updateFilters();
            }
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Old buttons are removed first so repeated calls do not stack duplicates.
            mLocaleContainer.removeAllViews();
            ArrayList<String> selected = new ArrayList<>();
            if (mFilter.locales != null) {
                selected.addAll(Arrays.asList(mFilter.locales));
            }
            for (String locale : mLocales) {
                ToggleButton localeButton = (ToggleButton)inflater.inflate(R.layout.experience_filter_locale, mLocaleContainer, false);
                localeButton.setText(locale);
                localeButton.setTextOff(locale);
                localeButton.setTextOn(locale);
                // The tag holds the locale string that updateLocaleFilter reads back.
                localeButton.setTag(locale);
                ViewCompat.setBackgroundTintMode(localeButton, PorterDuff.Mode.MULTIPLY);
                ViewCompat.setBackgroundTintList(localeButton, ColorStateList.valueOf(Theme.getInstance().colorPrimary));

                // Checked state is set before the listener is attached, so building the buttons
                // does not trigger one filter update per button.
                if (selected.contains(locale)) {
                    localeButton.setChecked(true);
                }
                localeButton.setOnCheckedChangeListener(mLocaleButtonListener);
                mLocaleContainer.addView(localeButton);
            }
            mFilterLocale.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Done only hides the keyboard and consumes the action; the filter still updates through the
     * debounce.
     */
    private TextView.OnEditorActionListener mTextInputActionListener = (v, actionId, event) -> {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            hideKeyboard();
            return true;
        }
        return false;
    };

    /**
     * Colors the expand button, the four section icons and the range bars from the shared theme.
     */
    private void applyTheme() {
        Theme.getInstance().applyPrimary(mFabExpand);
        Theme.getInstance().applyTint((ImageView) mFilterText.findViewById(android.R.id.icon));
        Theme.getInstance().applyTint((ImageView) mFilterLocale.findViewById(android.R.id.icon));
        Theme.getInstance().applyTint((ImageView) mFilterDuration.findViewById(android.R.id.icon));
        Theme.getInstance().applyTint((ImageView) mFilterLength.findViewById(android.R.id.icon));

        Theme.getInstance().apply(mRangeBarLength);
        Theme.getInstance().apply(mRangeBarLength);
        Theme.getInstance().apply(mRangeBarDuration);
    }

    /**
     * Rebuilds the summary from scratch: a header chip, then one chip per active constraint. The
     * container is cleared before the activity check, so the row stays empty while detached.
     */
    private void updateFilters() {
        mFilterContainer.removeAllViews();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        Resources res = activity.getResources();

        if (mFilter == null) {
            addFilterView(mFilterContainer, inflater,
                    R.drawable.ic_filter, res.getString(R.string.experience_filter_none_label));
        }
        else {
            // The count only chooses between the "none" and "filters" header labels.
            int count = 0;

            if (!Strings.isNullOrEmpty(mFilter.text)) {
                count++;
            }

            if (mFilter.locales != null && mFilter.locales.length > 0) {
                count++;
            }

            if (mFilter.lengthMax > 0) {
                count++;
            }

            if (mFilter.durationMax > 0) {
                count++;
            }

            if (count <= 0) {
                addFilterView(mFilterContainer, inflater,
                        R.drawable.ic_filter, res.getString(R.string.experience_filter_none_label));
            }
            else {
                addFilterView(mFilterContainer, inflater,
                        R.drawable.ic_filter, res.getString(R.string.experience_filters_label));

                if (!Strings.isNullOrEmpty(mFilter.text)) {
                    addFilterView(mFilterContainer, inflater, R.drawable.ic_text,
                            mFilter.text);
                }

                if (mFilter.locales != null && mFilter.locales.length > 0) {
                    // Sorts the shared filter's array in place, then shows upper-cased values
                    // joined by "|", e.g. fr and de give "DE|FR".
                    Arrays.sort(mFilter.locales);
                    ArrayList<String> locales = new ArrayList<>();
                    for (String locale : mFilter.locales) {
                        locales.add(locale.toUpperCase());
                    }
                    addFilterView(mFilterContainer, inflater, R.drawable.ic_language,
                            Joiner.on("|").join(locales));
                }

                if (mFilter.lengthMax > 0) {
                    String lengthRange = res.getString(R.string.distance_range_template_kilometers,
                            mFilter.lengthMin, mFilter.lengthMax);
                    addFilterView(mFilterContainer, inflater,
                            R.drawable.ic_length, lengthRange);
                }

                if (mFilter.durationMax > 0) {
                    // Minutes back to whole hours with integer division, e.g. 180 gives 3.
                    int durationMin = mFilter.durationMin / 60;
                    int durationMax = mFilter.durationMax / 60;
                    String durationRange = res.getString(R.string.duration_range_template_hours,
                            durationMin, durationMax);
                    addFilterView(mFilterContainer, inflater,
                            R.drawable.ic_duration, durationRange);
                }
            }
        }
    }

    /**
     * Reads the box when it runs, not when posted, so the latest text is the one applied.
     */
    private Runnable mTextFilterUpdate = () -> updateTextFilter(mFilterTextInput.getText().toString());

    /**
     * Typing "abc" quickly posts three times, each post cancelling the previous one, so one update
     * runs 800 ms after the last keystroke.
     */
    private void postTextFilterUpdate() {
        mHandler.removeCallbacks(mTextFilterUpdate);
        mHandler.postDelayed(mTextFilterUpdate, 800);
    }

    private void updateTextFilter(String text) {
        // An empty string is stored as is and counts as no text filter in updateFilters.
        mFilter.text = text;
        updateFilters();
        mCallbacks.onFilterChanged(mFilter);
    }

    /**
     * Any toggle rereads every button instead of applying just the changed one.
     */
    private CompoundButton.OnCheckedChangeListener mLocaleButtonListener = (buttonView, isChecked) -> {
        updateLocaleFilter();
    };

    /**
     * Collects checked buttons in container order, which follows the sorted locale list; nothing
     * checked gives an empty array, which counts as no locale filter.
     */
    private void updateLocaleFilter() {
        ArrayList<String> locales = new ArrayList<>();
        for (int i = 0 ; i < mLocaleContainer.getChildCount(); i++) {
            ToggleButton button = (ToggleButton) mLocaleContainer.getChildAt(i);
            if (button.isChecked()) {
                locales.add((String)button.getTag());
            }
        }
        mFilter.locales = locales.toArray(new String[0]);
        updateFilters();
        mCallbacks.onFilterChanged(mFilter);
    }

    /**
     * An icon resource of 0 leaves the icon view at its layout default. Every chip gets the
     * theme's primary color as background.
     */
    private View addFilterView(ViewGroup container, LayoutInflater inflater, final int iconRes, final String text) {
        View view = inflater.inflate(R.layout.experience_filter_item, container, false);
        view.setBackgroundColor(Theme.getInstance().colorPrimary);
        ImageView iconView = (ImageView)view.findViewById(android.R.id.icon);
        TextView textView = (TextView)view.findViewById(android.R.id.text1);

        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        }
        textView.setText(text);

        container.addView(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Separate checks on the view id; either one toggles the card.
        if (view.getId() == R.id.fab_expand) {
            mExpandableLayout.toggle();
        }
        if (view.getId() == R.id.filter_container) {
            mExpandableLayout.toggle();
        }
    }
}
