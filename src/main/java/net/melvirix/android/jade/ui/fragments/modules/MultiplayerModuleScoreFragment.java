/*
 * Shows the result of a multiplayer round. The average of the per-player scores is rated against
 * the module's objective, and after a short delay a ranked list of players follows, then the
 * module score. The scores come in through the arguments, and on recreation they are read from
 * saved state instead. The continue button pulses until it is tapped; a tap releases the animator,
 * clears pending handler work and loads the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;

public class MultiplayerModuleScoreFragment extends ModuleFragment<MultiplayerModule> implements View.OnClickListener {

	/**
	 * Delay in milliseconds before the ranked list is built, passed to postDelayed.
	 */
	private static final int SCORE_DELAY = 250;

	private static final String TAG = MultiplayerModuleScoreFragment.class.getSimpleName();

	private static final String STATE_SCORES = "scores";

	private ImageView mBackground;
	private LinearLayout mScoreContainer;
	private TextView tvScore;
	private TextView tvMessage;
	private FloatingActionButton mFabContinue;
	private ClickMeAnimator mFabContinueAnimator;
	/**
	 * Scores indexed by player, so index 0 is player 1. loadScores divides by the array's length
	 * and reads every entry.
	 */
	private int[] mScores;

	public static ModuleFragment newInstance(String scenarioId, String moduleId, int[] scores) {
		MultiplayerModuleScoreFragment fragment = new MultiplayerModuleScoreFragment();

		Bundle args = new Bundle();
		args.putString("scenario", scenarioId);
		args.putString("module", moduleId);
		args.putIntArray(STATE_SCORES, scores);
		fragment.setArguments(args);

		return fragment;
	}

	public MultiplayerModuleScoreFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is checked first, so a recreated fragment uses the saved array. The
		// arguments are read only on first creation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_SCORES)) {
				mScores = savedInstanceState.getIntArray(STATE_SCORES);
			}
		} else if (getArguments() != null) {
			if (getArguments().containsKey(STATE_SCORES)) {
				mScores = getArguments().getIntArray(STATE_SCORES);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the array lets onCreate restore the same scores when the fragment is recreated.
		outState.putIntArray(STATE_SCORES, mScores);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_multiplayer_module_score, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mBackground = view.findViewById(R.id.background);
		tvScore = view.findViewById(R.id.score);
		tvMessage = view.findViewById(R.id.message);
		mScoreContainer = (LinearLayout) getView().findViewById(R.id.scores);
		mFabContinue = view.findViewById(R.id.fab_continue);
		mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
		mFabContinue.setOnClickListener(this);

		if (module == null) {
			return;
		}

		mBackground.setImageBitmap(null);
		if (!Strings.isNullOrEmpty(module.background)) {
			Resource r = DataProvider.getResource(module.background);
			ResourceLoader.loadPictureResource(getActivity(), r, mBackground);
		}

		mFabContinueAnimator.start();

		// Themes the cards first, so loadScores only has to fill in text.
		applyTheme();
		loadScores();
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.score_card));
		Theme.getInstance().applyForCardviewText(tvScore);
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
		Theme.getInstance().applyForCardviewText(tvMessage);
		Theme.getInstance().apply(mFabContinue);
	}

	@Override
	public void onDetach() {
		if (mFabContinueAnimator != null) {
			mFabContinueAnimator.release();
		}
		super.onDetach();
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
		if (v.getId() == R.id.fab_continue) {
			if (mFabContinueAnimator != null) {
				mFabContinueAnimator.release();
			}

			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
			}

			loadNextModule();
		}
	}

	/**
	 * For scores {40, 60, 90} the sum is 190 and the average is 63.33, shown as 63 because the
	 * cast truncates. With an objective of 80 the ratio is 0.79, which selects the good message.
	 * An empty array gives 0/0 = NaN; every comparison then fails, so the message is the bad one.
	 */
	private void loadScores() {
		float average = 0f;
		for (int i = 0; i < mScores.length; ++i) {
			average += mScores[i];
		}
		average = average / mScores.length;
		tvScore.setText(getString(R.string.multiplayer_module_average_score_template, (int) average));

		float goalPercentage = average / module.objective;
		// Thresholds are checked from the top: at least 1 is perfect, at least 0.75 good, at least
		// 0.33 average, and anything lower bad.
		int message = goalPercentage >= 1 ? R.string.multiplayer_module_result_perfect :
				goalPercentage >= 0.75f ? R.string.multiplayer_module_result_good :
						goalPercentage >= 0.33f ? R.string.multiplayer_module_result_average :
								R.string.multiplayer_module_result_bad;

		tvMessage.setText(message);
		// The ranked list is built only when a handler exists to post it.
		if (handler != null) {
			handler.postDelayed(mLoadScores, SCORE_DELAY);
		}
	}

	/**
	 * Builds one row per player, labelled with its 1-based number and sorted by score, highest
	 * first. It then calls showScore with the module's score and maxScore.
	 */
	private Runnable mLoadScores = new Runnable() {
		@Override
		public void run() {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ArrayList<PlayerScore> scores = new ArrayList<>();
			for (int i = 0; i < mScores.length; ++i) {
				String name = getString(R.string.multiplayer_module_score_name_template, (i + 1));
				int score = mScores[i];
				scores.add(new PlayerScore(name, score));
			}
			// The comparator subtracts o1 from o2 to sort in descending order. Collections.sort is
			// stable, so tied players keep their numbering order.
			Collections.sort(scores, new Comparator<PlayerScore>() {
				@Override
				public int compare(PlayerScore o1, PlayerScore o2) {
					return o2.getScore() - o1.getScore();
				}
			});

			// Clearing the container first keeps a second run from adding duplicate rows.
			mScoreContainer.removeAllViews();
			for (PlayerScore s: scores) {
				View v = inflater.inflate(R.layout.multiplayer_score_item, mScoreContainer, false);
				v.setBackgroundColor(Theme.getInstance().colorPrimary);
				TextView t1 = v.findViewById(android.R.id.text1);
				TextView t2 = v.findViewById(android.R.id.text2);
				t1.setText(s.getPlayer());
				t2.setText(getString(R.string.multiplayer_module_score_template, s.getScore()));
				mScoreContainer.addView(v);
			}

			showScore(module.score, module.maxScore);
		}
	};


	@Override
	public boolean canGoBack() {
		return false;
	}

	/**
	 * Pairs a display name with a score, so players can be sorted while keeping their labels.
	 */
	public static class PlayerScore {
		private String mPlayer;
		private int mScore = 0;

		public PlayerScore(String player, int score) {
			mPlayer = player;
			mScore = score;
		}

		public String getPlayer() {
			return mPlayer;
		}

		public int getScore() {
			return mScore;
		}
	}
}
