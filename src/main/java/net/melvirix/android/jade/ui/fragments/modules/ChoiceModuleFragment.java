/*
 * Runs a timed or untimed choice screen: it lists the module's choices as text or picture items,
 * shows the optional instruction and background, and can run a countdown with ticking sounds.
 * Tapping an item selects or deselects it through the shared mCurrentChoice, which the adapter
 * also reads to draw selection overlays. The continue button either validates at once or, when the
 * module asks for confirmation, requires a selection and shows a confirmation overlay whose
 * confirm button validates. Validation picks the selected, default or random choice, loads the
 * next module and then runs that choice's actions. The countdown runnable reposts itself on the
 * inherited handler and validates on its own when time runs out.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Choice;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class ChoiceModuleFragment extends ModuleFragment<ChoiceModule> implements View.OnClickListener {

    private static final String TAG = ChoiceModuleFragment.class.getSimpleName();

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private CardView messageCard;
    private TextView tvMessage;
    private RecyclerView mRecyclerView;
    private ViewGroup mExtraUI;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private FloatingActionButton mFabContinue;
    private View mModuleConfirmation;

    private ChoiceAdapter mAdapter;

    private ClickMeAnimator mFabContinueAnimator;

    /**
     * Starts as an empty list so the adapter can be built before the module is known;
     * onViewCreated replaces it with a copy of the module's choices.
     */
    private ArrayList<Choice> mChoices = new ArrayList<>();

    /**
     * Set by the first validate call; any later call only loads the next module, so choice actions
     * run at most once.
     */
    private boolean mValidated;

    private static final String STATE_START_TIME = "start_time";
    /**
     * Wall-clock start of the countdown in milliseconds, 0 meaning not yet set; it is saved under
     * STATE_START_TIME so a recreated fragment resumes the same countdown instead of restarting
     * it.
     */
    private long mStartTime = 0;
    /**
     * Zero means no tick has played yet, which makes the first timer pass tick at once.
     */
    private long mLastBeep = 0;
    /**
     * Recomputed on every timer pass by easing from BEEP_INTERVAL_MAX by a change of
     * BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, that is 2000 ms and -1800 ms, over the time limit in
     * milliseconds.
     */
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;

    private static final int MESSAGE_RESET_DELAY = 3000;

    /**
     * Timer loop: each pass updates the countdown text and tick rate, and on expiry plays the
     * buzzer and validates.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            // Without a start time or a positive limit the pass does nothing but still reposts
            // itself.
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {
                long currentTime = System.currentTimeMillis();
                long passedTime = currentTime - mStartTime;
                // timeLimit is in seconds; for a 30 s limit with 12000 ms passed, remaining is
                // 30000 - 12000 = 18000 ms.
                long remainingTime = module.timeLimit * 1000 - passedTime;

                mBeepInterval = (long) mBeepEasing.easeIn(passedTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);
                // Above 10 s the time is shown with the first flag false; in the last 10 s it is
                // shown with that flag true.
                if (remainingTime > 10000) {
                    if (mTimerText != null) mTimerText.setTime(remainingTime, false, true);
                } else if (remainingTime <= 0 ) {
                    if (mTimerText != null) mTimerText.setTime(0, false, true);
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if (mTimerText != null) mTimerText.setTime(remainingTime, true, true);
                }

                // A tick plays once the current interval has passed since the last one, so ticks
                // speed up as the interval shrinks.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= currentTime) {
                    mLastBeep = currentTime;
                    playSound(R.raw.timer_tick);
                }
            }
            // Reposts every 25 ms for as long as a handler exists.
            if (handler != null) handler.postDelayed(this, 25);
        }
    };

    /**
     * Hides the warning card; checkAnswers posts it MESSAGE_RESET_DELAY (3000 ms) after showing a
     * warning.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Passes the scenario and module ids through the fragment arguments under the keys "scenario"
     * and "module".
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ModuleFragment mf = new ChoiceModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        mf.setArguments(args);
        return mf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved start time wins; otherwise the countdown starts now, at fragment creation rather
        // than view creation.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Nothing is saved while the start time is still 0.
        if (mStartTime != 0) {
            state.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_choice_module, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the saved start time again when the view is rebuilt.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = (ImageView) view.findViewById(R.id.background);
        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        messageCard = (CardView) view.findViewById(R.id.message_card);
        tvMessage = (TextView) view.findViewById(R.id.message);
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // The adapter is attached before the module check, so the list has an adapter even when no
        // module is loaded.
        mAdapter = new ChoiceAdapter(getActivity(), mChoices);
        mRecyclerView.setAdapter(mAdapter);

        // With no module nothing else is set up and no timer is started.
        if (module == null) {
            return;
        }

        playMusic();
        if (mFabContinueAnimator != null) mFabContinueAnimator.start();

        // Clears any previous bitmap first; with no background name the image stays empty.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            Resource background = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }


        // The circle's passed time comes from mStartTime, so after recreation it continues at the
        // elapsed point rather than from zero.
        if (module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(module.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);
            // Starts the timer loop immediately.
            if (handler != null) {
                handler.postDelayed(mUpdateTime, 0);
            }
        }

        // ArrayList.clone makes a shallow copy, so list changes here leave the module's list
        // untouched while the Choice objects stay shared.
        mChoices = (ArrayList<Choice>) module.choices.clone();
        // The adapter keeps its own list reference, which must be pointed at the new list because
        // mChoices was reassigned.
        mAdapter.mChoiceList = mChoices;
        mAdapter.notifyDataSetChanged();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single copy of the loop running; two copies would double
        // the update and tick rate.
        if (module != null && module.timeLimit > 0 && handler != null) {
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // Assumes the extra_ui view is a CardView; any other type makes this cast throw.
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) mFabContinueAnimator.release();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_continue) {
            // Stops the button's attention animation once it has been pressed.
            if (mFabContinueAnimator != null) mFabContinueAnimator.release();
            checkAnswers();
        } else if (view.getId() == R.id.fab_confirm) {
            validate();
        } else if (view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Routes a continue press: with confirmation required it checks for a selection first,
     * otherwise it validates straight away.
     */
    private void checkAnswers() {
        if (module.askForConfirmation) {
         // With nothing selected it shows a warning for 3 s and vibrates instead of opening the
         // confirmation overlay.
         if (Strings.isNullOrEmpty(mCurrentChoice)) {
                tvMessage.setText(R.string.choice_answer_required_warning);
                messageCard.setVisibility(View.VISIBLE);
                if (handler != null) {
                    handler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
                }
                VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
            } else {
                showConfirmation();
            }
        } else {
            validate();
        }
    }

    /**
     * Ends the module: stops pending timer and message callbacks, resolves the chosen Choice,
     * loads the next module and runs the choice's actions.
     */
    private void validate() {
        if (handler != null) {
            // Clearing all callbacks stops the countdown so it cannot call validate again after a
            // manual one.
            handler.removeCallbacksAndMessages(null);
        }
        if (mValidated) {
            loadNextModule();
            return;
        }
        mValidated = true;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // With no selection the module's default choice id is used.
        if (Strings.isNullOrEmpty(mCurrentChoice)) {
            mCurrentChoice = module.defaultChoice;
        }

        Choice choiceObj = null;

        if (mChoices != null) {
            // Searches by id; a null current choice matches no item, since equals(null) is false.
            for (Choice choice: mChoices) {
                if (choice._id.equals(mCurrentChoice)) {
                    choiceObj = choice;
                    break;
                }
            }
            // Only when confirmation is required and no id matched is a choice picked at random,
            // seeded with the current time.
            if (choiceObj == null && module.askForConfirmation && mChoices.size() > 0) {
                Random rand = new Random(System.currentTimeMillis());
                choiceObj = mChoices.get(rand.nextInt(mChoices.size()));
            }
        }

        // The next module is loaded before the actions run, and the actions are handed over as a
        // copy of the choice's list.
        loadNextModule();

        if (choiceObj != null && choiceObj.actions != null) {
            ArrayList actions = new ArrayList<>(choiceObj.actions);
            // Any exception from the actions is logged and not rethrown.
            try {
                handleActions(actions);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred handling choice actions", e);
            }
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
        // Timed modules block going back; others defer to the superclass.
        if (module != null && module.timeLimit > 0) return false;
        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open confirmation overlay, and the key is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back closes the overlay the same way.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Id of the selected choice or null; the adapter toggles it on clicks and reads it for
     * overlays, and validate fills in the default.
     */
    private String mCurrentChoice;

    /**
     * Binds choices to label or picture rows and toggles the single selection when a row is
     * tapped.
     */
    private class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickListener {

        private Context mContext;
        public List<Choice> mChoiceList;

        public ChoiceAdapter(Context context, List<Choice> list) {
            mContext = context;
            mChoiceList = list;
        }

        /**
         * View type 1 is a picture item, used when the choice has a non-empty picture; everything
         * else is type 0, a label item.
         */
        public int getItemViewType(int position) {
            if (mChoiceList == null) return 0;
            Choice item = mChoiceList.get(position);
            if (item == null) return 0;

            return !Strings.isNullOrEmpty(item.picture) ? 1 : 0;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = null;
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater inflater = LayoutInflater.from(mContext);

            if (viewType == 0) {
                view = inflater.inflate(R.layout.choice_label_item, parent, false);
                viewHolder = new ChoiceLabelViewHolder(view, this);
            } else {
                view = inflater.inflate(R.layout.choice_image_item, parent, false);
                viewHolder = new ChoiceImageViewHolder(view, this);
            }

            return viewHolder;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            // A recycled picture holder cancels its unfinished image load so it cannot land in a
            // reused view.
            if (viewHolder.getItemViewType() == 1) {
                ChoiceImageViewHolder imageHolder = (ChoiceImageViewHolder) viewHolder;
                if (imageHolder.mImageRequest != null && !imageHolder.mImageRequest.isDone()) {
                    imageHolder.mImageRequest.cancel(true);
                }
            }
        }

        // Replace the contents of a view
        public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, final int position) {
            Choice choice = mChoiceList.get(position);

            if (genericHolder.getItemViewType() == 1) {
                ChoiceImageViewHolder holder = (ChoiceImageViewHolder) genericHolder;
                // Shows the placeholder and cancels the previous request so a slow load from an
                // earlier binding cannot replace this image.
                holder.mImageView.setImageResource(R.drawable.empty_picture);
                if (holder.mImageRequest != null) holder.mImageRequest.cancel(true);
                // The overlay marks the currently selected choice.
                if (choice._id.equals(mCurrentChoice)) {
                    holder.mOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.mOverlay.setVisibility(View.GONE);
                }
                Resource r = DataProvider.getResource(choice.picture);
                // When the picture resource is not found the placeholder stays.
                if (r != null) {
                    holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, r, holder.mImageView);
                }
            } else {
                ChoiceLabelViewHolder holder = (ChoiceLabelViewHolder) genericHolder;
                holder.mTextView.setText(choice.label);
                if (choice._id.equals(mCurrentChoice)) {
                    holder.mOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.mOverlay.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            Choice choice = mChoiceList.get(position);
            // The item id is the hash code of the choice's _id string.
            return choice._id.hashCode();
        }

        // Return the size of your dataset (invoked by the layout manager)
        public int getItemCount() {
            return mChoiceList == null ? 0 : mChoiceList.size();
        }

        @Override
        public void onItemClick(View view, int position) {

            Choice choice = null;
            // An out-of-range position, such as -1 from a holder no longer bound, throws here; the
            // exception is swallowed and only a redraw follows.
            try {
                choice = mChoiceList.get(position);
            } catch (Exception e) {}
            if (choice != null) {
                // Tapping the selected item clears the selection; tapping any other item selects
                // it, so at most one choice is selected.
                if (choice._id.equals(mCurrentChoice)) {
                    mCurrentChoice = null;
                } else {
                    mCurrentChoice = choice._id;
                }
            }
            // Rebinds every row so the old and new items both update their overlays.
            notifyDataSetChanged();
        }
    }

    /**
     * Holds a picture row, its selection overlay and the pending image load that binding and
     * recycling cancel.
     */
    private static class ChoiceImageViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;
        View mOverlay;
        Future mImageRequest;
        ItemClickListener mItemClickListener;

        public ChoiceImageViewHolder(final View view, ItemClickListener itemClickListener) {
            super(view);

            mImageView = view.findViewById(R.id.picture);
            mOverlay = view.findViewById(R.id.overlay);

            mItemClickListener = itemClickListener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the holder's current adapter position to the adapter.
                    mItemClickListener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }

    private static class ChoiceLabelViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView;
        View mOverlay;
        ItemClickListener mItemClickListener;

        public ChoiceLabelViewHolder(final View view, ItemClickListener itemClickListener) {
            super(view);

            mTextView = view.findViewById(android.R.id.title);
            mOverlay = view.findViewById(R.id.overlay);

            mItemClickListener = itemClickListener;
            // Label rows take the theme's primary color as their background when the holder is
            // created.
            view.setBackgroundColor(Theme.getInstance().colorPrimary);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onItemClick(view, getAdapterPosition());
                }
            });
        }
    }

    /**
     * Lets the static view holders report clicks to the adapter, which is the only implementer
     * here.
     */
    interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
