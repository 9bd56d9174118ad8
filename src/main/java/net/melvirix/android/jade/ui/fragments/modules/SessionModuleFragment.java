/*
 * Collects session details: a number of people, plus a name and email when the module asks for
 * them. The fields are prefilled from the shared session. The continue button, or Done on the
 * email keyboard, hides the keyboard and shows a confirmation overlay. Confirming writes the
 * values to the session, saves and reports it, and loads the next module. Cancelling, tapping the
 * overlay, or pressing back hides the overlay again. A ClickMeAnimator highlights the continue
 * button until it is used or the view is destroyed.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.SessionModule;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;
import net.melvirix.android.jade.util.MarkdownUtils;

public class SessionModuleFragment extends ModuleFragment<SessionModule> implements View.OnClickListener, TextView.OnEditorActionListener {

	private static final String TAG = SessionModuleFragment.class.getSimpleName();

	private CardView nameCard;
	private EditText etInputName;
	private CardView emailCard;
	private EditText etInputEmail;
	private FloatingActionButton mFabContinue;
	private NumberPicker peoplePicker;
	/**
	 * Created for the continue button and released either on first use or in onDestroyView.
	 */
	private ClickMeAnimator mFabContinueAnimator;
	/**
	 * Confirmation overlay. While it is visible, the module is waiting for confirm or cancel.
	 */
	private View mModuleConfirmation;

	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		ModuleFragment<SessionModule> fragment = new SessionModuleFragment();
		Bundle extras = new Bundle();
		extras.putString("scenario", scenarioId);
		extras.putString("module", moduleId);
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_session_module, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
		peoplePicker = (NumberPicker) view.findViewById(R.id.people_picker);
		nameCard = (CardView) view.findViewById(R.id.input_name_card);
		etInputName = (EditText) view.findViewById(R.id.et_input_name);
		emailCard = (CardView) view.findViewById(R.id.input_email_card);
		etInputEmail = (EditText) view.findViewById(R.id.et_input_email);
		mModuleConfirmation = view.findViewById(R.id.module_confirmation);
		
		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
		
		// Only the email field listens for editor actions, so Done on that keyboard acts like
		// pressing continue.
		etInputEmail.setOnEditorActionListener(this);
		
		mFabContinue.setOnClickListener(this);
		// Tapping the overlay area itself dismisses it, the same as the cancel button.
		mModuleConfirmation.setOnClickListener(this);
		view.findViewById(R.id.fab_confirm).setOnClickListener(this);
		view.findViewById(R.id.fab_cancel).setOnClickListener(this);

		// Listeners are attached above, but without a module nothing else is configured.
		if (module == null) {
			return;
		}

		playMusic();
		
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.start();
		}

		ImageView imageBackground = (ImageView) view.findViewById(R.id.background);
		imageBackground.setImageBitmap(null);

		if (!Strings.isNullOrEmpty(module.background)) {
			Resource resource = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), resource, imageBackground);
		}

		// The instruction card is hidden when the module has no instruction text.
		CardView instructionCard = (CardView) getView().findViewById(R.id.instruction_card);
		TextView instructionText = (TextView) getView().findViewById(R.id.instruction);
		if (!Strings.isNullOrEmpty(module.instruction)) {
			MarkdownUtils.applyMarkdown(instructionText, module.instruction);
			instructionCard.setVisibility(View.VISIBLE);
		} else {
			instructionCard.setVisibility(View.GONE);
		}

		if (module.askForName) {
			nameCard.setVisibility(View.VISIBLE);
		}

		if (module.askForEmail) {
			emailCard.setVisibility(View.VISIBLE);
		}

		// When both fields are shown, the name keyboard gets a Next action so input moves on to
		// the email field, whose Done then triggers onEditorAction.
		if (module.askForName && module.askForEmail) {
			etInputName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}

		// Prefills the people count, name and email from the current session when one exists.
		Session session = SessionProvider.getInstance();

		if (session != null) {
			peoplePicker.setValue(session.people);
			etInputName.setText(session.name);
			etInputEmail.setText(session.email);
		}
		
		applyTheme();
	}

	@Override
	protected void applyTheme() {
		// Reads views through getView(), so this must run only after the view is created.
		super.applyTheme();
		
		Theme theme = Theme.getInstance();
		theme.apply((CardView) getView().findViewById(R.id.instruction_card));
		theme.applyForCardviewText((TextView) getView().findViewById(R.id.instruction));
		theme.apply((CardView) getView().findViewById(R.id.people_card));
		theme.applyForCardviewText((TextView) getView().findViewById(R.id.people_label));
		theme.apply(peoplePicker);
		theme.apply(mFabContinue);
		theme.apply(nameCard);
		theme.applyForCardviewText(etInputName);
		theme.apply(emailCard);
		theme.applyForCardviewText(etInputEmail);
		theme.apply((CardView) getView().findViewById(R.id.confirmation_card));
		theme.applyForCardviewText((TextView) getView().findViewById(R.id.confirmation_message));
		theme.applyColor((FloatingActionButton) getView().findViewById(R.id.fab_cancel), theme.colorError);
		theme.applyColor((FloatingActionButton) getView().findViewById(R.id.fab_confirm), theme.colorConfirm);
	}

	@Override
	public void onDestroyView() {
		// Releases the animator before the base class tears the view down.
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.release();
		}
		
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fab_continue) {
			if (mFabContinueAnimator != null) {
				// Once continue is pressed, the attention animation is released and not restarted.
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

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Done is handled. Returning true consumes it; any other action returns false and is
		// left to default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}
			checkAnswers();
			return true;
		}

		return false;
	}

	private void checkAnswers() {
		// Hide keyboard if needed
		try {
			// Any exception here, such as no attached activity, is logged and ignored so the
			// confirmation still appears.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etInputName.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etInputEmail.getWindowToken(), 0);
		} catch (Exception e) {
			Log.e(TAG, "Error hiding keyboard", e);
		}

		// Display confirmation sheet
		showConfirmation();
	}

	private void validate() {
		// Cancel any queued handler operation
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		int people = peoplePicker.getValue();

		String name = etInputName.getText().toString();
		String email = etInputEmail.getText().toString();

		// With no session, nothing is stored or reported, but the module still advances.
		if (SessionProvider.getInstance() != null) {
			// Stores at least one person, so a picker value of 0 is saved as 1.
			SessionProvider.getInstance().people = Math.max(1, people);

			// A blank name or email leaves the stored value unchanged, so blanks never erase
			// earlier answers. Fields the module did not ask for are ignored.
			if (module.askForName && !Strings.isNullOrEmpty(name)) {
				SessionProvider.getInstance().name = name;
			}

			if (module.askForEmail && !Strings.isNullOrEmpty(email)) {
				SessionProvider.getInstance().email = email;
			}

			// Saves the session first, then reports it.
			SessionProvider.saveSession();
			SessionProvider.reportSession();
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
		// Back hides a visible overlay. The base result is still returned, so the key also goes
		// through the base handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
			dismissConfirmation();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Same handling for a long press of back.
		if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
			dismissConfirmation();
		}

		return super.onKeyLongPress(keyCode, event);
	}

}
