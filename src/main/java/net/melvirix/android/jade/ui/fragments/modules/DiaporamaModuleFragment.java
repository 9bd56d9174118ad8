/*
 * Shows a module's pictures in a pager, either paged by hand in a fixed order or switched
 * automatically along a timeline, with an optional sound downloaded and played through
 * MediaPlayer. One layout holds two sets of widgets, a normal one and a fullscreen one, and
 * switchFullscreen points the shared view fields at whichever set is active, re-attaching the
 * adapter and listeners. When every picture has a non-negative timecode and the largest is above
 * zero, pictures are sorted by time and a Timer drives playback; otherwise they are sorted by
 * order and the previous/next buttons page through them. startPlayer, pausePlayer, stopPlayer and
 * seekTo keep the MediaPlayer and the Timer in step, while a runnable posted on the inherited
 * handler every 200 ms moves the seekbar and, in timeline mode, selects the picture for the
 * elapsed time.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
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
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.DiaporamaModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;
import net.melvirix.android.jade.ui.widgets.ViewPager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.Timer;

/**
 * A module fragment showing a slideshow of pictures, either browsed manually or
 * displayed on a timeline, optionally along with a sound.
 */
public class DiaporamaModuleFragment extends ModuleFragment<DiaporamaModule> implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "DiaporamaModuleFragment";
    /**
     * The index of the picture currently displayed
     */
    private int mPictureIndex;
    /**
     * The fullscreen view container
     */
    private View mFullscreen;
    /**
     * The view pager for the pictures
     */
    private ViewPager mViewPager;
    /**
     * The view pager indicator
     */
    private CirclePageIndicator mViewPagerIndicator;
    /**
     * The progress bar displayed when loading remote sound
     */
    private ProgressBar mProgress;
    /**
     * The play/pause button
     */
    private FloatingActionButton mFabPlay;
    /**
     * The next button
     */
    private FloatingActionButton mFabNext;
    /**
     * The previous button
     */
    private FloatingActionButton mFabPrevious;
    /**
     * The continue button
     */
    private FloatingActionButton mFabContinue;
    /**
     * The view where to display the text content captioning the pictures
     */
    private TextView mTextView;
    /**
     * The view pager adapter
     */
    private PicturePagerAdapter mAdapter;
    /**
     * The media player
     */
    private MediaPlayer mMediaPlayer;
    /**
     * The array of pictures
     */
    private ArrayList<Picture> mPictures;
    /**
     * The play button animator
     */
    private ClickMeAnimator mPlayAnimator;
    /**
     * The play button animator in fullscreen mode
     */
    private ClickMeAnimator mFullscreenPlayAnimator;
    /**
     * The indicator of whether the fragment is playing
     */
    private boolean mIsPlaying;
    /**
     * The player seekbar
     */
    private SeekBar mPlayerSeekbar;
    /**
     * The async download request
     */
    private Future mRequest;
    /**
     * The timer used for picture mode
     */
    private Timer mTimer;

    /**
     * The runnable to update time progress
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // A Timer takes precedence: in timeline mode the progress and the shown picture follow
            // the timer even when a sound plays too, and the MediaPlayer position is only used
            // when there is no timer.
            if (mTimer != null) {
                updateProgress(mTimer.getElapsedTime(), mTimer.getLength());
                loadPicture(mTimer.getElapsedTime());
            } else if (mMediaPlayer != null) {
                updateProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
                updatePlayButton(false);
            }
            // Reposts itself every 200 ms for as long as a handler exists; pausePlayer, stopPlayer
            // and releasePlayer remove the pending post to end the loop.
            if (handler != null) {
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param scenario the id of the parent scenario.
     * @param module   the id of the diaporama module.
     * @return A new instance of fragment DiaporamaModuleFragment.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        // Stores both ids in the argument bundle under the keys "scenario" and "module"; the
        // framework keeps arguments when it recreates the fragment, unlike constructor parameters.
        DiaporamaModuleFragment fragment = new DiaporamaModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    public DiaporamaModuleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The view is inflated without attaching, since the fragment framework adds it to container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diaporama_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with an empty list so the adapter exists before switchFullscreen attaches it to a
        // pager; the list is replaced below once the module's pictures are known.
        mPictures = new ArrayList<>();
        mAdapter = new PicturePagerAdapter(getActivity(), mPictures);
        mFullscreen = view.findViewById(R.id.fullscreen);
        // Must follow the mFullscreen lookup: switchFullscreen returns early while mFullscreen is
        // null, and it is what assigns mViewPager, mViewPagerIndicator and the buttons used on the
        // next lines. The list is still empty here, so its ordering pass creates no Timer.
        switchFullscreen(landscape);
        mPlayAnimator = new ClickMeAnimator(getView().findViewById(R.id.fab_play));
        mFullscreenPlayAnimator = new ClickMeAnimator(getView().findViewById(R.id.fullscreen_fab_play));
        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        if (module != null) {
            if (module.pictures != null) {
                // A shallow copy of the module's list, so the sorting and null removal below leave
                // module.pictures untouched; when module.pictures is null the empty list from
                // above is kept.
                mPictures = (ArrayList<Picture>) module.pictures.clone();
            }
            // Removes every null entry, since the timecode check and both comparators read fields
            // of each picture.
            mPictures.removeAll(Collections.singleton(null));
            // Check if all pictures have a timecode
            boolean timedPictures = true;
            // Timeline mode needs every timecode to be zero or more and at least one above zero.
            // For example times 0, 4000 and 9000 give timedPictures true and lastElapsedTime 9000,
            // while a single -1 stops the scan and falls back to manual order.
            long lastElapsedTime = 0;
            for (Picture picture : mPictures) {
                if (picture.time < 0) {
                    timedPictures = false;
                    break;
                } else if (picture.time > lastElapsedTime) {
                    lastElapsedTime = picture.time;
                }
            }

            // Order pictures
            if (timedPictures && lastElapsedTime > 0) {
                // Temporal ordering
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture lhs, Picture rhs) {
                        // Ascending by timecode; equal timecodes compare as 0, and
                        // Collections.sort is stable, so such pictures keep their list order.
                        if (lhs.time > rhs.time) {
                            return 1;
                        } else if (lhs.time < rhs.time) {
                            return -1;
                        }
                        return 0;
                    }
                });
                if (mPictures.size() > 0) {
                    // After sorting, the last picture carries the largest timecode, which becomes
                    // the Timer's span; a sound loaded later replaces this Timer with one built
                    // from the sound's duration.
                    lastElapsedTime = mPictures.get(mPictures.size() - 1).time;
                }
                mTimer = new Timer(
                        Timer.State.RESET,
                        lastElapsedTime,
                        lastElapsedTime,
                        Long.MIN_VALUE,
                        lastElapsedTime);
                // In timeline mode the page is chosen by loadPicture from the elapsed time, so
                // swiping is turned off and the previous/next buttons are not shown.
                mViewPager.setSwipeable(false);
            } else {
                // Manual ordering
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture lhs, Picture rhs) {
                        // Ascending by the order field; the difference is negative, zero or
                        // positive as compare requires.
                        return lhs.order - rhs.order;
                    }
                });
                // Previous/next buttons appear only in manual mode and only when there is more
                // than one picture to page through.
                if (mPictures.size() > 1) {
                    mFabPrevious.show();
                    mFabNext.show();
                }
            }

            // The adapter still holds the empty list given at construction while mPictures now
            // refers to the copy, so the adapter's reference is swapped before
            // notifyDataSetChanged.
            mAdapter.mPictures = mPictures;
            // The page dots are hidden for zero or one picture.
            if (mPictures != null && mPictures.size() > 1)
                mViewPagerIndicator.setVisibility(View.VISIBLE);
            else
                mViewPagerIndicator.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();

            // Player controls appear whenever there is something to play, a timeline or a sound,
            // and the standalone fullscreen continue button is hidden because the fullscreen
            // controls carry their own continue button.
            if (mTimer != null || module.sound != null) {
                view.findViewById(R.id.controls).setVisibility(View.VISIBLE);
                view.findViewById(R.id.fullscreen_controls).setVisibility(View.VISIBLE);
                view.findViewById(R.id.fullscreen_fab_continue).setVisibility(View.GONE);
                // With autoplay the timer starts or the sound download begins at once; otherwise
                // both play buttons are animated, and onClick releases those animators on the
                // first press.
                if (module.autoplay) {
                    startPlayer();
                } else {
                    mPlayAnimator.start();
                    mFullscreenPlayAnimator.start();
                }
            }

            // A caption shared by all pictures is rendered from Markdown with clickable links into
            // the text card; without text the activity is asked for sensor landscape instead, and
            // any exception from that request, such as with no attached activity, is only logged.
            if (!Strings.isNullOrEmpty(module.text)) {
                // Add caption for all pictures
                MarkdownUtils.applyMarkdown(mTextView, module.text);
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
                view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
            } else {
                try {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } catch (Exception e) {
                    Log.e(TAG, "Error setting screen orientation", e);
                }
            }
        }
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // Styles the widgets of both layouts by id regardless of which set is active; it calls
        // getView directly, so it may only run while the fragment's view exists, and only the
        // fullscreen background waits for mFullscreen to be looked up.
        if (mFullscreen != null) {
            mFullscreen.setBackgroundColor(Theme.getInstance().colorPrimaryLight);
        }
        Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fab_play));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fab_previous));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fab_next));
        Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_play));
        Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fullscreen_controls_fab_continue));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_previous));
        Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_next));
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply((SeekBar) getView().findViewById(R.id.player_seekbar));
        Theme.getInstance().apply((SeekBar) getView().findViewById(R.id.fullscreen_player_seekbar));
    }

    @Override
    protected void setOrientation() {
        try {
            // Allows every sensor orientation for this module; an exception, for instance with no
            // attached activity, is logged and ignored.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } catch (Exception e) {
            Log.e(TAG, "Error setting screen orientation", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The inherited landscape flag is read before and after the super call so the layout is
        // swapped only when that call changed it; a configuration change that keeps the
        // orientation leaves the views alone.
        boolean oldOrientation = landscape;
        super.onConfigurationChanged(newConfig);
        if (oldOrientation != landscape) {
            switchFullscreen(landscape);
        }
    }

    /**
     * Start the player
     */
    private void startPlayer() {
        // Takes the direct path when a player is already loaded or when there is no sound to load,
        // which is pure timeline mode; otherwise the sound must be downloaded first.
        if (mMediaPlayer != null || module.sound == null) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
            if (mTimer != null) {
                // An expired Timer, left by stopPlayer or releasePlayer, is reset so playback
                // restarts from zero; each Timer call returns the Timer to keep, so the result is
                // stored back into mTimer.
                if (mTimer.isExpired()) {
                    mTimer.reset();
                }
                mTimer = mTimer.start();
            }
            if (handler != null) {
                // post runs the update task right away, and it keeps reposting itself until
                // removed.
                handler.post(mUpdateTimeTask);
            }
            updatePlayButton(true);
            return;
        }
        // Only one download is kept pending; an earlier request is cancelled before a new one
        // starts.
        if (mRequest != null) {
            mRequest.cancel(true);
        }

        mProgress.setVisibility(View.VISIBLE);
        // Picks the best source for the module's sound resource and downloads it to a file; the
        // progress bar of the active layout stays visible until the callback fires.
        String bestAvailableUri = ResourceLoader.getBestAvailableResource(getActivity(),
                DataProvider.getResource(module.sound));
        mRequest = ResourceLoader.downloadFile(getActivity(), bestAvailableUri);
        mRequest.setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                // Hidden on success and failure alike; on failure result is null and no player is
                // created, so the next press on play starts the download again.
                mProgress.setVisibility(View.GONE);
                if (result != null) {
                    mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(result));
                    // MediaPlayer.create returns null when the file cannot be prepared, leaving
                    // the fragment without a player.
                    if (mMediaPlayer == null) {
                        return;
                    }
                    // In timeline mode the Timer is rebuilt with the sound's duration in ms, so
                    // progress and seeking run over the sound's length rather than the last
                    // picture's timecode; pictures up to 9000 ms with a 30000 ms sound give a 30 s
                    // timeline.
                    if (mTimer != null) {
                        int duration = mMediaPlayer.getDuration();
                        mTimer = new Timer(
                                Timer.State.RESET,
                                duration,
                                duration,
                                Long.MIN_VALUE,
                                duration);
                    }
                    mMediaPlayer.setOnErrorListener(DiaporamaModuleFragment.this);
                    mMediaPlayer.setOnCompletionListener(DiaporamaModuleFragment.this);
                    // Calling startPlayer again now takes the direct branch because mMediaPlayer
                    // is set; if the fragment is no longer resumed the player is kept but not
                    // started, and the next press on play starts it.
                    if (isResumed()) startPlayer();
                }
            }
        });
    }

    /**
     * Pause player
     */
    private void pausePlayer() {
        // Pauses without releasing, so playback resumes from the same position; unlike stopPlayer
        // the loaded sound is kept.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
        if (mTimer != null) {
            mTimer = mTimer.pause();
        }
        if (handler != null) {
            handler.removeCallbacks(mUpdateTimeTask);
        }
        // Forces the icon back to play even if mIsPlaying did not change.
        updatePlayButton(true);
    }

    /**
     * Seeks to a specific position in time
     *
     * @param time in ms
     */
    private void seekTo(long time) {
        // Both clocks move to the same time; the MediaPlayer takes int milliseconds, so the value
        // is narrowed. When a Timer exists its length wins for the seekbar, otherwise the sound's
        // duration, and with neither the length stays 0.
        long length = 0;
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) time);
            length = mMediaPlayer.getDuration();
        }
        if (mTimer != null) {
            mTimer = mTimer.seekTo(time);
            length = mTimer.getLength();
        }
        updateProgress(time, length);
    }

    /**
     * Pause and reset player
     */
    private void stopPlayer() {
        // Releases the player entirely, so the next startPlayer downloads and creates a new one;
        // the Timer is expired, which makes startPlayer reset it to zero next time.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mTimer != null) {
            mTimer = mTimer.expire();
        }
        if (handler != null) {
            handler.removeCallbacks(mUpdateTimeTask);
        }
        updatePlayButton(true);
    }

    /**
     * Release player
     */
    private void releasePlayer() {
        // Teardown for onDestroyView: the completion listener is cleared before release so
        // onCompletion does not run during teardown, and unlike stopPlayer the play button is not
        // touched because its view is going away.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mTimer != null) {
            mTimer = mTimer.expire();
        }
        if (handler != null) {
            handler.removeCallbacks(mUpdateTimeTask);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns false, reporting the error as unhandled; by MediaPlayer's contract that also
        // leads to the OnCompletionListener being called.
        stopPlayer();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of the sound the player is paused and both the player and the Timer are
        // rewound to 0, which also sets the seekbar back to its start.
        pausePlayer();
        if (handler != null) {
            handler.removeCallbacks(mUpdateTimeTask);
        }
        seekTo(0);
    }

    private void updatePlayButton(boolean force) {
        // Only the MediaPlayer's state counts, so a running Timer without sound leaves mIsPlaying
        // false. The icon is rewritten only when that state flips or when force is set, which
        // keeps the 200 ms loop from setting the image on every tick.
        boolean old = mIsPlaying;
        mIsPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
        if (old != mIsPlaying || force) {
            if (mIsPlaying) {
                mFabPlay.setImageResource(R.drawable.ic_pause);
            } else {
                mFabPlay.setImageResource(R.drawable.ic_play);
            }
        }
    }

    @Override
    public void onPause() {
        // Pausing before super keeps sound and timeline from running while the fragment is not in
        // front.
        pausePlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending sound download and drops the reference, then frees the player, stops
        // the update loop and ends both play button animations before the views go away.
        if (mRequest != null) {
            mRequest.cancel(true);
            mRequest = null;
        }
        releasePlayer();
        if (mPlayAnimator != null) {
            mPlayAnimator.release();
        }
        if (mFullscreenPlayAnimator != null) {
            mFullscreenPlayAnimator.release();
        }
        super.onDestroyView();
    }

    /**
     * Switch between fullscreen and non fullscreen
     *
     * @param value the new value
     */
    private void switchFullscreen(boolean value) {
        // Does nothing until onViewCreated has found the fullscreen container.
        if (mFullscreen == null) {
            return;
        }
        // Rebinds every view field to the fullscreen or the normal widget set, so later calls such
        // as updatePlayButton and updateProgress act only on the visible controls. Leaving
        // fullscreen makes the container INVISIBLE rather than GONE.
        if (value) {
            mFullscreen.setVisibility(View.VISIBLE);
            mViewPager = (ViewPager) getView().findViewById(R.id.fullscreen_viewpager);
            mViewPagerIndicator = (CirclePageIndicator) getView().findViewById(R.id.fullscreen_viewpager_indicator);
            mProgress = (ProgressBar) getView().findViewById(R.id.fullscreen_progress);
            mFabPlay = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_play);
            mFabPrevious = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_previous);
            mFabNext = (FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_next);
            mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fullscreen_controls_fab_continue);
            mPlayerSeekbar = (SeekBar) getView().findViewById(R.id.fullscreen_player_seekbar);
        } else {
            mFullscreen.setVisibility(View.INVISIBLE);
            mViewPager = (ViewPager) getView().findViewById(R.id.viewpager);
            mViewPagerIndicator = (CirclePageIndicator) getView().findViewById(R.id.viewpager_indicator);
            mProgress = (ProgressBar) getView().findViewById(R.id.progress);
            mFabPlay = (FloatingActionButton) getView().findViewById(R.id.fab_play);
            mFabPrevious = (FloatingActionButton) getView().findViewById(R.id.fab_previous);
            mFabNext = (FloatingActionButton) getView().findViewById(R.id.fab_next);
            mFabContinue = (FloatingActionButton) getView().findViewById(R.id.fab_continue);
            mPlayerSeekbar = (SeekBar) getView().findViewById(R.id.player_seekbar);
        }
        mTextView = (TextView) getView().findViewById(R.id.text);
        mFabPlay.setOnClickListener(this);
        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        // The standalone fullscreen continue button is not held in a field, so it is wired here on
        // every switch.
        getView().findViewById(R.id.fullscreen_fab_continue).setOnClickListener(this);
        mPlayerSeekbar.setOnSeekBarChangeListener(this);

        // The same adapter is attached to whichever pager is now active, so both pagers show one
        // shared picture list.
        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        // The Timer is kept aside because the ordering pass below may build a fresh one; it is put
        // back afterwards so a rotation keeps the playback position and any sound-based length.
        Timer previousTimer = mTimer;
        // Repeats the ordering rules of onViewCreated on the current list; on the first call from
        // onViewCreated the list is still empty and the pass creates no Timer.
        if (mPictures != null) {
            // Check if all pictures have a timecode
            boolean timedPictures = true;
            long lastElapsedTime = 0;
            for (Picture picture : mPictures) {
                if (picture.time < 0) {
                    timedPictures = false;
                    break;
                } else if (picture.time > lastElapsedTime) {
                    lastElapsedTime = picture.time;
                }
            }

            // Order pictures
            if (timedPictures && lastElapsedTime > 0) {
                // Temporal ordering
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture lhs, Picture rhs) {
                        if (lhs.time > rhs.time) {
                            return 1;
                        } else if (lhs.time < rhs.time) {
                            return -1;
                        }
                        return 0;
                    }
                });
                if (mPictures.size() > 0) {
                    lastElapsedTime = mPictures.get(mPictures.size() - 1).time;
                }
                mTimer = new Timer(
                        Timer.State.RESET,
                        lastElapsedTime,
                        lastElapsedTime,
                        Long.MIN_VALUE,
                        lastElapsedTime);
                // Turns off swiping on the pager that has just become active.
                mViewPager.setSwipeable(false);
            } else {
                // Manual ordering
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture lhs, Picture rhs) {
                        return lhs.order - rhs.order;
                    }
                });
                // Shows the buttons of the newly bound set; the other set keeps whatever
                // visibility it had.
                if (mPictures.size() > 1) {
                    mFabPrevious.show();
                    mFabNext.show();
                }
            }
        }
        if (previousTimer != null) {
            mTimer = previousTimer;
        }
        mAdapter.mPictures = mPictures;
        if (mPictures != null && mPictures.size() > 1)
            mViewPagerIndicator.setVisibility(View.VISIBLE);
        else
            mViewPagerIndicator.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        // Forces the newly bound play button's icon to match the player, since the earlier set's
        // button received the last update.
        updatePlayButton(true);
        applyTheme();
    }

    /**
     * Load previous picture
     */
    private void loadPreviousPicture() {
        if (mAdapter == null || mViewPager == null)
            return;
        // Wraps around: from the first page it jumps to the last, so with 3 pictures index 0 goes
        // to 2.
        int current = mViewPager.getCurrentItem();
        if (current <= 0) {
            current = mAdapter.getCount() - 1;
        } else {
            current--;
        }
        mViewPager.setCurrentItem(current);
    }

    /**
     * Load next picture
     */
    private void loadNextPicture() {
        if (mAdapter == null || mViewPager == null)
            return;
        int current = mViewPager.getCurrentItem();
        // Wraps the other way: past the last page it returns to 0, so with 3 pictures index 2 goes
        // to 0.
        if (current >= mAdapter.getCount() - 1) {
            current = 0;
        } else {
            current++;
        }
        mViewPager.setCurrentItem(current);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the user lets go of the thumb, not on every drag step. The thumb
        // position is scaled to ms, so progress 50 of max 100 on a 12000 ms Timer seeks to 6000;
        // the Timer's length takes precedence over the sound's duration.
        if (mPlayerSeekbar == null)
            return;
        if (mTimer != null) {
            seekTo(seekBar.getProgress() * mTimer.getLength() / mPlayerSeekbar.getMax());
        } else if (mMediaPlayer != null) {
            seekTo(seekBar.getProgress() * mMediaPlayer.getDuration() / mPlayerSeekbar.getMax());
        }
    }

    private void updateProgress(long currentPosition, long max) {
        updatePlayButton(false);
        if (mPlayerSeekbar != null) {
            // Scales the position to the seekbar range in float, so 3000 of 12000 ms with a max of
            // 100 gives 25.
            int progress = (int) ((((float) currentPosition) / max) * mPlayerSeekbar.getMax());
            mPlayerSeekbar.setProgress(progress);
        }
    }

    private void loadPicture(long time) {
        // Negative times and a missing list are ignored.
        if (time < 0 || mPictures == null)
            return;

        // The first picture is the default, and each later one whose timecode is at or before time
        // and not earlier than the current choice replaces it. With the list sorted by time this
        // is the last picture already reached: for timecodes 0, 4000 and 9000 and time 5000 the
        // result is index 1, and a time before the first timecode still gives index 0.
        Picture nearestPicture = null;
        int nearestPictureIndex = -1;
        for (int i = 0; i < mPictures.size(); i++) {
            Picture picture = mPictures.get(i);
            if (nearestPicture == null) {
                nearestPicture = picture;
                nearestPictureIndex = i;
            } else if (time >= picture.time && picture.time >= nearestPicture.time) {
                nearestPicture = picture;
                nearestPictureIndex = i;
            }
        }
        // The pager moves only when the chosen index changes, so the 200 ms loop does not reset
        // the page on each tick; mPictureIndex starts at 0, the pager's first page.
        if (nearestPictureIndex >= 0 && nearestPictureIndex != mPictureIndex) {
            mPictureIndex = nearestPictureIndex;
            mViewPager.setCurrentItem(mPictureIndex);
        }
    }

    /**
     * Builds one page per picture on demand; the fragment replaces the public mPictures list and
     * then calls notifyDataSetChanged.
     */
    public static class PicturePagerAdapter extends PagerAdapter {
        public List<Picture> mPictures;
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        public PicturePagerAdapter(Context context, ArrayList<Picture> pictures) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPictures = pictures;
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a freshly inflated item whose view also serves as the page key returned
            // to the pager.
            View itemView = mLayoutInflater.inflate(R.layout.pager_picture_item, container, false);
            Picture picture = mPictures.get(position);
            TextView caption = (TextView) itemView.findViewById(R.id.caption);
            TextView credits = (TextView) itemView.findViewById(R.id.credits);
            ImageView img = (ImageView) itemView.findViewById(R.id.picture);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Resource resource = DataProvider.getResource(picture.file);
            // The image is loaded only when the picture's file resolves to a resource; otherwise
            // the page shows no image.
            if (resource != null) {
                ResourceLoader.loadPictureResource(mContext, resource, img);
            }
            // Caption and credits are filled and made visible only when present; otherwise they
            // keep the visibility set in the item layout.
            if (!Strings.isNullOrEmpty(picture.caption)) {
                caption.setText(picture.caption);
                caption.setVisibility(View.VISIBLE);
                caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
            }
            if (!Strings.isNullOrEmpty(picture.credits)) {
                credits.setText(picture.credits);
                credits.setVisibility(View.VISIBLE);
            }
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned as the key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View o, Object object) {
            // A page key is its own view, so identity comparison is enough.
            return o == object;
        }
    }

    @Override
    public void onClick(View v) {
        // Both play buttons behave alike. The first press stops the attention animations; then,
        // when neither the sound nor the Timer is running, playback starts, and otherwise it
        // pauses.
        if (v.getId() == R.id.fab_play || v.getId() == R.id.fullscreen_fab_play) {
            if (mPlayAnimator != null) {
                mPlayAnimator.release();
            }
            if (mFullscreenPlayAnimator != null) {
                mFullscreenPlayAnimator.release();
            }
            if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                if (mTimer == null || !mTimer.isRunning()) {
                    startPlayer();
                    return;
                }
            }
            pausePlayer();
        } else if (v.getId() == R.id.fab_previous || v.getId() == R.id.fullscreen_fab_previous) {
            loadPreviousPicture();
        } else if (v.getId() == R.id.fab_next || v.getId() == R.id.fullscreen_fab_next) {
            loadNextPicture();
        } else if (v.getId() == R.id.fab_continue ||
                v.getId() == R.id.fullscreen_controls_fab_continue || v.getId() == R.id.fullscreen_fab_continue) {
            // Pauses before handing over to the next module so neither sound nor timeline keeps
            // running behind it.
            pausePlayer();
            loadNextModule();
        }
    }
}
