/*
 * Lets the user type a code for one map point and checks it against the point's code check, giving
 * feedback through a message card, vibration and a sound. The point id comes from saved state or
 * fragment arguments in onCreate, and onViewCreated then loads the point, its CodeCheck and a
 * primary-strength Collator. Confirming the code by the button or the keyboard's Done action runs
 * checkAnswer, which on a match calls validate. validate marks the point checked, may launch a
 * scenario activity and clears the back stack. One Handler schedules the hiding of the message
 * card, and onDestroyView clears it along with the animator and sound player.
 */
package net.melvirix.android.jade.ui.fragments.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.text.Collator;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.media.SoundPlayer;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.check.CodeCheck;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.PointCheckActivity;
import net.melvirix.android.jade.ui.activities.ScenarioActivity;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class CodeCheckFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
	private static final String TAG = CodeCheckFragment.class.getSimpleName();

	/**
	 * Bundle key for the point id, used both for fragment arguments and saved instance state.
	 */
	public static final String STATE_POINT = "point";

	private String mPointId;

	private MapPoint mPoint;
	private CodeCheck mCheck;

	/**
	 * Stays null when the point has no CodeCheck, because onViewCreated returns before creating
	 * it.
	 */
	private Collator mCollator = null;
	private FloatingActionButton mFabContinue;
	private ClickMeAnimator mFabContinueAnimator;
	private CardView mMessageCard;
	private TextView tvMessage;
	private EditText etInput;
	private Handler mHandler;
	/**
	 * Guards validate so the point is checked and the back stack popped at most once.
	 */
	private boolean mValidated;
	private SoundPlayer mSoundPlayer;

	/**
	 * The point id travels in the arguments Bundle, so it survives the system re-creating the
	 * fragment.
	 */
	public static CodeCheckFragment newInstance(String pointId) {
		CodeCheckFragment fragment = new CodeCheckFragment();

		Bundle args = new Bundle();
		args.putString(STATE_POINT, pointId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is read first, and arguments are consulted only if that left mPointId null.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(STATE_POINT))
				mPointId = savedInstanceState.getString(STATE_POINT);
		}
		if(mPointId == null && getArguments() != null) {
			if(getArguments().containsKey(STATE_POINT))
				mPointId = getArguments().getString(STATE_POINT);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_code_check, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Created here so the message-reset callbacks run on the main thread that owns these
		// views.
		mHandler = new Handler();
		mMessageCard = view.findViewById(R.id.message_card);
		tvMessage = view.findViewById(R.id.message);
		etInput = view.findViewById(R.id.et_input);
		mFabContinue = view.findViewById(R.id.fab_continue);
		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
		if(mFabContinueAnimator != null) mFabContinueAnimator.start();
		etInput.setOnEditorActionListener(this);
		mFabContinue.setOnClickListener(this);

		// The visible-password variation with no suggestions keeps the keyboard from
		// autocorrecting or completing the typed code.
		etInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Activate sound
		mSoundPlayer = new SoundPlayer(getActivity().getApplicationContext(), 3);
		mSoundPlayer.loadSound(R.raw.shutter);

		mPoint = (MapPoint) DataProvider.getPoint(mPointId);
		// If the point is missing or its check is not a code check, mCheck and mCollator stay null
		// and the theme is not applied.
		if(mPoint == null || mPoint.check == null || !(mPoint.check instanceof CodeCheck)) {
			return;
		}
		mCheck = (CodeCheck) mPoint.check;

		// PRIMARY strength treats strings that differ only by case or accents as equal, so "JADE"
		// and "jade" match.
		mCollator = Collator.getInstance();
		mCollator.setStrength(Collator.PRIMARY);

		applyTheme();
	}

	@Override
	public void onResume() {
		super.onResume();
		Config.getInstance().fetch();
	}

	private void applyTheme() {
		Theme.loadPictureResource(getContext(), Theme.getInstance().resPointCheckBackground, (ImageView) getView().findViewById(R.id.background));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.instruction_card));
		Theme.getInstance().applyForCardviewText((TextView) getView().findViewById(R.id.instruction));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.input_card));
		Theme.getInstance().applyForCardviewText(etInput);
		Theme.getInstance().apply(mMessageCard);
		Theme.getInstance().applyForCardviewText(tvMessage);
		Theme.getInstance().apply(mFabContinue);
	}

	@Override
	public void onDestroyView() {
		// Removing every pending message stops mResetMessage from touching views after they are
		// destroyed.
		if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);

		if(mFabContinueAnimator != null)
			mFabContinueAnimator.release();

		if(mSoundPlayer != null) {
			mSoundPlayer.release();
			mSoundPlayer = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Stopping the attention animation first means it no longer runs once the user has
		// answered.
		if(v.getId() == R.id.fab_continue) {
			if(mFabContinueAnimator != null) mFabContinueAnimator.release();
			checkAnswer();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true for Done consumes the action, while other actions fall through to the
		// default handling.
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			if(mFabContinueAnimator != null) mFabContinueAnimator.release();

			checkAnswer();
			return true;
		}
		return false;
	}


	private void validate() {
		mHandler.removeCallbacksAndMessages(null);

		if(mValidated) return;
		mValidated = true;

		// When DataProvider.checkPoint reports failure, the fragment stays on screen, and
		// mValidated stays true, so validate does nothing on any later call.
		if(!DataProvider.checkPoint(mPoint))
			return;

		if(mCheck == null) {
			// Popping with a null name and INCLUSIVE removes every back-stack entry.
			getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return;
		}

		// The scenario activity is started from the host activity with REQ_SCENARIO, so the result
		// goes to that activity rather than to this fragment.
		if(!Strings.isNullOrEmpty(mCheck.getScenario())) {
			launchScenario(mCheck.getScenario());
			getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void launchScenario(String scenarioId) {
		if(Strings.isNullOrEmpty(scenarioId))
			return;

		Intent intent = ScenarioActivity.getLaunchIntent(getActivity(), scenarioId);

		getActivity().startActivityForResult(intent, PointCheckActivity.REQ_SCENARIO);
	}

	/**
	 * Hides the feedback card, and is posted MESSAGE_RESET_DELAY milliseconds after a message is
	 * shown.
	 */
	private Runnable mResetMessage = new Runnable() {
		@Override
		public void run() {
			mMessageCard.setVisibility(View.GONE);
		}
	};
	private static final int MESSAGE_RESET_DELAY = 3000;

	/**
	 * Set once a code is accepted, after which checkAnswer ignores further submissions.
	 */
	private Boolean mCodeValidated = false;

	private void checkAnswer() {
		if(mCodeValidated) return;

		String input = etInput.getText().toString();

		try {
			// Failing to hide the keyboard is only logged, so the answer is still checked.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
		} catch(Exception e) {
			Log.e(TAG, "Error hiding keyboard", e);
		}

		// Cancels any pending hide from an earlier message so the new one gets its full three
		// seconds.
		mHandler.removeCallbacks(mResetMessage);

		if(Strings.isNullOrEmpty(input)) {
			tvMessage.setText(R.string.check_answer_required_warning);
			mMessageCard.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);
			VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
		} else {
			Collator.getInstance().setStrength(Collator.PRIMARY);

			String expected = null;
			// Both the expected and entered codes are trimmed, so " 1234 " matches "1234".
			if(mCheck != null && mCheck.getCode() != null)
				expected = mCheck.getCode().trim();

			// A point without a configured code accepts any answer
			boolean correct = Strings.isNullOrEmpty(expected) || mCollator.compare(expected, input.trim()) == 0;
			// When test mode is enabled in preferences, "demo" is also accepted, compared with the
			// same collator.
			if (correct || (PrefUtils.isTestModeEnabled(getContext()) && mCollator.compare("demo", input.trim()) == 0)) {
				// Set before feedback and validate run, so a second tap cannot trigger validation
				// again.
				mCodeValidated = true;

				if(mSoundPlayer != null)
					mSoundPlayer.play(R.raw.shutter, 1.f);
				VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);

				mHandler.removeCallbacks(mResetMessage);
				mHandler.post(mResetMessage);
				tvMessage.setText(R.string.check_congratulations_message);
				mMessageCard.setVisibility(View.VISIBLE);
				mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

				// validate starts by removing all Handler callbacks, including the delayed hide
				// just posted.
				validate();
			} else {
				if(mCodeValidated) return;

				// A wrong code only shows a warning and vibrates, and the input is left as typed
				// so the user can correct it.
				tvMessage.setText(R.string.check_wrong_code_warning);

				mMessageCard.setVisibility(View.VISIBLE);
				mHandler.removeCallbacks(mResetMessage);
				mHandler.postDelayed(mResetMessage, MESSAGE_RESET_DELAY);

				VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);
			}
		}
	}
}
