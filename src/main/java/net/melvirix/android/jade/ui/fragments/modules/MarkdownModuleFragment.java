/*
 * Shows a module's markdown text in a card over an optional background picture, with a continue
 * button that moves on to the next module. onViewCreated wires the button first and stops there if
 * the inherited module is absent. Otherwise it starts music, loads the background and themes the
 * views. It then places the card, aligns the text and lets the module's own text and card colors
 * override the theme defaults when they parse.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class MarkdownModuleFragment extends ModuleFragment<MarkdownModule> {

	private static final String TAG = MarkdownModuleFragment.class.getSimpleName();

	private ImageView mBackground;
	private CardView mCard;
	private TextView mTextView;
	private FloatingActionButton mFabContinue;

	/**
	 * Stores the ids under the "scenario" and "module" keys in the argument bundle, so the
	 * fragment can be rebuilt by the framework with the same arguments.
	 */
	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		MarkdownModuleFragment fragment = new MarkdownModuleFragment();

		Bundle args = new Bundle();
		args.putString("scenario", scenarioId);
		args.putString("module", moduleId);
		fragment.setArguments(args);

		return fragment;
	}

	public MarkdownModuleFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_markdown_module, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mBackground = view.findViewById(R.id.background);
		mCard = view.findViewById(R.id.text_container);
		mTextView = view.findViewById(R.id.text);

		mFabContinue = view.findViewById(R.id.fab_continue);
		// The listener is set before the module null check, so the button still works when no
		// module was found.
		mFabContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadNextModule();
			}
		});

		if (module == null) {
			return;
		}

		playMusic();

		// Clears any earlier bitmap, so a module with no background shows none rather than a stale
		// picture.
		mBackground.setImageBitmap(null);
		if (!Strings.isNullOrEmpty(module.background)) {
			Resource r = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), r, mBackground);
		}

		// Runs before the text and card colors are set below, so those later calls are the last to
		// set them and win over whatever the theme applied.
		applyTheme();

		// A gravity with no horizontal or no vertical bits gets START or TOP filled in. For
		// example, CENTER_HORIZONTAL becomes CENTER_HORIZONTAL|TOP, and 0 becomes START|TOP.
		int alignment = module.getAlignment();
		if ((alignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
			alignment |= Gravity.START;
		}
		if ((alignment & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
			alignment |= Gravity.TOP;
		}
		// Same defaulting as for alignment, but this value places the card inside the
		// CoordinatorLayout instead of aligning the text within it.
		int position = module.getPosition();
		if ((position & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
			position |= Gravity.START;
		}
		if ((position & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
			position |= Gravity.TOP;
		}
		// Copies the root view's layout direction onto the text view, so START in the text gravity
		// resolves to the same side as in the fragment.
		int direction = ViewCompat.getLayoutDirection(getView());
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mCard.getLayoutParams();
		params.gravity = position;
		mCard.setLayoutParams(params);
		ViewCompat.setLayoutDirection(mTextView, direction);

		MarkdownUtils.applyMarkdown(mTextView, module.code);
		// Without a movement method, links produced by the markdown would render but not respond
		// to taps.
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		int textColor = Theme.getInstance().colorDialogText;
		if (!Strings.isNullOrEmpty(module.textColor)) {
			// Color.parseColor throws on strings it cannot read; catching keeps the theme's dialog
			// text color as the fallback.
			try {
				textColor = Color.parseColor(module.textColor);
			} catch (Exception e) {
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}
		mTextView.setTextColor(textColor);
		mTextView.setGravity(alignment);

		int backgroundColor = Theme.getInstance().colorCardviewBackground;
		if (!Strings.isNullOrEmpty(module.backgroundColor)) {
			try {
				backgroundColor = Color.parseColor(module.backgroundColor);
			} catch (Exception e) {
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}
		mCard.setCardBackgroundColor(backgroundColor);
	}

	/**
	 * Looks the card up through getView(), so this must run only after the view exists, as it does
	 * from onViewCreated.
	 */
	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
		Theme.getInstance().applyForCardviewText(mTextView);
		Theme.getInstance().apply(mFabContinue);
	}
}
