/*
 * Shows a module that cross-fades through an ordered list of pictures as a seek bar moves from 0
 * to 1, can play a downloaded sound, and can show markdown text. onViewCreated copies the module's
 * pictures, drops nulls, sorts them by order and draws the picture pair for mCurrentPosition.
 * switchFullscreen rebinds every widget field to either the normal or the fullscreen widget set
 * and redraws them, and it runs again whenever the landscape flag flips. mCurrentPosition and the
 * cached picture indices are shared by both widget sets, so the slider position carries across the
 * swap. The sound is downloaded on the first startPlayer call, paused in onPause, and cancelled
 * and released in onDestroyView.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class PictureSliderModuleFragment extends ModuleFragment<PictureSliderModule> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = PictureSliderModuleFragment.class.getSimpleName();

    private FloatingActionButton mFabContinue;
    private TextView mCaption;
    private TextView mCredits;
    private TextView mTextView;
    private ImageView mPrimaryPicture;
    private ImageView mSecondaryPicture;
    private ArrayList<Picture> mPictures;
    /**
     * The cached indices start at -1, so the first loadPicture call never matches them and always
     * loads images, caption and credits.
     */
    private int mFirstPictureIndex = -1;
    private int mSecondPictureIndex = -1;
    private int mPrimaryPictureIndex = -1;
    private MediaPlayer mMediaPlayer;
    private SeekBar mSliderSeekbar;
    private ProgressBar mProgress;
    private Future mRequest;
    private View mFullscreen;
    /**
     * Slider position as a fraction from 0 to 1, shared by the normal and fullscreen widget sets.
     */
    private float mCurrentPosition;

    /**
     * Stores the scenario and module identifiers as fragment arguments under the keys "scenario"
     * and "module".
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        ModuleFragment p = new PictureSliderModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        p.setArguments(args);
        return p;
    }

    public PictureSliderModuleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picture_slider_module, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFullscreen = view.findViewById(R.id.fullscreen);
        // mPictures is still null here, so this call only binds widgets and listeners, hides the
        // seek bar, and skips drawing because loadPicture returns early.
        switchFullscreen(this.landscape);


        mPictures = new ArrayList<>();

        if (module == null) return;

        // Works on a clone so that removing nulls and sorting do not touch the module's own list.
        if (module.pictures != null) mPictures = (ArrayList<Picture>) module.pictures.clone();
        // Nulls are removed before sorting because the comparator reads each picture's order
        // field.
        mPictures.removeAll(Collections.singleton(null));
        Collections.sort(mPictures, new Comparator<Picture>() {
            @Override
            public int compare(Picture picture, Picture t1) {
                // Sorts ascending by order: comparing orders 3 and 1 gives 2, so the picture with
                // order 1 comes first.
                return picture.order - t1.order;
            }
        });

        // A slider only makes sense with at least two pictures to blend between.
        if (mPictures != null && mPictures.size() > 1) {
            mSliderSeekbar.setVisibility(View.VISIBLE);
        } else {
            mSliderSeekbar.setVisibility(View.GONE);
        }

        // Because the cached indices are still -1, this first call loads the pictures even though
        // reload is false.
        loadPicture(mCurrentPosition, false);

        if (module.sound != null) {
            startPlayer();
        }

        if (!Strings.isNullOrEmpty(module.text)) {
            MarkdownUtils.applyMarkdown(mTextView, module.text);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
        } else {
            // Without text the module is forced to sensor landscape.
            try {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } catch (Exception e) {
                Log.e(TAG, "Error setting screen orientation", e);
            }
        }

        applyTheme();
    }

    @Override
    protected void setOrientation() {
        try {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } catch (Exception e) {
            Log.e(TAG, "Error setting screen orientation", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The old flag is read before super updates this.landscape, so the widget sets are swapped
        // only when the orientation class really changed.
        boolean landscape = this.landscape;

        super.onConfigurationChanged(newConfig);

        if (landscape != this.landscape) {
            switchFullscreen(this.landscape);
        }

    }

    /**
     * Runs in two phases: with no player it starts a download and builds the player in the
     * callback, and once a player exists it starts or resumes playback.
     */
    private void startPlayer() {
        if (mMediaPlayer == null && module.sound != null) {
            // Cancels an earlier pending download so that only one callback can create a player.
            if (mRequest != null) mRequest.cancel(true);
            mProgress.setVisibility(View.VISIBLE);

            String bestResource = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.sound));
            mRequest = ResourceLoader.downloadFile(getActivity(), bestResource);
            mRequest.setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    mProgress.setVisibility(View.GONE);
                    if (file != null) {

                        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                        // MediaPlayer.create returns null when the file cannot be prepared, and in
                        // that case nothing plays.
                        if (mMediaPlayer == null) return;
                        mMediaPlayer.setOnErrorListener(PictureSliderModuleFragment.this);
                        mMediaPlayer.setOnCompletionListener(PictureSliderModuleFragment.this);
                        mMediaPlayer.setLooping(module.loop);
                        // The recursive call now takes the start branch, and only while resumed.
                        // Otherwise the next onResume starts playback.
                        if (isResumed()) startPlayer();
                    }
                }
            });

        } else if (mMediaPlayer != null){
            mMediaPlayer.start();
        }
    }

    /**
     * Keeps the player so that onResume can continue from the same point.
     */
    private void pausePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Releases without stop() and drops the reference, so a later startPlayer downloads and builds
     * a fresh player.
     */
    private void stopPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Detaches the completion listener before release so that onCompletion cannot fire on a
     * released player.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        stopPlayer();
        // Returning false makes MediaPlayer go on to call onCompletion, and by then releasePlayer
        // finds a null player and does nothing.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A sound that does not loop is released after it ends, so the next onResume downloads it
        // again and replays it.
        if (!module.loop) releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume this triggers the download, and on later resumes it continues the
        // paused player.
        startPlayer();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        if (mFullscreen != null) {
            mFullscreen.setBackgroundColor(Theme.getInstance().colorPrimaryLight);
        }

        // Needs getView() to be non-null, which holds because it is called from onViewCreated and
        // switchFullscreen.
        Theme.getInstance().apply((CardView)(getView().findViewById(R.id.player_card)));
        Theme.getInstance().apply((CardView)(getView().findViewById(R.id.text_container)));
        Theme.getInstance().apply((CardView)(getView().findViewById(R.id.fullscreen_player_card)));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mSliderSeekbar);

        if (mCaption != null) {
            mCaption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
        }
    }

    @Override
    public void onPause() {
        // Pauses rather than releases, keeping the playback position for the next resume.
        pausePlayer();

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels the download so that its callback cannot create a player after the view is gone.
        if (mRequest != null) {
            mRequest.cancel(true);
            mRequest = null;
        }
        releasePlayer();

        super.onDestroyView();
    }

    /**
     * Both widget sets live in the same layout, and this shows or hides the fullscreen overlay and
     * points every widget field at the matching set.
     */
    private void switchFullscreen(boolean fullscreen) {

        if (mFullscreen == null) return;

        if (fullscreen) {

            mFullscreen.setVisibility(View.VISIBLE);

            mPrimaryPicture = (ImageView) getView().findViewById(R.id.fullscreen_primary_picture);
            mSecondaryPicture = (ImageView) getView().findViewById(R.id.fullscreen_secondary_picture);
            mCaption = (TextView) getView().findViewById(R.id.fullscreen_caption);
            mCredits = (TextView) getView().findViewById(R.id.fullscreen_credits);
            mProgress = (ProgressBar) getView().findViewById(R.id.fullscreen_progress);
            mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_continue);
            mSliderSeekbar = (SeekBar) getView().findViewById(R.id.fullscreen_slider_seekbar);
        } else {
            mFullscreen.setVisibility(View.INVISIBLE);
            mPrimaryPicture = (ImageView) getView().findViewById(R.id.primary_picture);
            mSecondaryPicture = (ImageView) getView().findViewById(R.id.secondary_picture);
            mCaption = (TextView) getView().findViewById(R.id.caption);
            mCredits = (TextView) getView().findViewById(R.id.credits);
            mProgress = (ProgressBar) getView().findViewById(R.id.progress);
            mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fab_continue);
            mSliderSeekbar = (SeekBar) getView().findViewById(R.id.slider_seekbar);
        }

        mTextView = (TextView) getView().findViewById(R.id.text);

        mFabContinue.setOnClickListener(this);
        mSliderSeekbar.setOnSeekBarChangeListener(this);
        // Converts the shared fraction back to slider units: with max 100 and position 0.37 the
        // progress becomes 37.
        mSliderSeekbar.setProgress((int)(mCurrentPosition * mSliderSeekbar.getMax()));

        if (mPictures != null && mPictures.size() > 1) {
            mSliderSeekbar.setVisibility(View.VISIBLE);
        } else {
            mSliderSeekbar.setVisibility(View.GONE);
        }

        // reload is true because the indices are unchanged but the newly bound views are empty and
        // must be filled again.
        loadPicture(mCurrentPosition, true);

        applyTheme();
    }

    @Override
    public void onClick(View view) {
        // Both the normal and the fullscreen continue buttons lead to the next module, and the
        // sound is paused first.
        if (view.getId() == R.id.fab_continue || view.getId() == R.id.fullscreen_fab_continue) {
            pausePlayer();
            loadNextModule();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags redraw, so the setProgress call in switchFullscreen does not trigger a
        // second load.
        if (mSliderSeekbar != null && fromUser) {
            loadPicture(mCurrentPosition = ((float)seekBar.getProgress()) / seekBar.getMax(), false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mSliderSeekbar == null) return;
        // Recomputes the same fraction as the last drag event, so the picture cache usually skips
        // reloading and only the alphas are set again.
        loadPicture(mCurrentPosition = ((float)seekBar.getProgress()) / seekBar.getMax(), false);
    }

    // Cross-fades between the two pictures surrounding the given position (0..1)
    private void loadPicture(float position, boolean reload) {
        // An empty list does nothing, and a list with entries picks the two pictures around the
        // position, blends them, and takes the caption from the nearer one.
        if (mPictures != null && mPictures.size() >= 1) {
            // With five pictures and position 0.6, fPosition is 2.4, so i1 is 2, i2 is 3, f1 is
            // 0.6 and i3 is 2.
            float fPosition = position * (mPictures.size() - 1);

            int i1 = (int) Math.floor(fPosition);
            int i2 = i1 + 1;

            // At the last index the pair shifts back one step: five pictures at position 1 give
            // fPosition 4, the pair (3, 4), f1 0 and f2 1, so the last picture is fully shown.
            if (i1 == mPictures.size() - 1){
                i2 = mPictures.size() - 1;
                i1 = i2 - 1;
            }

            // With a single picture the shift makes i1 equal -1, which is clamped to 0, so both
            // views get picture 0, f1 is 1 and f2 is 0.
            i1 = Math.max(0, i1);
            i2 = Math.min(mPictures.size() - 1, i2);

            // The first picture's weight falls linearly from 1 to 0 as fPosition moves from i1 to
            // i2, and the two alphas always add up to 1.
            float f1 = 1 - Math.abs(fPosition - i1);
            float f2 = 1 - f1;

            // The caption follows the nearest picture: 2.4 rounds to 2 and 2.5 rounds to 3.
            int i3 = Math.round(fPosition);

            Picture p1 = null, p2 = null;

            // Images are reloaded only when the pair changes or reload is forced, so dragging
            // within one segment only changes the alphas.
            if (i1 != mFirstPictureIndex || i2 != mSecondPictureIndex || reload) {
                mFirstPictureIndex = i1;
                mSecondPictureIndex = i2;

                try {
                    if (i1 >= 0) {
                        p1 = mPictures.get(i1);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading first picture", e);
                }

                try {
                    if (i2 >= 0) {
                        p2 = mPictures.get(i2);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading second picture", e);
                }

                if (p1 != null) {
                    Resource resource = DataProvider.getResource(p1.file);

                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, mPrimaryPicture);
                    }
                }

                if (p2 != null) {
                    Resource resource = DataProvider.getResource(p2.file);

                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, mSecondaryPicture);
                    }
                }
            }

            // Caption and credits change only when the nearest picture index changes or reload is
            // forced.
            if (i3 != mPrimaryPictureIndex || reload) {
                mPrimaryPictureIndex = i3;

                p1 = null;

                if (i3 >= 0) {
                    p1 = mPictures.get(i3);
                }

                if (!Strings.isNullOrEmpty(p1.caption)) {
                    mCaption.setText(p1.caption);
                    mCaption.setVisibility(View.VISIBLE);
                } else {
                    mCaption.setVisibility(View.GONE);
                }

                if (!Strings.isNullOrEmpty(p1.credits)) {
                    mCredits.setText(p1.credits);
                    mCredits.setVisibility(View.VISIBLE);
                } else {
                    mCredits.setVisibility(View.GONE);
                }
            }

            // The alphas are applied on every call, including when no image was reloaded.
            mPrimaryPicture.setAlpha(f1);
            mSecondaryPicture.setAlpha(f2);
        }
    }
}
