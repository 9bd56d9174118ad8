/*
 * Shows a conversation module as a sequence of dialogs over a background picture, one at a time. A
 * tap moves forward and the Back key moves back. mIndex picks the current entry of module.dialogs.
 * Each move calls loadBackground, which swaps the picture only when the resolved file path
 * changes, then loadDialog, which clears the dialog container and builds the large or small
 * layout. A build can start an icon load, a sound download that creates a MediaPlayer, an icon
 * bounce and a bubble fade-in; fields keep these so releaseDialog and onPause can cancel or free
 * them.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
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
import net.melvirix.android.jade.models.modules.ConversationModule;
import net.melvirix.android.jade.models.modules.Dialog;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Acts as its own click listener for both the root view and each dialog's text, so a tap on the
 * screen or on the text advances the conversation.
 */
public class ConversationModuleFragment extends ModuleFragment<ConversationModule> implements View.OnClickListener {
    private static final String TAG = ConversationModuleFragment.class.getSimpleName();

    /**
     * Pending picture load for the background ImageView; cancelled before a new background load
     * starts and when the background is released.
     */
    private Future mBackgroundRequest;
    /**
     * Pending icon load; cancelPendingRequests cancels it only while it is still running.
     */
    private Future mIconRequest;
    /**
     * Pending sound download whose callback creates mMediaPlayer; cancelled like the icon request.
     */
    private Future mSoundRequest;
    /**
     * Resolved file path of the background on screen, compared in loadBackground to skip reloading
     * the same picture; null means nothing is shown, so the next load goes ahead.
     */
    private String mBackground;
    /**
     * Zero-based position in module.dialogs; reset to 0 only in onViewCreated, so it survives
     * pause and resume.
     */
    private int mIndex;
    /**
     * Player for the current dialog's sound, created in the download callback and stopped and
     * freed by releaseMediaPlayer when the dialog changes or the fragment pauses.
     */
    private MediaPlayer mMediaPlayer;
    private ConversationBounceAnimator mBounceAnimator;
    private FadeAnimator mFadeAnimator;

    /**
     * Factory to create instance of this fragment
     *
     * @param scenario the scenario the module belongs to
     * @param moduleId the module to show
     * @return the created fragment
     */
    public static ModuleFragment newInstance(String scenario, String moduleId) {
        // The ids go into the argument bundle rather than fields, because the framework keeps a
        // fragment's arguments when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", moduleId);

        ConversationModuleFragment fragment = new ConversationModuleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ConversationModuleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_conversation_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clicks on the root view reach onClick, making the whole screen a tap target for
        // advancing.
        view.setOnClickListener(this);

        // The first dialog is chosen only when the view is built; onResume does not reset the
        // position.
        mIndex = 0;

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background is resolved before the dialog, and both read the same mIndex.
        loadBackground();

        // Start playing music
        playMusic();
        loadDialog();
    }

    @Override
    public void onPause() {
        // Tears down in order: the background request and picture, then dialog views, requests and
        // player, then audio through releaseAudioPlayer.
        releaseBackground();
        releaseDialog();
        releaseAudioPlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Repeated after onPause; both release methods null-check the view and their fields, so
        // calling them a second time finds little left to do.
        releaseBackground();
        releaseDialog();

        super.onDestroyView();
    }


    /**
     * Load the background illustration of the conversation module
     */
    private void loadBackground() {
        Dialog dialog = null;
        // get throws when dialogs is null or mIndex is out of range; the catch leaves dialog null,
        // so only the module's background is used.
        try {
            dialog = module.dialogs.get(mIndex);
        } catch (Exception e) {
            Log.e(TAG, "Error loading dialog", e);
        }

        // Load background either from the module or the dialog
        Resource bgResource = DataProvider.getResource(module.background);
        // A dialog's own background overrides the module's only when it is non-empty.
        if (dialog != null && !Strings.isNullOrEmpty(dialog.background)) {
            bgResource = DataProvider.getResource(dialog.background );
        }
        // Example: two dialogs in a row with no background of their own resolve to the same module
        // path, so the check below returns early and keeps the current picture without reloading.
        String bgFilePath = ResourceLoader.getBestAvailableResource(getContext(), bgResource);

        // If no new background, stop here
        if (!Strings.isNullOrEmpty(mBackground) && mBackground.equals(bgFilePath)) {
            return;
        }

        // Background needs an update
        if (mBackgroundRequest != null) { mBackgroundRequest.cancel(true); }
        // Recorded before the load starts, so a later call with the same path returns early even
        // while this load is still pending.
        mBackground = bgFilePath;

        // Load background if there's one
        ImageView backgroundView = getView() != null ? (ImageView) getView().findViewById(R.id.background) : null;
        // A null resource or a missing view leaves the picture as it was; load errors are logged,
        // not rethrown.
        if(backgroundView != null && bgResource != null) {
            try {
                mBackgroundRequest = ResourceLoader.loadPictureResource(getContext(), bgResource, backgroundView);
            } catch (Exception e) {
                Log.e(TAG, "Error loading background", e);
            }
        }
    }

    /**
     * Release background host view and related data
     */
    private void releaseBackground() {
        if (mBackgroundRequest != null) {
            mBackgroundRequest.cancel(true);
        }
        ImageView backgroundView = getView() != null ? (ImageView) getView().findViewById(R.id.background) : null;
        if (backgroundView != null) {
            // Clearing the bitmap drops the displayed picture, and resetting mBackground makes
            // loadBackground reload it on the next resume.
            backgroundView.setImageBitmap(null);
        }
        mBackground = null;
    }

    /**
     * Load the conversation dialog from the module
     */
    private void loadDialog() {
        // Release previous dialog
        releaseDialog();
        // The old dialog has already been removed, so an empty module or an index past the end
        // leaves the container empty.
        if(module == null || module.dialogs == null) { return; }

        Dialog dialog = null;
        try {
            dialog = module.dialogs.get(mIndex);
        } catch (Exception e) {
            Log.e(TAG, "Error loading dialog", e);
        }
        if(dialog == null) { return; }

        // Any size other than exactly "large", including null, falls back to the small layout.
        if("large".equals(dialog.size)) {
            loadLargeDialog(dialog);
        } else {
            loadSmallDialog(dialog);
        }
    }

    /**
     * Load the small dialog
     */
    private void loadSmallDialog(Dialog dialog) {
        if(dialog == null) { return; }

        // Sanitize gravity
        int position = dialog.getAlignment();
        // Fills in missing axes with START and TOP: an alignment of 0 becomes START|TOP, and
        // BOTTOM alone becomes START|BOTTOM.
        if ((position & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            position |= Gravity.START;
        }
        if ((position & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            position |= Gravity.TOP;
        }

        // Sanitize gravity
        int place = dialog.getPosition();
        if ((place & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            place |= Gravity.START;
        }
        if ((place & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            place |= Gravity.TOP;
        }
        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        // Resolves START/END to LEFT/RIGHT for the screen direction: START|BOTTOM becomes
        // LEFT|BOTTOM left-to-right but RIGHT|BOTTOM right-to-left, which then takes the
        // right-hand branch below.
        int absolutePlace = GravityCompat.getAbsoluteGravity(place, layoutDirection);

        // Load dialog box from layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout conversationLayout = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
        // Inflated against the container but not attached, so it gets
        // CoordinatorLayout.LayoutParams that can be cast and edited before addView.
        View dialogLayout = inflater.inflate(R.layout.dialog_small, conversationLayout, false);

        ImageView dialogIcon = (ImageView) dialogLayout.findViewById(R.id.dialog_icon);
        TextView dialogTextView = (TextView) dialogLayout.findViewById(R.id.dialog_text);
        CardView dialogBox = (CardView) dialogLayout.findViewById(R.id.dialog_bubble);

        // Apply gravity and add dialog box to the screen
        CoordinatorLayout.LayoutParams conversationDialogParams = (CoordinatorLayout.LayoutParams) dialogLayout.getLayoutParams();
        conversationDialogParams.gravity = place;
        dialogLayout.setLayoutParams(conversationDialogParams);
        conversationLayout.addView(dialogLayout);

        // Load animation
        Animation animSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        // Right-placed dialogs lay the inflated row out right-to-left and slide in from the right;
        // all others are set left-to-right and keep the left slide.
        switch (absolutePlace & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
            case Gravity.END:
                ViewCompat.setLayoutDirection(dialogLayout, ViewCompat.LAYOUT_DIRECTION_RTL);
                dialogIcon.setScaleType(ImageView.ScaleType.FIT_END);
                animSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                break;
            default:
                ViewCompat.setLayoutDirection(dialogLayout, ViewCompat.LAYOUT_DIRECTION_LTR);
                dialogIcon.setScaleType(ImageView.ScaleType.FIT_START);
                break;
        }
        // The text gets the screen's own direction back, so the direction forced on the row does
        // not change how the text is laid out.
        ViewCompat.setLayoutDirection(dialogTextView, layoutDirection);

        LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams) dialogIcon.getLayoutParams();
        // Only TOP pins the icon to the top; bottom, center and fill placements all put it at the
        // bottom.
        switch(absolutePlace & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                iconLayoutParams.gravity = Gravity.TOP;
                break;
            default:
                iconLayoutParams.gravity = Gravity.BOTTOM;
                break;
        }
        dialogIcon.setLayoutParams(iconLayoutParams);

        // Load sound if any
        if (!Strings.isNullOrEmpty(dialog.sound)) {
            // Release previous player
            releaseMediaPlayer();
            // Cache and prepare sound
            String soundFilePath = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
            // The old player was freed just above, so one player exists at a time;
            // MediaPlayer.create returns null on failure, which startPlayer checks.
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), soundFilePath);
            mSoundRequest.setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    // A failed or cancelled download gives no file, and the dialog then plays no
                    // sound.
                    if (file != null) {
                        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                        startPlayer();
                    }
                }
            });
        }

        // Release previous animator
        releaseAnimator();

        // Show icon if any
        if (!Strings.isNullOrEmpty(dialog.icon)) {
            String iconFilePath = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));
            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), iconFilePath, dialogIcon);
            dialogIcon.setVisibility(View.VISIBLE);

            // Start animator
            mBounceAnimator = new ConversationBounceAnimator(dialogIcon);
            mBounceAnimator.start();
        } else {
            dialogIcon.setVisibility(View.GONE);
        }

        // The bubble starts hidden and is shown below only when the dialog has text, so an
        // icon-only dialog shows no empty bubble.
        dialogBox.setVisibility(View.GONE);

        Theme.getInstance().apply(dialogTextView);
        MarkdownUtils.applyMarkdown(dialogTextView, dialog.text);
        // Makes links produced from the Markdown text respond to taps.
        dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Apply text color if any
        int textColor = Theme.getInstance().colorDialogText;
        if(!Strings.isNullOrEmpty(dialog.textColor)) {
            try {
                // An invalid color string makes parseColor throw; the error is logged and the
                // theme color stays.
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        dialogTextView.setTextColor(textColor);
        dialogTextView.setGravity(position);
        // Taps on the text advance the conversation like taps on the screen.
        dialogTextView.setOnClickListener(this);

        // Apply background color
        dialogBox.setCardBackgroundColor(Theme.getInstance().colorDialogBackground);

        // Apply dialog background if any
        String backgroundImage = Theme.getInstance().resDialogBackground;
        if(!Strings.isNullOrEmpty(backgroundImage)) {
            Theme.loadStrechedBackgroundResource(getContext(), backgroundImage, dialogBox);
        }

        if(dialog.animate) {
            dialogLayout.startAnimation(animSlide);
        }

        // Show dialog box if needed
        if(!Strings.isNullOrEmpty(dialog.text)) {
            dialogBox.setVisibility(View.VISIBLE);
        }

        // Fade in text
        if(mFadeAnimator != null) { mFadeAnimator.stop(); }
        mFadeAnimator = new FadeAnimator(dialogBox);
        mFadeAnimator.fadeIn();
    }

    /**
     * Load the large dialog
     */
    private void loadLargeDialog(Dialog dialog) {
        if(dialog == null) { return; }

        // Sanitize gravity
        int position = dialog.getAlignment();
        if ((position & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            position |= Gravity.START;
        }
        if ((position & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            position |= Gravity.TOP;
        }

        // Sanitize gravity
        int place = dialog.getPosition();
        if ((place & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            place |= Gravity.START;
        }
        if ((place & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            place |= Gravity.TOP;
        }
        int layoutDirection = ViewCompat.getLayoutDirection(getView());
        int absolutePlace = GravityCompat.getAbsoluteGravity(place, layoutDirection);

        // Load dialog box from layout
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        CoordinatorLayout conversationLayout = (CoordinatorLayout) getView().findViewById(R.id.dialog_container);
        // Same steps as the small layout up to here, with the large layout resource.
        View dialogLayout = inflater.inflate(R.layout.dialog_large, conversationLayout, false);

        ImageView dialogIcon = (ImageView) dialogLayout.findViewById(R.id.dialog_icon);
        TextView dialogTextView = (TextView) dialogLayout.findViewById(R.id.dialog_text);
        CardView dialogBox = (CardView) dialogLayout.findViewById(R.id.dialog_bubble);

        // Apply gravity and add dialog box to the screen
        CoordinatorLayout.LayoutParams conversationDialogParams = (CoordinatorLayout.LayoutParams) dialogLayout.getLayoutParams();
        conversationDialogParams.gravity = place;
        dialogLayout.setLayoutParams(conversationDialogParams);
        conversationLayout.addView(dialogLayout);

        // Load animation
        Animation animSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
        // The large layout keeps its icon in a frame, pinned to the bottom corner on the dialog's
        // side with absolute LEFT/RIGHT, instead of changing the layout direction.
        FrameLayout.LayoutParams iconLayoutParams = (FrameLayout.LayoutParams) dialogIcon.getLayoutParams();
        switch (absolutePlace & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
            case Gravity.END:
                animSlide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
                iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
                iconLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
        }
        dialogIcon.setLayoutParams(iconLayoutParams);
        ViewCompat.setLayoutDirection(dialogTextView, layoutDirection);

        // Load sound if any
        if (!Strings.isNullOrEmpty(dialog.sound)) {
            // Release previous player
            releaseMediaPlayer();
            // Cache and prepare sound
            String soundFilePath = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.sound));
            mSoundRequest = ResourceLoader.downloadFile(getActivity(), soundFilePath);
            mSoundRequest.setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    if (file != null) {
                        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                        startPlayer();
                    }
                }
            });
        }

        // Release previous animator
        releaseAnimator();

        // Show icon if any
        if (!Strings.isNullOrEmpty(dialog.icon)) {
            String iconFilePath = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(dialog.icon));
            mIconRequest = ResourceLoader.loadPictureFile(getActivity(), iconFilePath, dialogIcon);
            dialogIcon.setVisibility(View.VISIBLE);

            // Start animator
            mBounceAnimator = new ConversationBounceAnimator(dialogIcon);
            mBounceAnimator.start();
        } else {
            dialogIcon.setVisibility(View.GONE);
        }

        dialogBox.setVisibility(View.GONE);

        Theme.getInstance().apply(dialogTextView);
        MarkdownUtils.applyMarkdown(dialogTextView, dialog.text);
        dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Apply text color if any
        int textColor = Theme.getInstance().colorDialogText;
        if(!Strings.isNullOrEmpty(dialog.textColor)) {
            try {
                textColor = Color.parseColor(dialog.textColor);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing dialog text color", e);
            }
        }
        dialogTextView.setTextColor(textColor);
        dialogTextView.setGravity(position);
        dialogTextView.setOnClickListener(this);

        // Apply background color
        dialogBox.setCardBackgroundColor(Theme.getInstance().colorDialogBackground);

        // Apply dialog background if any
        String backgroundImage = Theme.getInstance().resDialogBackground;
        if(!Strings.isNullOrEmpty(backgroundImage)) {
            Theme.loadStrechedBackgroundResource(getContext(), backgroundImage, dialogBox);
        }

        if(dialog.animate) {
            dialogLayout.startAnimation(animSlide);
        }

        // Show dialog box if needed
        if(!Strings.isNullOrEmpty(dialog.text)) {
            dialogBox.setVisibility(View.VISIBLE);
        }

        // Fade in text
        if(mFadeAnimator != null) { mFadeAnimator.stop(); }
        mFadeAnimator = new FadeAnimator(dialogBox);
        mFadeAnimator.fadeIn();
    }

    /**
     * Release dialog views and related requests and player
     */
    private void releaseDialog() {
        // Unfinished requests are cancelled and the bounce stopped before the views they target
        // are removed from the container.
        cancelPendingRequests();
        releaseAnimator();

        CoordinatorLayout conversationLayout = getView() != null ? (CoordinatorLayout) getView().findViewById(R.id.dialog_container) : null;
        if(conversationLayout != null) {
            conversationLayout.removeAllViews();
        }

        // Stopping the player here ends the previous dialog's sound whenever another dialog is
        // loaded.
        releaseMediaPlayer();
    }

    private void releaseAnimator() {
        if(mBounceAnimator != null) {
            mBounceAnimator.release();
            mBounceAnimator = null;
        }
    }

    private void cancelPendingRequests() {
        // Only requests still running are cancelled; finished ones are left alone.
        if( mSoundRequest != null && ! mSoundRequest.isDone()) {
            mSoundRequest.cancel(true);
        }
        if( mIconRequest != null && ! mIconRequest.isDone()) {
            mIconRequest.cancel(true);
        }
    }

    private void startPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    private void pausePlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stop, release and clear in this order, so later calls and startPlayer see no player.
     */
    private void releaseMediaPlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onClick(final View clickedView) {
        // Move to next dialog
        if(module != null && module.dialogs != null && mIndex < module.dialogs.size() - 1) {
            mIndex++;
            loadBackground();
            loadDialog();
        } else {
            loadNextModule();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps to the previous dialog and consumes the key; on the first dialog it falls
        // through to the base handler.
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
        // A long press of Back acts like a short press, moving back one dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIndex > 0) {
            mIndex--;
            loadBackground();
            loadDialog();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
}
