/*
 * Shows a score result in the action bar and then steps through the module's list of conversation
 * dialogs, one at a time, over a background image. When the view is created, the score title and a
 * result clip are chosen from module.scoreType. Each resume loads the background, the music and
 * the dialog at mIndex. Taps move mIndex forward and the back key moves it back, and each step
 * reloads the background and rebuilds the dialog view inside dialog_container. The pending loads,
 * animators and MediaPlayer held in fields are released on pause, and the view-related ones again
 * on view destruction and detach.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ConversationBounceAnimator;
import net.melvirix.android.jade.anim.FadeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Dialog;
import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Registers itself as the click listener for the root view and for each dialog's text, so every
 * tap goes to onClick.
 */
public class ScoreConversationModuleFragment extends ModuleFragment<ScoreConversationModule> implements View.OnClickListener {
	private static final String TAG = "ScoreConversationModuleFragment";

	public ScoreConversationModuleFragment() {

	}

	/**
	 * Puts both ids into the arguments bundle under the keys "scenario" and "module". Because they
	 * are fragment arguments, the framework keeps them when it recreates the fragment.
	 */
	public static ModuleFragment newInstance(String scenarioId, String moduleId) {
		ScoreConversationModuleFragment fragment = new ScoreConversationModuleFragment();

		Bundle arguments = new Bundle();
		arguments.putString("scenario", scenarioId);
		arguments.putString("module", moduleId);

		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_score_conversation_module, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A tap anywhere on the screen advances the conversation.
		view.setOnClickListener(this);

		// Every newly created view starts again at the first dialog, even if the previous view had
		// moved further.
		mIndex = 0;

		loadScore();
		applyTheme();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The background is resolved before the dialog because both read the dialog at mIndex.
		// loadDialog removes any dialog that is already shown before it adds a new one.
		loadBackground();
		playMusic();
		loadDialog();
	}

	@Override
	public void onPause() {
		// Each release method checks for null before acting, so running them again from
		// onDestroyView or onDetach is harmless.
		releaseBackground();
		releaseDialog();
		releaseAudioPlayer();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		releaseBackground();
		releaseDialog();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// When getView() returns null here, the ImageView and container lookups are skipped. Only
		// the pending requests are cancelled and the fields are reset.
		releaseBackground();
		releaseDialog();
		super.onDetach();
	}

	//Background drawing
	private String mBackground;

	/**
	 * Pending image load for the background. mBackground keeps the URL last requested, so an
	 * unchanged URL is not loaded twice.
	 */
	private Future mBackgroundRequest;
	/**
	 * A background set on the current dialog takes priority over the module's. If mIndex is out of
	 * range, get throws, the exception is logged and dialog stays null, so the module background
	 * is used.
	 */
	private void loadBackground() {
		Dialog dialog = null;
		try {
			dialog = module.dialogs.get(mIndex);
		} catch (Exception e) {
			Log.e(TAG, "Error loading dialog", e);
		}

		Resource resource = DataProvider.getResource(module.background);

		if(dialog != null && !Strings.isNullOrEmpty(dialog.background)) {
			resource = DataProvider.getResource(dialog.background);
		}

		String url        = ResourceLoader.getBestAvailableResource(getContext(), resource);

		// Reloads only when no URL is recorded or the URL has changed. For example, two dialogs in
		// a row without their own background share the module's URL, so the second tap keeps the
		// image that is already loaded. Any load still running is cancelled before a new one
		// starts.
		if (Strings.isNullOrEmpty(mBackground) || !mBackground.equals(url)) {
			if (mBackgroundRequest != null)
				mBackgroundRequest.cancel(true);

			mBackground = url;

			ImageView iv = getView() != null ?
					(ImageView) getView().findViewById(R.id.background) : null;

			if (iv != null && resource != null) {
				try {
					mBackgroundRequest = ResourceLoader.loadPictureResource(getContext(), resource, iv);
				} catch (Exception e) {
				 	Log.e(TAG, "Error loading background", e);
				}
			}
		}
	}

	/**
	 * Clearing mBackground makes the next loadBackground reload the image even when the URL is the
	 * same.
	 */
	private void releaseBackground() {
		if(mBackgroundRequest != null)
			mBackgroundRequest.cancel(true);

		ImageView iv = getView() != null ? (ImageView) getView().findViewById(R.id.background) : null;

		if (iv != null) {
			iv.setImageBitmap(null);
		}

		mBackground = null;

	}

	/**
	 * Position of the current dialog within module.dialogs. onViewCreated sets it to 0, onClick
	 * raises it, and the back key handlers lower it.
	 */
	private int mIndex;

	//Score management
	private void loadScore() {
		// "experience" uses the stored score and "track" uses the current track's score; both add
		// totalScore.first when a pair is available. For example, a score of 40 with a total pair
		// of (60, x) gives a title of 100. For "track", nothing is shown if the current track is
		// null. Any other scoreType picks one of three titles from a ratio.
		if ("experience".equals(module.scoreType)) {
			int score = DataProvider.getScore();
			Pair<Integer,Integer> totalScore = callbacks.getTotalScore();
			setActionBarTitle(getString(R.string.score_template, totalScore != null ? score + totalScore.first : score));

			playAudio(R.raw.result_good, false);

		} else if ("track".equals(module.scoreType)) {
			Track currentTrack = DataProvider.getTrack(DataProvider.getCurrentTrack());

			if (currentTrack != null) {
				int score = currentTrack.score;
				Pair<Integer,Integer> totalScore = callbacks.getTotalScore();
				setActionBarTitle(getString(R.string.score_template, totalScore != null ? score + totalScore.first : score));

				playAudio(R.raw.result_good, false);
			}
		} else {
			Pair<Integer, Integer> scorePair = callbacks.getScore();
			// The float cast stops integer division from truncating, which would turn 3/4 into 0.
			// The divisor is clamped to at least 1, so (0, 0) gives 0/1 = 0. With this, 3/4 = 0.75
			// counts as good, 1/3 ≈ 0.333 as average, and 0 as bad.
			double ratio = ((float) scorePair.first / Math.max(scorePair.second, 1));

			if (ratio >= .75) {
				setActionBarTitle(getString(R.string.score_result_good_title));
				playAudio(R.raw.result_good, false);
			} else if (ratio >= .33) {
				setActionBarTitle(getString(R.string.score_result_average_title));
				playAudio(R.raw.result_average, false);
			} else {
				setActionBarTitle(getString(R.string.score_result_bad_title));
				playAudio(R.raw.result_bad, false);
			}
		}
	}

	/**
	 * Sets a null title when the base class updates the action bar; loadScore sets the score title
	 * directly.
	 */
	@Override
	protected void updateActionBar() {
		setActionBarTitle(null);
	}

	//Dialog management
	private FadeAnimator mFadeAnimator;

	/**
	 * The sound and icon loads for the dialog on screen. cancelPendingRequests cancels both when
	 * the dialog is released.
	 */
	private Future mSoundRequest;
	private Future mIconRequest;
	private ConversationBounceAnimator mBounceAnimator;
	/**
	 * Player for the current dialog's voice clip. It is set only by the sound download callbacks
	 * and released by releaseMediaPlayer.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Releasing first keeps at most one dialog view in the container. A size of "large" selects
	 * the large layout; any other value, including null, selects the small one.
	 */
	private void loadDialog() {
		releaseDialog();

		if (module == null || module.dialogs == null || module.dialogs.size() == 0)
			return;

		Dialog dialog = null;
		try {
			dialog = module.dialogs.get(mIndex);
		} catch (Exception e) {
			Log.e(TAG, "Error loading dialog", e);
		}

		if (dialog == null)
			return;

		if ("large".equals(dialog.size)) {
			loadLargeDialog(dialog);
		} else {
			loadSmallDialog(dialog);
		}
	}

	/**
	 * Empty horizontal or vertical parts of the alignment and position are filled with START and
	 * TOP. For example, a position of BOTTOM becomes START|BOTTOM. In an RTL layout the absolute
	 * gravity is RIGHT|BOTTOM, so the right-side branch runs and the icon is set to the bottom.
	 */
	private void loadSmallDialog(Dialog dialog) {
		if (dialog == null)
			return;

		int alignment = dialog.getAlignment();
		if ((alignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			alignment |= Gravity.START;
		if ((alignment & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			alignment |= Gravity.TOP;

		// Use "start/end" by default if no position is specified
		int position = dialog.getPosition();
		if ((position & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			position |= Gravity.START;
		if ((position & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			position |= Gravity.TOP;
		final int layoutDirection = ViewCompat.getLayoutDirection(getView());
		final int absPosition = GravityCompat.getAbsoluteGravity(position, layoutDirection);

		// Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Assumes the view exists, as it does when this runs from onResume, onClick or the key
		// handlers.
		CoordinatorLayout root  = ((CoordinatorLayout) getView().findViewById(R.id.dialog_container));
		View view               = inflater.inflate(R.layout.dialog_small, root, false);
		final ImageView icon    = (ImageView) view.findViewById(R.id.dialog_icon);
		final TextView text     = (TextView) view.findViewById(R.id.dialog_text);
		final CardView bubble   = (CardView) view.findViewById(R.id.dialog_bubble);

		root.addView(view);
		// The view was inflated against root, so its params are already CoordinatorLayout params.
		// Gravity gets the relative position, and the container resolves start and end itself.
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
		params.gravity = position;

		view.setLayoutParams(params);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);

		// For dialogs on the right, the row is forced to RTL so the icon sits at the right end and
		// the slide comes from the right. Any other side is forced to LTR.
		switch (absPosition & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
			case Gravity.END:
				ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_RTL);
				icon.setScaleType(ImageView.ScaleType.FIT_END);

				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
				break;

			default:
				ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_LTR);
				icon.setScaleType(ImageView.ScaleType.FIT_START);
				break;
		}

		// The text gets the fragment's own direction back, so the forced mirroring of the row does
		// not flip how the text reads.
		ViewCompat.setLayoutDirection(text, layoutDirection);

		LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) icon.getLayoutParams();

		// The icon is pinned to the top only for TOP; CENTER_VERTICAL and BOTTOM both pin it to
		// the bottom.
		switch (absPosition & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				iconParams.gravity = Gravity.TOP;
				break;
			default:
				iconParams.gravity = Gravity.BOTTOM;
				break;
		}

		icon.setLayoutParams(iconParams);

		//Load sound
		if (!Strings.isNullOrEmpty(dialog.sound)) {
			releaseMediaPlayer();

			String file       = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
			mSoundRequest = ResourceLoader.downloadFile(getActivity(), file);

			mSoundRequest.setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File result) {
					if (result != null) {
						// MediaPlayer.create returns null if the file cannot be prepared;
						// startPlayer checks for that.
						mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
						startPlayer();
					}
				}
			});
		}

		// Stops the bounce on the previous icon before a new animator replaces it.
		releaseAnimator();

		//Load icon
		if (!Strings.isNullOrEmpty(dialog.icon)) {
			String file = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));

			mIconRequest    = ResourceLoader.loadPictureFile(getActivity(), file, icon);
			icon.setVisibility(View.VISIBLE);
			mBounceAnimator = new ConversationBounceAnimator(icon);

			//Start animator
			mBounceAnimator.start();
		} else {
			icon.setVisibility(View.GONE);
		}

		// The bubble stays hidden unless the dialog has text; the fade-in still runs on it either
		// way.
		bubble.setVisibility(View.GONE);

		//Formatting and color parsing
		Theme theme = Theme.getInstance();
		theme.apply(text);
		MarkdownUtils.applyMarkdown(text, dialog.text);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		// If there is no textColor, or Color.parseColor rejects it (for example "#12"), the
		// theme's dialog text color is used.
		int textColor = theme.colorDialogText;
		if (!Strings.isNullOrEmpty(dialog.textColor)) {
			try {
				textColor = Color.parseColor(dialog.textColor);
			} catch (Exception e) {
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}

		text.setTextColor(textColor);

		text.setGravity(alignment);
		// LinkMovementMethod makes the text handle touches itself, so this listener lets taps on
		// the text advance the conversation too.
		text.setOnClickListener(this);

		//Load theme
		bubble.setCardBackgroundColor(theme.colorDialogBackground);

		String backgroundResource = theme.resDialogBackground;
		if (!Strings.isNullOrEmpty(backgroundResource)) {
			Theme.loadStrechedBackgroundResource(getContext(), backgroundResource, bubble);
		}

		//Animate
		if (dialog.animate) {
			view.startAnimation(animation);
		}

		if (!Strings.isNullOrEmpty(dialog.text))
			bubble.setVisibility(View.VISIBLE);

		// Stops the fade on the previous bubble before it is replaced.
		if (mFadeAnimator != null) mFadeAnimator.stop();

		mFadeAnimator = new FadeAnimator(bubble);
		mFadeAnimator.fadeIn();
	}

	/**
	 * Follows the same steps as loadSmallDialog, except that the row's layout direction is never
	 * forced. Instead, the icon's FrameLayout gravity decides its corner.
	 */
	private void loadLargeDialog(Dialog dialog) {
		if (dialog == null)
			return;

		int alignment = dialog.getAlignment();
		if ((alignment & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			alignment |= Gravity.START;
		if ((alignment & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			alignment |= Gravity.TOP;

		// Use "start/end" by default if no position is specified
		int position = dialog.getPosition();
		if ((position & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
			position |= Gravity.START;
		if ((position & Gravity.VERTICAL_GRAVITY_MASK) == 0)
			position |= Gravity.TOP;
		final int layoutDirection = ViewCompat.getLayoutDirection(getView());
		final int absPosition = GravityCompat.getAbsoluteGravity(position, layoutDirection);

		// Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		CoordinatorLayout root  = ((CoordinatorLayout) getView().findViewById(R.id.dialog_container));
		View view               = inflater.inflate(R.layout.dialog_large, root, false);
		final ImageView icon    = (ImageView) view.findViewById(R.id.dialog_icon);
		final TextView text     = (TextView) view.findViewById(R.id.dialog_text);
		final CardView bubble   = (CardView) view.findViewById(R.id.dialog_bubble);

		root.addView(view);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
		params.gravity = position;

		view.setLayoutParams(params);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);

		FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) icon.getLayoutParams();

		// The icon is pinned to the bottom-right or bottom-left by absolute side, so "end" gives
		// the right corner in LTR and the left corner in RTL.
		switch (absPosition & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
			case Gravity.END:
				iconParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
				break;

			default:
				iconParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
				break;
		}

		icon.setLayoutParams(iconParams);
		// Only the text's direction is set here; the view keeps the direction it inherits.
		ViewCompat.setLayoutDirection(text, layoutDirection);

		//Load sound
		if (!Strings.isNullOrEmpty(dialog.sound)) {
			releaseMediaPlayer();

			String file       = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
			mSoundRequest = ResourceLoader.downloadFile(getActivity(), file);

			mSoundRequest.setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File result) {
					if (result != null) {
						mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
						startPlayer();
					}
				}
			});
		}

		releaseAnimator();

		//Load icon
		if (!Strings.isNullOrEmpty(dialog.icon)) {
			String file = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));

			mIconRequest    = ResourceLoader.loadPictureFile(getActivity(), file, icon);
			icon.setVisibility(View.VISIBLE);
			mBounceAnimator = new ConversationBounceAnimator(icon);

			//Start animator
			mBounceAnimator.start();
		} else {
			icon.setVisibility(View.GONE);
		}

		bubble.setVisibility(View.GONE);

		//Formatting and color parsing
		Theme theme = Theme.getInstance();
		theme.apply(text);
		MarkdownUtils.applyMarkdown(text, dialog.text);
		text.setMovementMethod(LinkMovementMethod.getInstance());

		int textColor = theme.colorDialogText;
		if (!Strings.isNullOrEmpty(dialog.textColor)) {
			try {
				textColor = Color.parseColor(dialog.textColor);
			} catch (Exception e) {
				Log.e(TAG, "Error occurred parsing dialog text color", e);
			}
		}

		text.setTextColor(textColor);

		text.setGravity(alignment);
		text.setOnClickListener(this);

		//Load theme
		bubble.setCardBackgroundColor(theme.colorDialogBackground);

		String backgroundResource = theme.resDialogBackground;
		if (!Strings.isNullOrEmpty(backgroundResource)) {
			Theme.loadStrechedBackgroundResource(getContext(), backgroundResource, bubble);
		}

		//Animate
		if (dialog.animate) {
			view.startAnimation(animation);
		}

		// As in the small dialog, the bubble is shown only when there is text.
		if (!Strings.isNullOrEmpty(dialog.text))
			bubble.setVisibility(View.VISIBLE);

		if (mFadeAnimator != null) mFadeAnimator.stop();

		mFadeAnimator = new FadeAnimator(bubble);
		mFadeAnimator.fadeIn();
	}

	/**
	 * Does not need a view: the container is cleared only if getView() returns one, and the
	 * requests, animator and player are released either way.
	 */
	private void releaseDialog() {
		cancelPendingRequests();
		releaseAnimator();

		CoordinatorLayout root = getView() != null ?
				(CoordinatorLayout) getView().findViewById(R.id.dialog_container) : null;

		if(root != null)
			root.removeAllViews();

		releaseMediaPlayer();
	}

	private void releaseAnimator() {
		if (mBounceAnimator != null) {
			mBounceAnimator.release();
			mBounceAnimator = null;
		}
	}

	private void cancelPendingRequests() {
		if(mSoundRequest != null)
			mSoundRequest.cancel(true);

		if(mIconRequest != null)
			mIconRequest.cancel(true);
	}

	private void startPlayer() {
		if(mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	private void pausePlayer() {
		if(mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * Setting the field to null after release means startPlayer and later releases skip it.
	 */
	private void releaseMediaPlayer() {
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	//Interactions
	@Override
	public void onClick(View v) {
		// At the last index, or with no dialogs, control passes to the next module. For example,
		// with 3 dialogs, mIndex 2 moves on while mIndex 1 becomes 2. An empty list gives size - 1
		// = -1, so mIndex 0 moves on at once.
		if (module == null || module.dialogs == null || mIndex >= module.dialogs.size() - 1) {
			loadNextModule();
			return;
		}

		mIndex++;
		loadBackground();
		loadDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps to the previous dialog and consumes the key. On the first dialog the key goes
		// to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIndex > 0) {
			mIndex--;
			loadBackground();
			loadDialog();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on back does the same as a single press.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIndex > 0) {
			mIndex--;
			loadBackground();
			loadDialog();
			return true;
		}

		return super.onKeyLongPress(keyCode, event);
	}
}
