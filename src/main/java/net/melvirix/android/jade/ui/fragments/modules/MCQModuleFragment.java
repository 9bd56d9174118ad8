/*
 * Runs one timed or untimed multiple-choice question. The user picks propositions and confirms, or
 * the time limit runs out, and then control passes to MCQModuleValidationFragment. Once the view
 * is created, a delayed runnable builds the shuffled proposition list. When the module has a time
 * limit, a second runnable reposts itself every 25 ms to drive the countdown, the speeding-up tick
 * sound and the automatic submit. Selection state lives in mAnswers as the selected item views.
 * validate() cancels every pending callback before it hands the shuffled proposition order and the
 * selected texts to the validation screen.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

/**
 * The start time is kept in the saved state so that a recreated fragment keeps counting from the
 * original start and does not restart the countdown.
 */
public class MCQModuleFragment extends ModuleFragment<MCQModule> implements View.OnClickListener {

    private static final String TAG = "MCQModuleFragment";
    private static final String STATE_START_TIME = "start_time";

    /**
     * How long, in milliseconds, the "answer required" warning stays visible before mResetMessage
     * hides it.
     */
    private static final int MESSAGE_RESET_DELAY = 3000;

    /**
     * Bounds in milliseconds for the gap between timer ticks; the gap moves from the maximum
     * toward the minimum as the time limit is used up.
     */
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;

    private ImageView mBackground;

    private CardView mInstructionCard;
    private TextView tvInstruction;

    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private CardView messageCard;
    private TextView tvMessage;

    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private ViewGroup mExtraUI;
    private ViewGroup mPropositionContainer;
    private View mModuleConfirmation;

    /**
     * Propositions in the shuffled order in which they are shown; validate() passes this order on
     * so the validation screen lists them the same way.
     */
    private ArrayList<String> mPropositions = new ArrayList<>();
    /**
     * Selected proposition views in the order they were picked; each view's tag holds its
     * proposition text.
     */
    private ArrayList<View> mAnswers = new ArrayList<>();

    private long mStartTime = 0;
    /**
     * Time of the last tick sound; 0 means no tick has played yet, so the first timer update ticks
     * at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    public static ModuleFragment newInstance(String scenario, String module) {
        MCQModuleFragment fragment = new MCQModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The start time restored here survives recreation; it is only reset to now when nothing
        // was saved, which is the first creation.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_START_TIME)) {
                mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
        }

        if(mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // A zero start time is not saved, so on restore onCreate treats it as missing and starts a
        // new timer.
        if(mStartTime != 0) {
            state.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mcq_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_START_TIME)) {
                mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
        }

        // Init vars
        mBackground = (ImageView) view.findViewById(R.id.background);
        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        messageCard = (CardView) view.findViewById(R.id.message_card);
        tvMessage = (TextView) view.findViewById(R.id.message);
        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);
        mPropositionContainer = (ViewGroup) view.findViewById(R.id.propositions);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        // Init UI events
        mFabContinue.setOnClickListener(this);
        // Listeners are attached before the module null check, so the buttons respond even when no
        // module is loaded.
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        if(module == null) return;

        // Start music
        playMusic();

        // Start UI animations
        if(mFabContinueAnimator != null) mFabContinueAnimator.start();

        // Init module content
        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            Resource background = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }
        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }
        // Propositions are built after a short delay rather than inline; validate() cancels this
        // callback if it fires first.
        if(handler != null) handler.postDelayed(mLoadPropositions, 300);

        // Timer setup only runs for timed modules. The circle gets the time already passed since
        // mStartTime, so after recreation it resumes partway through instead of starting full.
        if(module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(module.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            view.findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);

            // Starts the self-reposting update loop at once; onResume restarts it the same way.
            if(handler != null) handler.postDelayed(mUpdateTime, 0);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // mExtraUI is cast to CardView here, so the extra_ui view in the layout must be a CardView
        // or this throws ClassCastException.
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(messageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(module != null && module.timeLimit > 0 && handler != null) {
            // Removing the callback before posting it keeps a second update loop from running
            // alongside one started in onViewCreated.
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) mFabContinueAnimator.release();

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The continue button only checks that an answer exists and opens the confirmation
        // overlay. Submitting happens on fab_confirm, and both cancel and a tap on the overlay
        // just close it.
        if(v.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) mFabContinueAnimator.release();
            checkAnswers();
        }
        else if(v.getId() == R.id.fab_confirm) {
            validate();
        }
        else if(v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        }
        else if(v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Hides the warning card. checkAnswers schedules it after MESSAGE_RESET_DELAY, or runs it at
     * once to clear an old warning.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            messageCard.setVisibility(View.GONE);
        }
    };

    /**
     * Countdown loop: it computes the time remaining from the wall clock, updates the display and
     * tick rate, and reposts itself every 25 ms until time runs out. At that point it plays the
     * buzzer and calls validate() without reposting, and validate() also clears every other
     * pending callback.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if(mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsedTime = now - mStartTime;
                long remaining = module.timeLimit * 1000 - elapsedTime;

                // The easing call receives elapsed time, start value 2000, change of -1800 and the
                // total duration. For a 10 s limit at 5 s elapsed, a linear ease gives 2000 - 1800
                // × 0.5 = 1100 ms between ticks.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsedTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

                // Above 10 s remaining the display is set with its second flag false; in the last
                // 10 s it is set with that flag true, so the display mode changes near the end.
                if(remaining > 10000) {
                    if(mTimerText != null) mTimerText.setTime(remaining, false, true);
                }
                else if(remaining <= 0) {
                    if(mTimerText != null) mTimerText.setTime(0, false, true);

                    // Play buzzer
                    playSound(R.raw.buzzer);

                    // Time is up: submit current answers
                    validate();
                    return;
                }
                else {
                    if(mTimerText != null) mTimerText.setTime(remaining, true, true);
                }

                // A tick plays only when the current gap has passed since the last one, so
                // shrinking mBeepInterval makes ticks come more often while the loop itself keeps
                // a fixed 25 ms rate.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    // Beep
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            if(handler != null) handler.postDelayed(this, 25);
        }
    };

    /**
     * Rebuilds the proposition views from scratch, carrying the current selection over by
     * proposition text. The list is reshuffled on every run, and if two propositions share the
     * same text, both come back selected.
     */
    private Runnable mLoadPropositions = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            mPropositionContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_wave_scale));

            // Keep track of current answers
            ArrayList<String> selectedAnswers = new ArrayList<>();
            for(View answer : mAnswers) {
                selectedAnswers.add((String) answer.getTag());
            }

            // A fresh list is started before rebuilding because checkView adds each reselected
            // view to mAnswers again.
            mAnswers = new ArrayList<>();

            mPropositionContainer.removeAllViews();

            // Cloning keeps the shuffle from reordering the module's own proposition list.
            mPropositions = (ArrayList<String>) module.propositions.clone();
            Collections.shuffle(mPropositions);
            for(String a : mPropositions) {
                View proposition = inflater.inflate(R.layout.mcq_proposition_item, mPropositionContainer, false);
                Theme.getInstance().applyCheckStates(proposition);
                ((TextView) proposition.findViewById(android.R.id.title)).setText(a);
                if(selectedAnswers.contains(a)) checkView(proposition);
                proposition.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkView(v);
                    }
                });

                proposition.setTag(a);
                mPropositionContainer.addView(proposition);
            }
        }
    };

    /**
     * Clears every selection. Removing through the iterator avoids a
     * ConcurrentModificationException while looping over the list.
     */
    private void uncheckAll() {
        Iterator<View> iterator = mAnswers.iterator();
        while(iterator.hasNext()) {
            iterator.next().setSelected(false);
            iterator.remove();
        }
    }

    /**
     * Deselects and removes only the first entry equal to the view and then stops, which is enough
     * because checkView never adds a view twice.
     */
    private void uncheckView(View view) {
        Iterator<View> iterator = mAnswers.iterator();
        while(iterator.hasNext()) {
            View current = iterator.next();
            if(current.equals(view)) {
                current.setSelected(false);
                iterator.remove();
                break;
            }
        }
    }

    private void checkView(View view) {
        if(module == null) return;

        // Tapping a view that is already selected toggles it off.
        if(view.isSelected()) {
            uncheckView(view);
            return;
        }

        // When the module has exactly one correct answer, choosing a proposition clears the
        // others, so selection behaves like a radio group; otherwise several can be picked.
        if(module.answers != null && module.answers.size() == 1) {
            uncheckAll();
        }
        // Removing the view first ensures it is never in mAnswers twice.
        uncheckView(view);
        view.setSelected(true);
        mAnswers.add(view);
    }

    private void checkAnswers() {
        // A pending hide from an earlier warning is cancelled first, so a new warning gets its
        // full 3 s and is not cut short.
        if(handler != null) handler.removeCallbacks(mResetMessage);

        if(mAnswers != null && mAnswers.size() > 0) {
            // With at least one answer, any visible warning is hidden at once before the
            // confirmation overlay appears.
            if(handler != null) handler.post(mResetMessage);
            // Allow validation
            showConfirmation();
        }
        else {
            // Display reminder
            tvMessage.setText(R.string.quizz_answer_required_warning);
            messageCard.setVisibility(View.VISIBLE);
            if(handler != null) handler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

            // Reminder feedback
            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        }
    }

    /**
     * Submits the answers, either from the confirm button or from the timer running out.
     */
    private void validate() {
        // Clearing every callback stops the countdown loop, the warning hide and any proposition
        // load still pending, so none of them runs after submission.
        if(handler != null) handler.removeCallbacksAndMessages(null);

        ArrayList<String> answers = new ArrayList<>();
        if(mAnswers != null && mAnswers.size() > 0) {
            for(View answer : mAnswers) {
                answers.add((String) answer.getTag());
            }
        }

        releaseSoundPlayer();
        releaseAudioPlayer();

        // The commit allows state loss because the timer can call validate() after the fragment's
        // state has been saved. Any failure is only logged, which leaves the user on this screen.
        try {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, MCQModuleValidationFragment.newInstance(scenarioId, moduleId, mPropositions, answers))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        catch (Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    public boolean canGoBack() {
        // Back navigation is blocked for timed modules; untimed ones follow the base class rule.
        if(module != null && module.timeLimit > 0) return false;
        else return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the overlay open closes the overlay, and the event still goes on to the base
        // class.
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
