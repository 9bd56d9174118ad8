/*
 * Asks how many players will take part, then replaces itself with the fragment for the module's
 * game type, passing that count along. The picker labels each value with a plural string and
 * starts at the session's head count when a session exists. The continue button pulses through a
 * ClickMeAnimator, which is released when the button is tapped or the view is destroyed. Tapping
 * it clears pending handler work, picks the fragment by the module's type string and commits a
 * replace onto the back stack.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.numberpicker.NumberPicker;

public class MultiplayerModulePlayerFragment extends ModuleFragment<Module> implements View.OnClickListener {

	private static final String TAG = MultiplayerModulePlayerFragment.class.getSimpleName();

	private ImageView mBackground;
	private NumberPicker mPlayersPicker;
	private FloatingActionButton mFabContinue;
	private ClickMeAnimator mFabContinueAnimator;

	/**
	 * Puts the ids under the same "scenario" and "module" keys the other module fragments use.
	 */
	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		MultiplayerModulePlayerFragment fragment = new MultiplayerModulePlayerFragment();

		Bundle args = new Bundle();
		args.putString("scenario", scenarioId);
		args.putString("module", moduleId);
		fragment.setArguments(args);

		return fragment;
	}

	public MultiplayerModulePlayerFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_multiplayer_module_player, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mBackground = view.findViewById(R.id.background);
		mPlayersPicker = view.findViewById(R.id.players_picker);
		mFabContinue = view.findViewById(R.id.fab_continue);
		// The animator is created even when the module is missing, so onDestroyView always has
		// something to release.
		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

		// This fragment is the listener, and onClick dispatches on the view id.
		mFabContinue.setOnClickListener(this);

		if (module == null) {
			return;
		}

		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.start();
		}

		mBackground.setImageBitmap(null);
		if (!Strings.isNullOrEmpty(module.background)) {
			Resource r = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), r, mBackground);
		}

		// getQuantityString picks the plural form for the value and substitutes the value into it,
		// so a value of 3 shows the form for three with the number 3. The Resources instance is
		// captured once when the formatter is built.
		mPlayersPicker.setFormatter(new NumberPicker.Formatter() {
			Resources res = getResources();

			@Override
			public String format(int value) {
				return res.getQuantityString(R.plurals.multiplayer_module_players_template, value, value);
			}
		});

		// Without a session, the picker keeps whatever default value it was created with.
		if (SessionProvider.getInstance() != null) {
			mPlayersPicker.setValue(SessionProvider.getInstance().people);
		}

		applyTheme();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
		Theme.getInstance().applyForCardviewText((TextView) getView().findViewById(R.id.message));
		Theme.getInstance().apply(mPlayersPicker);
		Theme.getInstance().apply(mFabContinue);
	}

	@Override
	public void onDestroyView() {
		// Releases the pulse before the view goes away, so the animation does not keep running on
		// a detached button.
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.release();
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fab_continue) {
			// Stops the pulse right away, so the button does not keep animating while the next
			// fragment is loading.
			if (mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}
			launchModule();
		}
	}

	/**
	 * Cancels every pending callback and message on the inherited handler before leaving, so
	 * nothing posted for this screen runs afterwards.
	 */
	private void launchModule() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);

		// Reads the count that was picked, which each game fragment receives as its player count.
		int players = mPlayersPicker.getValue();
		ModuleFragment fragment = null;
		// The module's type string selects the game: "level", "shake_contest", "silence",
		// "slasher" or "sonometer".
		if ("level".equals(module.type)) {
			fragment = QRCodeHuntLevelModuleFragment.newInstance(scenarioId, moduleId, players);
		} else if ("shake_contest".equals(module.type)) {
			fragment = ShakeContestModuleFragment.newInstance(scenarioId, moduleId, players);
		} else if ("silence".equals(module.type)) {
			fragment = SilenceModuleFragment.newInstance(scenarioId, moduleId, players);
		} else if ("slasher".equals(module.type)) {
			fragment = SlasherModuleFragment.newInstance(scenarioId, moduleId, players);
		} else if ("sonometer".equals(module.type)) {
			fragment = SonometerModuleFragment.newInstance(scenarioId, moduleId, players);
		}
		// addToBackStack lets back return to this picker. commitAllowingStateLoss lets the commit
		// go through even after the activity has saved its state. Any exception is only logged.
		try {
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.container, fragment)
					.addToBackStack(null)
					.commitAllowingStateLoss();
		} catch (Exception e) {
			Log.e(TAG, "Error loading module fragment", e);
		}
	}
}
