/*
 * Runs one quiz question: it shows an instruction, takes a typed, numeric or date answer and, if
 * the module has a time limit, counts down while ticking faster as time runs out. An answer is
 * scored by comparing it, ignoring case and accents, against each accepted answer. Submitting goes
 * through checkAnswer, then the confirmation overlay, then validate; a timeout calls validate
 * directly. validate reports and shows the score, then moves to the next module after a delay. The
 * shared handler drives the timer loop, the warning reset and that delayed transition. mStartTime
 * is kept across recreation so the countdown does not restart.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.text.Collator;
import java.util.Calendar;
import java.util.Collections;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.QuizzModule;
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

public class QuizzModuleFragment extends ModuleFragment<QuizzModule> implements View.OnClickListener, TextView.OnEditorActionListener, DatePickerDialog.OnDateSetListener {
    private static final String TAG = "QuizzModuleFragment";

    /**
     * Packs both identifiers into the argument bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        QuizzModuleFragment fragment = new QuizzModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * All delays are in milliseconds. The beep bounds limit the gap between timer ticks to between
     * 0.2 s and 2 s.
     */
    private static final int TRANSITION_DELAY = 1750;
    private static final int MESSAGE_RESET_DELAY = 3000;
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;

    private ImageView mBackground;
    private ImageView mBanner;
    private CardView instructionCard;
    private TextView tvInstruction;
    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private CardView mMessageCard;
    private TextView tvMessage;
    private EditText etInput;
    private DatePickerDialog mDatePicker;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;

    /**
     * Start time in epoch milliseconds; 0 means not yet set and is never written to the saved
     * state.
     */
    private static final String STATE_START_TIME = "start_time";
    private long mStartTime = 0;
    /**
     * Zero means no tick has played yet, so the first timer pass ticks at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    private View mModuleConfirmation;

    /**
     * Set on the first validate call, so any later call skips scoring and goes straight to the
     * next module.
     */
    private boolean mValidated;

    /**
     * Polls the countdown every 25 ms. It reposts itself whenever a handler exists, even when
     * there is no time limit. Only the timeout return, validate's callback clearing or onResume's
     * removal stop or replace it.
     */
    private Runnable mUpdateTime = new Runnable() {
        public void run() {
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long passedTime = now - mStartTime;
                // timeLimit is in seconds. With a 60 s limit and 15000 ms passed, remainingTime is
                // 60000 - 15000 = 45000 ms.
                long remainingTime = (module.timeLimit * 1000) - passedTime;

                // Ticking speeds up as the time limit approaches
                mBeepInterval = (long) mBeepEasing.easeIn(passedTime, BEEP_INTERVAL_MAX, -(BEEP_INTERVAL_MAX - BEEP_INTERVAL_MIN), module.timeLimit * 1000);

                // Above 10 s left, the time is shown with false as the second argument; in the
                // last 10 s it is shown with true.
                if (remainingTime > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                } else {
                    // On timeout the display is pinned to 0, the buzzer plays and the answer as
                    // typed is scored. Returning here skips the repost, which ends the loop.
                    if (remainingTime <= 0) {
                        if (mTimerText != null) {
                            mTimerText.setTime(0, false, true);
                        }

                        playSound(R.raw.buzzer);
                        validate();

                        return;
                    }

                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, true, true);
                    }
                }

                // A tick plays when none has played yet or the current interval has elapsed.
                // Because the loop runs every 25 ms, ticks land up to about 25 ms late.
                if (mLastBeep == 0 || (mLastBeep + mBeepInterval) <= now) {
                    mLastBeep = now;

                    playSound(R.raw.timer_tick);
                }
            }

            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Hides the warning card; checkAnswer posts it either at once or after MESSAGE_RESET_DELAY.
     */
    private Runnable mResetMessage = new Runnable() {
        @Override
        public void run() {
            mMessageCard.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the original start keeps the countdown running from when the question first
        // appeared, not from the recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        // On first creation the clock starts here, at fragment creation, before any view exists.
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quizz_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the same saved value as onCreate, so both lifecycle paths agree on the start time.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = view.findViewById(R.id.background);
        mBanner = view.findViewById(R.id.banner);
        instructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mMessageCard = view.findViewById(R.id.message_card);
        tvMessage = view.findViewById(R.id.message);
        etInput = view.findViewById(R.id.et_input);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        // The animator is created before the module check, so the releases in onDestroyView and
        // the click handlers always have an object.
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        etInput.setOnEditorActionListener(this);
        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module, listeners are wired but nothing is loaded and the timer never starts.
        if (module == null) {
            return;
        }

        playMusic();

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.start();
        }

        // Clears any previous bitmap so a module with no background does not keep a stale picture.
        mBackground.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(module.background)) {
            Resource resource = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), resource, mBackground);
        }

        if (!Strings.isNullOrEmpty(module.banner)) {
            Resource resource = DataProvider.getResource(module.banner);
            ResourceLoader.loadPictureResource(getActivity(), resource, mBanner);
        }

        MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);

        // "number" allows signed decimals. "date" makes the field non-focusable and opens a picker
        // on tap. Anything else, including null, gets the no-suggestions visible-password
        // variation.
        if (module.inputType != null) {
            if ("number".equals(module.inputType)) {
                etInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if ("date".equals(module.inputType)) {
                etInput.setInputType(InputType.TYPE_CLASS_DATETIME);
                etInput.setFocusable(false);
                etInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker is built once, preset to today, and reused on later taps.
                        if (mDatePicker == null) {
                            Calendar cal = Calendar.getInstance();
                            mDatePicker = new DatePickerDialog(getActivity(), QuizzModuleFragment.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        }

                        mDatePicker.show();
                    }
                });
            } else {
                etInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        } else {
            etInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        if (module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);

            // Time already spent before a recreation is subtracted, so the circle resumes partway
            // rather than full.
            long passedTime = System.currentTimeMillis() - mStartTime;

            mTimerCircle.setPassedTime(passedTime, true);
            mTimerText.setTime(module.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);

            // Starts the polling loop immediately on the handler.
            if (handler != null) {
                handler.postDelayed(mUpdateTime, 0);
            }
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing first keeps a single copy of the loop; posting again without it would run two
        // loops, each ticking every 25 ms.
        if (module != null && module.timeLimit > 0 && handler != null) {
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // The input card has no field, so it is looked up from the view each time the theme is
        // applied.
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.input_card));
        Theme.getInstance().applyForCardviewText(etInput);
        Theme.getInstance().apply(mMessageCard);
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resBanner, mBanner);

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
        // Tapping the continue button and pressing Done both stop the attention animation and
        // check the answer.
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            checkAnswer();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed; other actions return false so the default handling
        // still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            checkAnswer();

            return true;
        }

        return false;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based like Calendar's, so they pass straight through.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, dayOfMonth);

        // The answer becomes the date as formatted for the device's locale. Accepted answers must
        // match that text to score.
        java.text.DateFormat df = DateFormat.getDateFormat(getActivity());
        String str = df.format(cal.getTime());

        etInput.setText(str);

        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        checkAnswer();
    }

    /**
     * An empty answer shows a warning for MESSAGE_RESET_DELAY and vibrates. A non-empty one hides
     * any warning at once and opens the confirmation overlay.
     */
    private void checkAnswer() {
        String answer = etInput.getText().toString();

        try {
            // Failing to hide the keyboard is only logged, so checking still proceeds.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        } catch (Exception ex) {
            Log.e(TAG, "Error hiding keyboard", ex);
        }

        // Cancelling the pending reset first stops an older 3 s timer from hiding a newly shown
        // warning early.
        if (handler != null) {
            handler.removeCallbacks(mResetMessage);
        }

        if (!Strings.isNullOrEmpty(answer)) {
            if (handler != null) {
                handler.post(mResetMessage);
            }
            showConfirmation();
        } else {
            tvMessage.setText(R.string.quizz_answer_required_warning);
            mMessageCard.setVisibility(View.VISIBLE);

            if (handler != null) {
                handler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
            }

            VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
        }
    }

    private void validate() {
        // Clears every pending callback on the handler, which stops the timer loop, any pending
        // warning reset and any queued transition.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (mValidated) {
            loadNextModule();
        } else {
            mValidated = true;
            // Disabling the overlay keeps it from taking further clicks while the score is shown.
            mModuleConfirmation.setEnabled(false);

            // Primary strength ignores case and accents when comparing answers
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            // Score starts at 0 and the maximum is the module's points, so each answer earns all
            // or nothing.
            module.score = 0;
            module.maxScore = module.points;

            boolean isCorrect = false;
            String answer = etInput.getText().toString();

            // Stops at the first match. For example, a typed "paris" matches a stored "Paris",
            // since primary strength ignores case.
            for (String possibleAnswer : module.answers) {
                if (collator.compare(possibleAnswer, answer) == 0) {
                    isCorrect = true;
                    break;
                }
            }

            if (isCorrect) {
                module.score = module.points;
            }

            // The answer is reported as a one-element list, alongside the module holding the score
            // just set.
            SessionProvider.reportModuleScoreEvent(module, Collections.singletonList(answer));

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            // After the score is shown, the next module loads TRANSITION_DELAY (1.75 s) later.
            // With no handler there is no automatic advance.
            showScore(module.score, module.maxScore);

            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextModule();
                    }
                }, TRANSITION_DELAY);
            }
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
        mModuleConfirmation.setEnabled(true);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean canGoBack() {
        // A timed module blocks going back, so the countdown cannot be left and re-entered.
        if (module != null && module.timeLimit > 0) {
            return false;
        }

        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the confirmation is visible hides it, but the event still reaches the parent
        // handler, whose result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown so a long press of back also hides the confirmation first.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }

        return super.onKeyLongPress(keyCode, event);
    }

}
