/*
 * Shows an image multiple-choice question as a grid of picture cards that the user ticks, confirms
 * and gets scored on, with an optional countdown. onViewCreated binds the views, loads the
 * background and instruction, starts the timer loop when a time limit is set, and fills the
 * adapter with a copy of the module's images. Tapping a card flips its ticked flag through the
 * adapter. The continue button leads to checkAnswers, then the confirmation overlay, then
 * validate, which scores, reports, shows the score and loads the next module after a delay. The
 * timer runnable, the reset runnable and validate share the inherited handler, mStartTime and
 * mValidated.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.MCQImage;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class ImageMCQModuleFragment extends ModuleFragment<ImageMCQModule> implements View.OnClickListener {
    private static final String TAG = "ImageMCQModuleFragment";

    /**
     * Milliseconds the "answer required" warning stays up before mResetMessage hides it.
     */
    private static final int MESSAGE_RESET_DELAY = 3000;
    /**
     * Milliseconds between showing the score and loading the next module.
     */
    private static final int TRANSITION_DELAY = 1750;

    /**
     * Bundle key for the start time, so a recreated fragment keeps counting from the first moment
     * instead of restarting the countdown.
     */
    private final static String STATE_START_TIME = "start_time";

    /**
     * Bounds in ms on the gap between tick sounds; the easing call starts the gap at the max and
     * is given a change that would reach the min at the time limit.
     */
    private final static int BEEP_INTERVAL_MIN = 200;
    private final static int BEEP_INTERVAL_MAX = 2000;

    /**
     * Set by the first validate; any later call skips scoring and only loads the next module, so
     * timer expiry and the confirm button cannot score twice.
     */
    private boolean mValidated;

    private ImageView mBackground;

    private CardView mInstructionCard;
    private TextView tvInstruction;

    private RecyclerView mRecyclerView;
    private FloatingActionButton mFabContinue;

    private TextView tvMessage;
    private CardView messageCard;

    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;

    private View mModuleConfirmation;

    private MCQImageAdapter mAdapter;

    /**
     * Working list shown by the adapter; onViewCreated replaces it with a copy of the module's
     * images.
     */
    private ArrayList<MCQImage> mImages = new ArrayList<>();

    private ClickMeAnimator mFabContinueAnimator;

    private ViewGroup mExtraUI;

    /**
     * Wall-clock ms when the module began; zero means not yet set. A zero mLastBeep means no tick
     * has played yet.
     */
    private long mStartTime = 0;
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();


    /**
     * The ids are stored under the "scenario" and "module" argument keys.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ModuleFragment fragment = new ImageMCQModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring before the fallback keeps the original start after recreation; only a first
        // creation stamps the current time.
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

        if (mStartTime != 0) {
            state.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_mcq_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = (ImageView) view.findViewById(R.id.background);

        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);

        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);

        messageCard = (CardView) view.findViewById(R.id.message_card);
        tvMessage = (TextView) view.findViewById(R.id.message);

        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);

        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabContinue.setOnClickListener(this);

        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // The adapter is attached before the module check, so the list always has one, starting on
        // the empty working list.
        mAdapter = new MCQImageAdapter(getActivity(),mImages);
        mRecyclerView.setAdapter(mAdapter);

        // Without a module, no music, timer, background or images are set up.
        if (module == null) return;


        playMusic();

        // The column count is applied only when the layout manager is a grid; zero or less keeps
        // the layout's own span.
        if (module.columns > 0 && mRecyclerView.getLayoutManager() != null
                && mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(module.columns);
        }

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // The old bitmap is cleared first, so a module with no background shows none.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            Resource resource = DataProvider.getResource(module.background);

            ResourceLoader.loadPictureResource(getActivity(),resource, mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // The circle is given the time already passed, so it resumes partway after recreation: a
        // 30 s limit with 12 s gone sets an interval of 30000 and a passed time of 12000.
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
            // A zero delay starts the mUpdateTime loop at once; the loop then reposts itself.
            if (handler != null) {
                handler.postDelayed(mUpdateTime, 0);
            }
        }

        // ArrayList.clone is shallow, so the MCQImage objects are shared and ticked flags set here
        // land on the module's own images.
        mImages = (ArrayList<MCQImage>) module.images.clone();
        mAdapter.mImageList = mImages;
        mAdapter.notifyDataSetChanged();

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing before reposting leaves a single mUpdateTime chain; posting alone would run two
        // chains in parallel.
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
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Continue stops the click-me animation and checks the answers; confirm scores; cancel or
        // a tap on the overlay hides the overlay.
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            checkAnswers();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Requires at least one ticked image before the confirmation overlay opens; otherwise it warns
     * and vibrates.
     */
    private void checkAnswers() {
        if (mImages == null) return;

        if (handler != null) {
            // Cancelling a pending hide first gives each new warning its full 3000 ms.
            handler.removeCallbacks(mResetMessage);
        }

        boolean hasAnswers = false;
        for (MCQImage image : mImages) {
            if (image.ticked) {
                hasAnswers = true;
                break;
            }
        }

        if (hasAnswers) {
            if (handler != null) {
                // Posting the reset hides any warning still showing before the overlay opens.
                handler.post(mResetMessage);
            }
            showConfirmation();
        } else {
            tvMessage.setText(R.string.quizz_answer_required_warning);
            messageCard.setVisibility(View.VISIBLE);
            if (handler != null) {
                handler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
            }
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        }
    }

    private void validate() {
        if (handler != null) {
            // Clearing every callback and message stops the timer loop and pending hides, so the
            // loop cannot call validate again during scoring.
            handler.removeCallbacksAndMessages(null);
        }

        if (mValidated) {
            loadNextModule();
            return;
        }
        mValidated = true;

        module.score = 0;
        // Each correct tick adds points and each wrong tick subtracts them; unticked answers cost
        // nothing. With answers {a, b} and 10 points, maxScore is 20: ticking a and c gives 10 -
        // 10 = 0, ticking a and b gives 20.
        module.maxScore = module.answers != null ? module.answers.size() * module.points : 0;
        if (module.answers != null) {
            for (MCQImage image : mImages) {
                if (image.ticked && module.answers.contains(image._id)) {
                    module.score += module.points;
                } else if (image.ticked && !module.answers.contains(image._id)) {
                    module.score -= module.points;
                }
            }

            // Clamped to 0..maxScore, so ticking only c (-10) reports 0.
            module.score = Math.min(Math.max(module.score,0),module.maxScore);
        }


        SessionProvider.reportModuleScoreEvent(module);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        showScore(module.score, module.maxScore);

        if (handler != null) {
            // The delayed post is the only path onward after scoring unless validate runs again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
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
        // Timed modules block going back while the countdown runs.
        if (module != null && module.timeLimit > 0) return false;
        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open overlay; the key is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Implemented by the adapter; each holder reports its card taps through it with the adapter
     * position.
     */
    interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Keeps the pending image load so it can be cancelled when the holder is rebound or recycled.
     */
    private static class MCQImageViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageView;
        Future mImageRequest;
        TextView mCaptionView;
        FloatingActionButton mConfirmButton;
        ItemClickListener mItemClickListener;

        public MCQImageViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);

            mImageView = (ImageView) itemView.findViewById(R.id.picture);
            mCaptionView = (TextView) itemView.findViewById(R.id.caption);
            mConfirmButton = (FloatingActionButton) itemView.findViewById(R.id.fab_confirm);

            // The confirm button is tinted with the confirm colour and serves as the tick mark
            // shown or hidden in onBindViewHolder.
            Theme.getInstance().applyColor(mConfirmButton, Theme.getInstance().colorConfirm);

            mItemClickListener = itemClickListener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be -1 for a detached item; onItemClick absorbs that
                    // through its caught lookup.
                    mItemClickListener.onItemClick(itemView,getAdapterPosition());
                }
            });
        }
    }

    /**
     * Reads and flips the ticked flags of the shared MCQImage objects, which checkAnswers and
     * validate later read through mImages.
     */
    private class MCQImageAdapter extends RecyclerView.Adapter<MCQImageViewHolder> implements ItemClickListener {
        private Context mContext;
        public List<MCQImage> mImageList;

        public MCQImageAdapter(Context context, List<MCQImage> imageList) {
            mContext = context;
            mImageList = imageList;
        }

        @Override
        public MCQImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.mcq_image_card, parent, false);
            return new MCQImageViewHolder(view, this);
        }

        @Override
        public void onViewRecycled(MCQImageViewHolder holder) {
            super.onViewRecycled(holder);

            if (holder.mImageRequest != null) {
                // Cancelling stops a slow load from landing in a view that now shows another
                // image.
                holder.mImageRequest.cancel(true);
            }
        }

        @Override
        public void onBindViewHolder(MCQImageViewHolder holder, int position) {
            MCQImage image = mImageList.get(position);

            // Placeholder first and any earlier request cancelled, so a recycled card never shows
            // the previous picture.
            holder.mImageView.setImageResource(R.drawable.empty_picture);
            if (holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
            Resource resource = DataProvider.getResource(image.picture);
            // Without a resource the placeholder stays and no request is kept.
            if (resource != null) {
                holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, resource, holder.mImageView);
            }

            if (Strings.isNullOrEmpty(image.caption)) {
                holder.mCaptionView.setVisibility(View.GONE);
            } else {
                holder.mCaptionView.setText(image.caption);
                holder.mCaptionView.setVisibility(View.VISIBLE);
            }

            if (image.ticked) {
                holder.mConfirmButton.show();
            } else {
                holder.mConfirmButton.hide();
            }
        }

        @Override
        public long getItemId(int position) {
            return mImageList.get(position)._id.hashCode();
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return mImageList == null ? 0 : mImageList.size();
        }

        @Override
        public void onItemClick(View view, int position) {
            // Taps do nothing when the module has no answer set.
            if (ImageMCQModuleFragment.this.module == null) return;
            if (ImageMCQModuleFragment.this.module.answers == null) return;

            MCQImage image = null;
            try {
                // A position outside the list throws, such as -1; the catch leaves image null and
                // the tap is ignored.
                image = mImageList.get(position);
            } catch (Exception e) {

            }

            if (image == null) {
                return;
            }

            // With exactly one answer the grid acts like radio buttons: ticking a new card unticks
            // every other first. Tapping a ticked card only unticks it.
            if (!image.ticked && ImageMCQModuleFragment.this.module.answers.size() == 1) {
                untickAll();
            }

            image.ticked = !image.ticked;

            // Only the tapped row is refreshed; untickAll has already refreshed the whole list
            // when it ran.
            notifyItemChanged(position);
        }

        private void untickAll() {
            if (mImageList == null) return;

            for (MCQImage image : mImageList) {
                image.ticked = false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Timer loop: updates the countdown text, plays ticks and validates when time runs out,
     * reposting itself every 25 ms.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long timePassed = now - mStartTime;

                long timeRemaining = (module.timeLimit * 1000) - timePassed;

                // Passes elapsed ms, a starting gap of 2000, a change of -1800 and the full
                // duration; at 30 s into a 60 s limit the call gets (30000, 2000, -1800, 60000).
                mBeepInterval = (long) mBeepEasing.easeIn(timePassed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

                // Above ten seconds the text is set with the second flag false; in the last ten
                // seconds it is set with it true.
                if (timeRemaining > 10000) {
                    if (mTimerText != null) mTimerText.setTime(timeRemaining, false, true);
                } else if (timeRemaining <= 0) {
                    if (mTimerText != null) mTimerText.setTime(0, false, true);
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if (mTimerText != null) mTimerText.setTime(timeRemaining, true, true);
                }

                // A tick plays when the gap has elapsed since the last one: with a gap of 1100 and
                // the last tick at 5000, the next plays at 6100 or later.
                if (mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            // The repost happens even when the guard above fails, so the loop keeps polling as
            // long as the handler exists.
            if (handler != null) {
                handler.postDelayed(mUpdateTime, 25);
            }
        }
    };

    /**
     * Hides the warning card; posted after MESSAGE_RESET_DELAY, or at once to clear it before the
     * overlay opens.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };
}
