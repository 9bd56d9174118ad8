/*
 * Builds a score result screen. The title and a sound come from the score, and below them sit a
 * pager of pictures, optional markdown text, and an optional player. onViewCreated reads the
 * module and calls loadScore. It then filters and sorts a copy of the pictures and chooses between
 * a timed slideshow, driven by a Timer, and a manual one, sorted by order. startPlayer,
 * pausePlayer, seekTo, stopPlayer and releasePlayer share mMediaPlayer, mTimer and the inherited
 * handler. Starting posts mUpdateTimeTask every 200 ms, which moves the seekbar and, when timed,
 * turns pages to match elapsed time. The sound is downloaded asynchronously first, and the player
 * only exists after that callback.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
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
import java.util.Iterator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;
import net.melvirix.android.jade.ui.widgets.ViewPager;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.Timer;

/**
 * Handles its own button clicks, seekbar releases, and the media player's error and completion
 * events.
 */
public class ScoreDiaporamaModuleFragment extends ModuleFragment<ScoreDiaporamaModule> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private final static String TAG = ScoreDiaporamaModuleFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;
    private FloatingActionButton mFabPlay;
    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabContinue;
    private ProgressBar mProgress;
    private TextView mTextView;
    private SeekBar mPlayerSeekbar;
    /**
     * Shares its picture list with the fragment, which swaps in the filtered and sorted list after
     * setup.
     */
    private PicturePagerAdapter mAdapter;
    /**
     * Starts as the empty list handed to the adapter, then is replaced by a null-free, sorted
     * clone of the module's pictures.
     */
    private ArrayList<Picture> mPictures;
    private MediaPlayer mMediaPlayer;
    /**
     * Non-null only in timed mode. Its methods return a Timer that is stored back each time, so
     * every start, pause, seek and expire reassigns it.
     */
    private Timer mTimer;
    /**
     * The pending sound download, cancelled before a new one starts and when the view is
     * destroyed.
     */
    private Future mRequest;
    private ClickMeAnimator mPlayAnimator;
    /**
     * Page last chosen by loadPicture. Starting at 0 matches the pager's first page, so page 0 is
     * not re-selected.
     */
    private int mPictureIndex;

    public ScoreDiaporamaModuleFragment() {
    }

    /**
     * Stores both identifiers in the arguments bundle under "scenario" and "module", so they
     * survive fragment recreation.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        ScoreDiaporamaModuleFragment fragment = new ScoreDiaporamaModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_score_diaporama_module, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPagerIndicator = (CirclePageIndicator) view.findViewById(R.id.viewpager_indicator);
        mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
        mTextView = (TextView) view.findViewById(R.id.text);

        mFabPlay = (FloatingActionButton) view.findViewById(R.id.fab_play);
        mFabPrevious = (FloatingActionButton) view.findViewById(R.id.fab_previous);
        mFabNext = (FloatingActionButton) view.findViewById(R.id.fab_next);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mPlayerSeekbar = (SeekBar) view.findViewById(R.id.player_seekbar);

        // Animates the play button as a hint until it is clicked or the view is destroyed.
        mPlayAnimator = new ClickMeAnimator(mFabPlay);

        mPictures = new ArrayList<>();
        // The adapter first sees an empty list, so the pager can be wired up before module data is
        // examined.
        mAdapter = new PicturePagerAdapter(getActivity(), mPictures);

        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        mFabPlay.setOnClickListener(this);
        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        mPlayerSeekbar.setOnSeekBarChangeListener(this);

        // Without a module, only the theme is applied and the pager stays empty.
        if (module != null) {
            loadScore();
            if (!Strings.isNullOrEmpty(module.text)) {
                MarkdownUtils.applyMarkdown(mTextView, module.text);
                mTextView.setMovementMethod(LinkMovementMethod.getInstance());
                view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
            }
            if (module.pictures != null) {
                // Cloning lets the null removal and sorting below leave the module's own list
                // untouched.
                mPictures = (ArrayList<Picture>) module.pictures.clone();
            }
            // Pictures that are null are dropped so the time checks and comparators never
            // dereference null.
            mPictures.removeAll(Collections.singleton(null));
            // Example: times 0, 2500, 4000 give isTimed true and length 4000. Times 0 and -1 make
            // the show untimed. An empty list keeps length 0 and also falls to the untimed branch.
            long length = 0;
            boolean isTimed = true;

            Iterator<Picture> it = mPictures.iterator();
            while (it.hasNext()) {
                // If picture has timing information, we'll consider the
                // diaporama to be time-dependent.
                Picture v = it.next();
                // If at least one picture does not have timing information,
                // we consider it to be a standard diaporama, and reset the
                // isTimed toggle.
                if (v.time < 0) {
                    isTimed = false;
                    break;
                } else if (v.time > length) {
                    length = v.time;
                }
            }

            // Requiring length > 0 means pictures whose times are all 0 become a plain slideshow,
            // not a zero-length timer.
            if (isTimed && length > 0) { // the module contains timing info: play it like a movie!
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture lhs, Picture rhs) {
                        // Relational tests rather than subtraction keep the result within -1..1
                        // whatever the size of the time values.
                        if (lhs.time > rhs.time) return 1;
                        else if (lhs.time < rhs.time) return -1;
                        else return 0;
                    }
                });

                if (mPictures.size() > 0) length = mPictures.get(mPictures.size() - 1).time;

                // This timer spans up to the latest picture time. If a sound later loads, the
                // timer is rebuilt from the sound's duration.
                mTimer = new Timer(Timer.State.RESET, length, length, Long.MIN_VALUE, length);
                // Swiping is off so the pages only follow the timer.
                mViewPager.setSwipeable(false);
            } else {
                Collections.sort(mPictures, new Comparator<Picture>() {
                    @Override
                    public int compare(Picture lhs, Picture rhs) {
                        // Untimed pictures are shown in ascending order value.
                        return lhs.order - rhs.order;
                    }
                });
                if (mPictures.size() > 1) {
                    mFabPrevious.show();
                    mFabNext.hide();
                }
            }

            // The adapter gets the new list object, so notifyDataSetChanged is needed for the
            // pager to rebuild its pages.
            mAdapter.mPictures = mPictures;
            if (mPictures.size() > 1) {
                mViewPagerIndicator.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();

            // The player panel appears when there is either a timeline or a sound. Autoplay starts
            // it at once; otherwise the play button is animated to draw a tap.
            if (mTimer != null || module.sound != null) {
                view.findViewById(R.id.player).setVisibility(View.VISIBLE);
                if (module.autoplay) {
                    startPlayer();
                } else {
                    mPlayAnimator.start();
                }
            }
        }
        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabPlay);
        Theme.getInstance().applyPrimary(mFabPrevious);
        Theme.getInstance().applyPrimary(mFabNext);
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
        Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
        Theme.getInstance().applyForCardviewText(mTextView);
        Theme.getInstance().apply(mPlayerSeekbar);
    }

    /**
     * Works in two passes when there is a sound. The first call downloads the file and returns,
     * and the callback creates mMediaPlayer and calls back in, which then takes the else branch.
     * Without a sound, only the timer is started.
     */
    private void startPlayer() {
        if (mMediaPlayer == null && module.sound != null) {
            // Cancelling an older download keeps two callbacks from each creating a player.
            if (mRequest != null) {
                mRequest.cancel(true);
            }

            mProgress.setVisibility(View.VISIBLE);

            String soundFile = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.sound));
            mRequest = ResourceLoader.downloadFile(getActivity(), soundFile);
            mRequest.setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File file) {
                    mProgress.setVisibility(View.GONE);
                    if (file != null) {
                        // MediaPlayer.create returns null when the file cannot be prepared. Then
                        // nothing plays, and the next play press downloads again.
                        mMediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                        if (mMediaPlayer == null) return;
                        // In timed mode the timeline is rebuilt from the sound's duration in
                        // milliseconds, so picture times are matched against audio time.
                        if (mTimer != null) {
                            long length = (long) (mMediaPlayer.getDuration());
                            mTimer = new Timer(Timer.State.RESET, length, length, Long.MIN_VALUE, length);
                        }
                        mMediaPlayer.setOnErrorListener(ScoreDiaporamaModuleFragment.this);
                        mMediaPlayer.setOnCompletionListener(ScoreDiaporamaModuleFragment.this);
                        // Playback only begins if the fragment is still resumed. Otherwise the
                        // next play press starts the already created player.
                        if (isResumed()) startPlayer();
                    }
                }
            });
        } else {
            if (mMediaPlayer != null) mMediaPlayer.start();
            if (mTimer != null) {
                // An expired timer, after stop or release, is reset so playing again starts from
                // zero.
                if (mTimer.isExpired()) mTimer.reset();
                mTimer = mTimer.start();
            }
            // Starts the periodic progress and page updates.
            if (handler != null) handler.post(mUpdateTimeTask);
            updatePlayButton();
        }
    }

    private void pausePlayer() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
        // Pause keeps the timer's elapsed time, so a later start continues from there.
        if (mTimer != null) mTimer = mTimer.pause();
        if (handler != null) handler.removeCallbacks(mUpdateTimeTask);
        updatePlayButton();
    }

    /**
     * Takes a position in milliseconds. When both sources exist, the timer's length is used for
     * the progress ratio.
     */
    private void seekTo(long position) {
        long length = 0;
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) position);
            length = mMediaPlayer.getDuration();
        }
        if (mTimer != null) {
            mTimer = mTimer.seekTo(position);
            length = mTimer.getLength();
        }
        updateProgress(position, length);
    }

    /**
     * Releasing the player means the next start has to download and create it again.
     */
    private void stopPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mTimer != null) mTimer = mTimer.expire();
        if (handler != null) handler.removeCallbacks(mUpdateTimeTask);
        updatePlayButton();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayer();
        // Returning false makes the media player also report completion, and onCompletion copes
        // because mMediaPlayer is already null.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        pausePlayer();
        if (handler != null) handler.removeCallbacks(mUpdateTimeTask);
        // Rewinds both sources and the seekbar so the next play starts from the beginning.
        seekTo(0);
    }

    private void updatePlayButton() {
        // Shows pause while either source is running and play otherwise.
        if ((mMediaPlayer != null && mMediaPlayer.isPlaying()) || (mTimer != null && mTimer.isRunning())) {
            mFabPlay.setImageResource(R.drawable.ic_pause);
        } else {
            mFabPlay.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Three score sources. "experience" adds DataProvider's score to the first value of the
     * running total. "track" adds the current track's score to that same total, and shows nothing
     * if there is no current track. Any other type rates this module's own correct/total ratio.
     */
    private void loadScore() {
        if ("experience".equals(module.scoreType)) {
            // score for whole hunt
            int score = DataProvider.getScore();
            Pair<Integer, Integer> previousScore = callbacks.getTotalScore();
            if (previousScore != null) score += previousScore.first;
            setActionBarTitle(getString(R.string.score_template, score));
            playAudio(R.raw.result_good, false);
        } else if ("track".equals(module.scoreType)) {
            // score for a single track
            Track currentTrack = DataProvider.getTrack(DataProvider.getCurrentTrack());
            if (currentTrack != null) {
                int score = currentTrack.score;
                Pair<Integer, Integer> previousScore = callbacks.getTotalScore();
                if (previousScore != null) score += previousScore.first;
                setActionBarTitle(getString(R.string.score_template, score));
                playAudio(R.raw.result_good, false);
            }
        } else {
            // score for this module only
            Pair<Integer, Integer> score = callbacks.getScore();
            // Math.max avoids division by zero. Example: 3 of 4 gives 0.75, rated good. 1 of 3
            // gives about 0.333, rated average. 0 of 0 gives 0/1 = 0, rated bad.
            float ratio = (float) score.first / Math.max(score.second, 1);
            if (ratio >= 0.75) {
                setActionBarTitle(getString(R.string.score_result_good_title));
                playAudio(R.raw.result_good, false);
            } else if (ratio >= 0.33) {
                setActionBarTitle(getString(R.string.score_result_average_title));
                playAudio(R.raw.result_average, false);
            } else {
                setActionBarTitle(getString(R.string.score_result_bad_title));
                playAudio(R.raw.result_bad, false);
            }
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // Clearing the completion listener before release stops onCompletion from seeking a
            // player that is being torn down.
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mTimer != null) mTimer = mTimer.expire();
        if (handler != null) handler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses sound and timer, so playback does not continue in the
        // background.
        pausePlayer();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling the download keeps its callback from creating a player after the view is
        // gone.
        if (mRequest != null) {
            mRequest.cancel(true);
            mRequest = null;
        }
        releasePlayer();
        if (mPlayAnimator != null) {
            mPlayAnimator.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_play) {
            if (mPlayAnimator != null) {
                // The hint animation stops after the first tap on play.
                mPlayAnimator.release();
            }
            if ((mMediaPlayer != null && mMediaPlayer.isPlaying()) || (mTimer != null && mTimer.isRunning())) {
                pausePlayer();
            } else {
                startPlayer();
            }
        } else if (v.getId() == R.id.fab_previous) {
            loadPreviousPicture();
        } else if (v.getId() == R.id.fab_next) {
            loadNextPicture();
        } else if (v.getId() == R.id.fab_continue) {
            // Pausing first keeps the sound and updates from running while the next module loads.
            pausePlayer();
            loadNextModule();
        }
    }

    private void loadPreviousPicture() {
        if (mAdapter != null && mViewPager != null) {
            int pagePosition = mViewPager.getCurrentItem();
            // Wraps around: from the first page it jumps to the last.
            if (pagePosition <= 0) {
                pagePosition = mAdapter.getCount() - 1;
            } else {
                pagePosition -= 1;
            }
            mViewPager.setCurrentItem(pagePosition);
        }
    }


    private void loadNextPicture() {
        if (mAdapter != null && mViewPager != null) {
            int pagePosition = mViewPager.getCurrentItem();
            // Wraps around: from the last page it goes back to the first.
            if (pagePosition >= mAdapter.getCount() - 1) {
                pagePosition = 0;
            } else {
                pagePosition += 1;
            }
            mViewPager.setCurrentItem(pagePosition);
        }
    }

    @Override
    protected void updateActionBar() {
        setActionBarTitle(null);
    }

    /**
     * Dragging does not move playback; only releasing the thumb seeks, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mPlayerSeekbar == null) {
            return;
        }
        if (mTimer != null) {
            // Multiplying before dividing keeps precision. Example: progress 250 of max 1000 with
            // an 8000 ms length seeks to 2000 ms.
            long seekTimestamp = seekBar.getProgress() * mTimer.getLength() / mPlayerSeekbar.getMax();
            seekTo(seekTimestamp);
        } else if (mMediaPlayer != null) {
            long seekTimestamp = seekBar.getProgress() * mMediaPlayer.getDuration() / mPlayerSeekbar.getMax();
            seekTo(seekTimestamp);
        }
    }

    private void updateProgress(long currentPosition, long duration) {
        updatePlayButton();
        if (mPlayerSeekbar == null) {
            return;
        }
        // Example: 3000 ms of 12000 with a seekbar max of 100 sets progress to 25.
        float progress = (float) currentPosition / duration;
        int mSeekMax = mPlayerSeekbar.getMax();
        mPlayerSeekbar.setProgress((int) (progress * mSeekMax));
    }

    /**
     * Picks the last picture whose time is at or before elapsed. Because the list is sorted by
     * time, each qualifying picture replaces the previous pick. Example: times 0, 3000, 7000 and
     * elapsed 5000 give index 1. Before the first time, the first picture stays selected.
     */
    private void loadPicture(long elapsed) {
        if (elapsed < 0) {
            return;
        }
        Picture nearest = null;
        int index = -1;
        for (int i = 0; i < mPictures.size(); i++) {
            Picture current = mPictures.get(i);
            if (nearest == null ||
                    (elapsed >= current.time && current.time >= nearest.time)) {
                nearest = current;
                index = i;
            }
        }
        // The page only changes when the index differs, so the 200 ms ticks do not keep
        // re-selecting the current page.
        if (index >= 0 && index != mPictureIndex) {
            mPictureIndex = index;
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * In timed mode it drives both the seekbar and the page. With only a sound, it just moves the
     * seekbar.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mTimer != null) {
                updateProgress(mTimer.getElapsedTime(), mTimer.getLength());
                loadPicture(mTimer.getElapsedTime());
            } else if (mMediaPlayer != null) {
                updateProgress(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
            }
            // Reposts itself every 200 ms until pause, stop, completion or release removes it from
            // the handler.
            if (handler != null) handler.postDelayed(this, 200);
        }
    };

    /**
     * Builds one page per picture when the pager asks for it and removes it when destroyed. The
     * inflated view itself is the page key that isViewFromObject compares.
     */
    public static class PicturePagerAdapter extends PagerAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        /**
         * Public so the fragment can swap in its list, and the fragment calls notifyDataSetChanged
         * afterwards.
         */
        public List<Picture> mPictures;

        public PicturePagerAdapter(Context context, ArrayList<Picture> pictures) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPictures = pictures;
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_picture_item, container, false);
            final Picture picture = mPictures.get(position);

            TextView caption = (TextView) itemView.findViewById(R.id.caption);
            TextView credits = (TextView) itemView.findViewById(R.id.credits);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.picture);
            Resource pictureRes = DataProvider.getResource(picture.file);
            // A picture whose file has no resource leaves its image view empty.
            if (pictureRes != null) {
                ResourceLoader.loadPictureResource(mContext, pictureRes, imageView);
            }
            // Caption and credits are shown only when non-empty. The caption gets the theme's
            // translucent primary color behind it.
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
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
