/*
 * Shows how a submitted answer compares with the correct one and scores it. The proposition order
 * and the user's selected texts arrive as arguments from the question screen. A delayed runnable
 * builds the list in that order and colours each item, then calls validate(). validate() computes,
 * clamps and reports the score once; a later call moves on to the next module instead.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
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

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Arguments are read in onCreate, so the proposition order and selections also come back when the
 * fragment is recreated.
 */
public class MCQModuleValidationFragment extends ModuleFragment<MCQModule> implements View.OnClickListener {

    private static final String TAG = "MCQModuleValidationFragment";

    private static final String STATE_PROPOSITIONS = "propositions";
    private static final String STATE_ANSWERS = "answers";

    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;

    private ViewGroup mPropositionContainer;

    private FloatingActionButton mFabContinue;

    private ArrayList<String> mPropositions = new ArrayList<>();
    private ArrayList<String> mAnswers = new ArrayList<>();

    private ClickMeAnimator mFabContinueAnimator;

    /**
     * Set on the first validate() call so the score is counted and reported only once.
     */
    private boolean mValidated;

    public static ModuleFragment newInstance(String scenario, String module, ArrayList<String> propositions, ArrayList<String> answers) {
        MCQModuleValidationFragment fragment = new MCQModuleValidationFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        args.putStringArrayList(STATE_PROPOSITIONS, propositions);
        args.putStringArrayList(STATE_ANSWERS, answers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists come only from the arguments; if a key is missing, the matching list stays
        // empty.
        if(getArguments() != null) {
            if(getArguments().containsKey(STATE_ANSWERS)) {
                mAnswers = getArguments().getStringArrayList(STATE_ANSWERS);
            }
            if(getArguments().containsKey(STATE_PROPOSITIONS)) {
                mPropositions = getArguments().getStringArrayList(STATE_PROPOSITIONS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mcq_module_validation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackground = (ImageView) view.findViewById(R.id.background);
        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mPropositionContainer = (ViewGroup) view.findViewById(R.id.propositions);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabContinue.setOnClickListener(this);

        if(module == null) return;

        if(mFabContinueAnimator != null) mFabContinueAnimator.start();

        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            Resource background = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), background, mBackground);
        }

        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // The list is built after a delay, and building it also triggers scoring, so nothing is
        // scored until this callback runs.
        if(handler != null) handler.postDelayed(mLoadPropositions, 300);

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) mFabContinueAnimator.release();

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) mFabContinueAnimator.release();

            loadNextModule();
        }
    }

    private Runnable mLoadPropositions = new Runnable() {
        @Override
        public void run() {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            mPropositionContainer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_wave_scale));

            mPropositionContainer.removeAllViews();

            // Iterates over a copy of the list. Every item starts in the primary colour; correct
            // propositions use the confirm colour, and selected propositions that are not correct
            // use the error colour.
            for(String a : (ArrayList<String>) mPropositions.clone()) {
                View proposition = inflater.inflate(R.layout.mcq_proposition_item, mPropositionContainer, false);
                Theme.getInstance().applyCheckStates(proposition);
                ((TextView) proposition.findViewById(android.R.id.title)).setText(a);
                proposition.setBackgroundColor(Theme.getInstance().colorPrimary);
                if(module.answers != null && module.answers.contains(a)) {
                    if(mAnswers != null && mAnswers.contains(a)) {
                        proposition.setBackgroundColor(Theme.getInstance().colorConfirm);
                    }
                    else {
                        proposition.setBackgroundColor(Theme.getInstance().colorConfirm);
                    }
                }
                else if(mAnswers != null && mAnswers.contains(a)){
                    proposition.setBackgroundColor(Theme.getInstance().colorError);
                }

                proposition.setTag(a);
                mPropositionContainer.addView(proposition);
            }

            // Scoring runs right after the list is shown.
            validate();
        }
    };

    private void validate() {

        // Any pending callback, including a proposition load not yet run, is cancelled before
        // scoring.
        if(handler != null) handler.removeCallbacksAndMessages(null);

        if(mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        module.score = 0;
        // The maximum is the number of correct answers times the points per answer; with no answer
        // list it is 0, so the clamp below forces the score to 0.
        module.maxScore = (module.answers != null ? module.answers.size() : 0) * module.points;

        if(mAnswers != null) {
            // Each selected correct answer adds the module's points and each wrong one takes them
            // away. With 2 correct answers worth 5 each (max 10), picking one right and one wrong
            // scores 0, and picking both right plus one wrong scores 5.
            for(String answer : mAnswers) {
                if(module.answers != null && module.answers.contains(answer)) {
                    module.score += module.points;
                }
                else {
                    module.score -= module.points;
                }
            }
        }

        // The score is clamped to the range from 0 to maxScore, so a run of wrong picks never
        // gives a negative score.
        module.score = Math.min(Math.max(module.score, 0), module.maxScore);

        SessionProvider.reportModuleScoreEvent(module);

        showScore(module.score, module.maxScore);
    }

    /**
     * The validation screen never allows going back to the question.
     */
    public boolean canGoBack() {
        return false;
    }
}
