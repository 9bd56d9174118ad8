/*
 * Shows a rating screen made of a background picture, an optional Markdown instruction card, and
 * one themed card with a RatingBar for each rating entry, then collects the scores after the user
 * confirms. onViewCreated binds the views and, when the inherited module is present, fills them
 * and calls loadRatings. loadRatings tags each row with its Rating so that validate can later
 * write the bar value back into that same object. Continue shows a confirmation overlay. Confirm
 * reports the tagged ratings through SessionProvider and calls loadNextModule, while cancel, a tap
 * on the overlay or Back hides the overlay.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.modules.RatingModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class RatingModuleFragment extends ModuleFragment<RatingModule> implements View.OnClickListener {
    private static final String TAG = "RatingModuleFragment";

    /**
     * Scenario and module ids go into the arguments Bundle, which the framework keeps when it
     * recreates the fragment.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        RatingModuleFragment fragment = new RatingModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        fragment.setArguments(args);

        return fragment;
    }

    private ImageView mBackground;
    private CardView instructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    /**
     * Holds one inflated row per rating, and each row's tag is its Rating object.
     */
    private ViewGroup mRatings;

    /**
     * This confirmation overlay's visibility also decides whether Back only hides it.
     */
    private View mModuleConfirmation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rating_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = view.findViewById(R.id.background);
        instructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mRatings = view.findViewById(R.id.ratings);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Listeners are attached before this check, so the buttons still respond when there is no
        // module, but nothing is filled in.
        if (module == null) {
            return;
        }

        playMusic();

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // Clearing the image first means a module without a background shows an empty view rather
        // than an earlier bitmap.
        mBackground.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(module.background)) {
            Resource resource = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), resource, mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        loadRatings();

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    /**
     * The continue animator is released before the superclass tears the view down.
     */
    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroyView();
    }

    private void loadRatings() {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Removing old rows first keeps repeated calls from stacking duplicate cards.
        mRatings.removeAllViews();

        if (module.ratings == null) {
            return;
        }

        // The loop iterates a shallow copy of the list, so the Rating objects are still shared
        // with module and scores written in validate land in its entries.
        ArrayList<Rating> ratings = (ArrayList<Rating>) module.ratings.clone();

        for (Rating rating : ratings) {
            View v = inflater.inflate(R.layout.rating_item, mRatings, false);

            CardView card = (CardView) v.findViewById(R.id.card);
            Theme.getInstance().apply(card);

            TextView tvLabel = (TextView) v.findViewById(R.id.label);
            tvLabel.setText(rating.label);
            Theme.getInstance().applyForCardviewText(tvLabel);

            RatingBar ratingBar = (RatingBar) v.findViewById(R.id.score);
            Theme.getInstance().apply(ratingBar);

            // The tag is the only link from a row back to its Rating, and validate depends on it.
            v.setTag(rating);

            mRatings.addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        // The animator is released before the overlay is shown, so the attention effect stops once
        // the user has pressed continue.
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            showConfirmation();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    private void validate() {
        // Everything queued on the shared handler is dropped before reporting, so nothing pending
        // runs after the module is left.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Each tagged row copies its bar value into its Rating, so a bar showing 3.5 stars sets
        // score to 3.5, and the rating is then reported. Rows without a tag are skipped.
        for (int i = 0; i < mRatings.getChildCount(); i++) {
            View ratingItem = mRatings.getChildAt(i);
            Rating rating = (Rating) ratingItem.getTag();

            if (rating != null) {
                RatingBar ratingBar = (RatingBar) ratingItem.findViewById(R.id.score);
                rating.score = ratingBar.getRating();

                SessionProvider.reportRating(rating);
            }
        }

        loadNextModule();
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the overlay is visible, Back hides it, but the event still goes to the superclass
        // either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press of Back follows the same rule, hiding a visible overlay and then passing
        // the event on.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }

        return super.onKeyLongPress(keyCode, event);
    }
}
