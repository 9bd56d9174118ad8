/*
 * Shows a video module: an optional markdown text card plus a video player that is either embedded
 * or fills the screen. The video resource is downloaded to a local file through ResourceLoader and
 * handed to a MediaPlayerWrapper, which draws into whichever of two TextureViews is current. A
 * task repeating every 200 ms keeps both seek bars and the play icons in step with the player. A
 * delayed task hides the fullscreen controls two seconds after the last touch. Play buttons toggle
 * between pausing and initPlayer(true), while continue buttons release the player and load the
 * next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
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

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.media.MediaPlayerWrapper;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.VideoModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Serves as its own listener for clicks, both seek bars, player errors, completion and video size
 * changes, and the surface texture of the current TextureView. switchFullscreen detaches the
 * previous view before attaching the new one, so only one view reports surface events here at a
 * time.
 */
public class VideoModuleFragment extends ModuleFragment<VideoModule> implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {
	private static final String TAG = "VideoModuleFragment";

	/**
	 * Milliseconds the fullscreen controls stay visible after the last showControls call before
	 * mHideControlsTask hides them.
	 */
	private static final int AUTO_HIDE_CONTROLS_DELAY = 2000;

	private View mFullscreenUI;
	private View mFullscreenControls;
	/**
	 * Either mVideoView or mFullscreenVideoView. Only switchFullscreen assigns it, and it decides
	 * which view supplies the player's surface.
	 */
	private TextureView mCurrentTextureView;
	private TextureView mVideoView;
	private TextureView mFullscreenVideoView;
	private ImageView mThumbnailView;
	private ProgressBar mProgress;
	private TextView mTextView;
	private FloatingActionButton mFabPlay;
	private FloatingActionButton mFullscreenFabPlay;
	private View mFullscreenEndControls;
	private FloatingActionButton mFullscreenEndFabPlay;
	private SeekBar mPlayerSeekbar;
	private SeekBar mFullscreenPlayerSeekbar;

	/**
	 * Resolved from module.video. While it is null the player is never shown and initPlayer
	 * returns at once.
	 */
	private Resource mVideoResource;
	/**
	 * Local copy of the video. It stays null until a download completes, and releasePlayer resets
	 * it so the next initPlayer downloads again.
	 */
	private File mVideo;
	private MediaPlayerWrapper mMediaPlayer;
	/**
	 * Pending download. It is cancelled before a new one starts and on release.
	 */
	private Future mRequest;
	private ClickMeAnimator mPlayAnimator;
	private ClickMeAnimator mFullscreenPlayAnimator;
	private ClickMeAnimator mFullscreenEndPlayAnimator;
	/**
	 * Last play state seen by updatePlayButton, so icons and end controls change only when the
	 * state flips rather than on every 200 ms tick.
	 */
	private boolean mIsPlaying;

	/**
	 * Rescales a TextureView whenever its own layout changes, for example on rotation, so the
	 * video keeps its aspect ratio. onVideoSizeChanged covers the case where the video's
	 * dimensions change instead.
	 */
	private View.OnLayoutChangeListener mSurfaceLayoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
		                           int oldRight, int oldBottom) {
			if (mMediaPlayer != null) {
				scaleVideoSize((TextureView) v, mMediaPlayer.getPlayer().getVideoWidth(),
						mMediaPlayer.getPlayer().getVideoHeight());
			}
		}
	};

	/**
	 * Reposts itself every 200 ms as long as handler exists, even after the player is gone. Only
	 * removeCallbacks in releasePlayer ends the chain, and initPlayer removes it before posting so
	 * only one chain runs.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mMediaPlayer != null) {
				updateProgress(getPlayerPosition(), getMediaDuration());
				updatePlayButton();
			}
			if (handler != null) handler.postDelayed(mUpdateTimeTask, 200);
		}
	};

	/**
	 * Hides only the fullscreen control card; the end-of-video controls are not touched.
	 */
	private Runnable mHideControlsTask = new Runnable() {
		public void run() {
			mFullscreenControls.setVisibility(View.GONE);
		}
	};

	/**
	 * Puts the two uuids into the argument bundle under the keys "scenario" and "module".
	 */
	public static ModuleFragment newInstance(String scenarioUuid, String moduleUuid) {
		VideoModuleFragment fragment = new VideoModuleFragment();
		Bundle args = new Bundle();
		args.putString("scenario", scenarioUuid);
		args.putString("module", moduleUuid);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video_module, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mFullscreenUI = view.findViewById(R.id.fullscreen);
		mFullscreenControls = view.findViewById(R.id.fullscreen_controls);
		mFullscreenEndControls = view.findViewById(R.id.fullscreen_end_controls);
		mVideoView = (TextureView) view.findViewById(R.id.video);
		mFullscreenVideoView = (TextureView) view.findViewById(R.id.fullscreen_video);
		mThumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
		mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
		mTextView = (TextView) view.findViewById(R.id.text);
		mFabPlay = (FloatingActionButton) view.findViewById(R.id.fab_play);
		mFullscreenFabPlay = (FloatingActionButton) view.findViewById(R.id.fullscreen_fab_play);
		mFullscreenEndFabPlay = (FloatingActionButton) view.findViewById(R.id.fullscreen_end_fab_play);
		mPlayerSeekbar = (SeekBar) view.findViewById(R.id.player_seekbar);
		mFullscreenPlayerSeekbar = (SeekBar) view.findViewById(R.id.fullscreen_player_seekbar);

		mPlayAnimator = new ClickMeAnimator(mFabPlay);
		mFullscreenPlayAnimator = new ClickMeAnimator(mFullscreenFabPlay);
		mFullscreenEndPlayAnimator = new ClickMeAnimator(mFullscreenEndFabPlay);

		mFabPlay.setOnClickListener(this);
		view.findViewById(R.id.fab_continue).setOnClickListener(this);
		mFullscreenFabPlay.setOnClickListener(this);
		view.findViewById(R.id.fullscreen_fab_continue).setOnClickListener(this);
		mFullscreenEndFabPlay.setOnClickListener(this);
		view.findViewById(R.id.fullscreen_end_fab_continue).setOnClickListener(this);

		mFullscreenUI.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showControls();
				return false;
			}
		});

		mVideoView.addOnLayoutChangeListener(mSurfaceLayoutListener);
		mFullscreenVideoView.addOnLayoutChangeListener(mSurfaceLayoutListener);

		// Created before switchFullscreen below so that a surface can be attached to it. The
		// download callback builds a new one only if releasePlayer has nulled it in the meantime.
		mMediaPlayer = new MediaPlayerWrapper();
		mMediaPlayer.init(getContext());
		mMediaPlayer.getPlayer().setOnVideoSizeChangedListener(this);

		// Starts embedded. A module without text then switches to fullscreen, so a video-only
		// module fills the screen.
		switchFullscreen(false);

		mPlayerSeekbar.setOnSeekBarChangeListener(this);
		mFullscreenPlayerSeekbar.setOnSeekBarChangeListener(this);

		// Without a module, no player is set up and no theme is applied.
		if (module != null) {
			if (!Strings.isNullOrEmpty(module.text)){
				MarkdownUtils.applyMarkdown(mTextView, module.text);
				mTextView.setMovementMethod(LinkMovementMethod.getInstance());
				view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
			} else {
				switchFullscreen(true);
			}

			// The player container is made visible only when the resource resolves.
			mVideoResource = DataProvider.getResource(module.video);
			if (mVideoResource != null) {
				view.findViewById(R.id.player).setVisibility(View.VISIBLE);

				// Autoplay downloads and plays now. Otherwise the download still starts so the
				// thumbnail can appear, and all three play buttons pulse to invite a tap.
				if (module.autoplay) {
					initPlayer(true);
				} else {
					initPlayer(false);
					mPlayAnimator.start();
					mFullscreenPlayAnimator.start();
					mFullscreenEndPlayAnimator.start();
				}
			}

			applyTheme();
		}
	}

	/**
	 * Runs from onViewCreated and again on every switchFullscreen, so both layouts are re-themed
	 * each time the mode changes.
	 */
	@Override
	protected void applyTheme() {
		super.applyTheme();

		Theme.getInstance().apply(mProgress);
		Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fab_continue));
		Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fab_play));
		Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_continue));
		Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fullscreen_fab_play));
		Theme.getInstance().apply((FloatingActionButton) getView().findViewById(R.id.fullscreen_end_fab_continue));
		Theme.getInstance().applyPrimary((FloatingActionButton) getView().findViewById(R.id.fullscreen_end_fab_play));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.player_card));
		Theme.getInstance().apply((CardView) getView().findViewById(R.id.text_container));
		Theme.getInstance().applyForCardviewText(mTextView);
		Theme.getInstance().apply((CardView) mFullscreenControls);
		Theme.getInstance().apply((SeekBar) getView().findViewById(R.id.player_seekbar));
		Theme.getInstance().apply((SeekBar) getView().findViewById(R.id.fullscreen_player_seekbar));
	}

	@Override
	protected void setOrientation() {
		// Full sensor lets the screen follow the device into any of the four orientations.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only text-less modules run switchFullscreen(true) again, which rebinds the player to the
		// fullscreen surface and seeks to the current position.
		if (Strings.isNullOrEmpty(module.text)) {
			switchFullscreen(true);
		}
	}

	/**
	 * With no local file yet, it cancels any earlier download, shows the spinner and downloads the
	 * best available resource. When the download completes it attaches the file and listeners and
	 * plays if asked. With a file already present, it only refreshes the thumbnail and plays.
	 * play=false just prepares the data source.
	 */
	private void initPlayer(final boolean play) {
		if (mVideoResource == null) return;

		if (mVideo == null) {
			if (mRequest != null) mRequest.cancel(true);
			mProgress.setVisibility(View.VISIBLE);

			String videoUrl = ResourceLoader.getBestAvailableResource(getActivity(), mVideoResource);
			mRequest = ResourceLoader.downloadFile(getActivity(), videoUrl);
			mRequest.setCallback(new FutureCallback<File>() {
				@Override
				public void onCompleted(Exception e, File result) {
					if (result != null) {
						mVideo = result;
						// Hidden here but made visible again by loadThumbnail, so the frame shows
						// until playback hides it.
						mThumbnailView.setVisibility(View.GONE);
						mProgress.setVisibility(View.GONE);
						loadThumbnail();
						// The fragment may have released the player while the download ran, so a
						// fresh one is built with the same size listener.
						if (mMediaPlayer == null) {
							mMediaPlayer = new MediaPlayerWrapper();
							mMediaPlayer.init(getContext());
							mMediaPlayer.getPlayer().setOnVideoSizeChangedListener(VideoModuleFragment.this);
						}
						mMediaPlayer.setDataSource(mVideo.getAbsolutePath());
						mMediaPlayer.getPlayer().setOnErrorListener(VideoModuleFragment.this);
						mMediaPlayer.getPlayer().setOnCompletionListener(VideoModuleFragment.this);
						if (play) {
							mThumbnailView.setVisibility(View.GONE);
							// When the player is prepared and sits at or past the end (for example
							// 30000 of 30000 ms after completion), it rewinds to 0 so play
							// restarts instead of ending at once. Otherwise prepare is requested
							// instead.
							if (mMediaPlayer.isReadyToPlay()) {
								if (getPlayerPosition() >= getMediaDuration()) seekTo(0);
								mMediaPlayer.start();
							} else {
								mMediaPlayer.prepare();
							}
							// Restarts the polling chain so exactly one update task runs.
							if (handler != null) {
								handler.removeCallbacks(mUpdateTimeTask);
								handler.post(mUpdateTimeTask);
							}
						}
					} else {
						// Only the spinner is hidden. mVideo stays null, so the next play tap
						// tries the download again.
						mProgress.setVisibility(View.GONE);
						Log.e(TAG, "Error occurred downloading video", e);
					}
				}
			});
		} else {
			loadThumbnail();
			if (play) {
				mThumbnailView.setVisibility(View.GONE);
				if (mMediaPlayer.isReadyToPlay()) {
					if (getPlayerPosition() >= getMediaDuration()) seekTo(0);
					mMediaPlayer.start();
				} else {
					mMediaPlayer.prepare();
				}
				if (handler != null) {
					handler.removeCallbacks(mUpdateTimeTask);
					handler.post(mUpdateTimeTask);
				}
				// Here the icon is refreshed at once; in the download path the polling task
				// refreshes it on its first tick.
				updatePlayButton();
			}
		}
	}

	/**
	 * Builds a MINI_KIND frame from the local file. A null bitmap keeps the existing image but
	 * still shows the view, and an exception is logged with visibility left as it was.
	 */
	private void loadThumbnail() {
		if (mVideo == null) return;
		try {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mVideo.getAbsolutePath(), MediaStore.Images
					.Thumbnails.MINI_KIND);
			if (bitmap != null) mThumbnailView.setImageBitmap(bitmap);
			mThumbnailView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e(TAG, "Error occurred generating video thumbnail", e);
		}
	}

	/**
	 * Detaches the player from the old surface and this fragment from the old view before choosing
	 * the new view, then binds a Surface made from the new view's texture.
	 */
	private void switchFullscreen(boolean fullscreen) {
		if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
		if (mCurrentTextureView != null) mCurrentTextureView.setSurfaceTextureListener(null);

		// If the views do not exist yet, only the two detach steps run.
		if (mFullscreenUI == null) return;

		if (fullscreen) {
			mCurrentTextureView = mFullscreenVideoView;
			mFullscreenUI.setVisibility(View.VISIBLE);
			showControls();
		} else {
			mCurrentTextureView = mVideoView;
			mFullscreenUI.setVisibility(View.INVISIBLE);
			if (handler != null) handler.removeCallbacks(mHideControlsTask);
			mFullscreenControls.setVisibility(View.GONE);
		}

		// If the view's texture is not available yet, the Surface constructor throws on the null
		// texture and the error is logged. Binding then happens in onSurfaceTextureAvailable once
		// the listener below is set.
		try {
			Surface surface = new Surface(mCurrentTextureView.getSurfaceTexture());
			mMediaPlayer.setSurface(surface);
		} catch (Exception e) {
			Log.e(TAG, "Error occurred changing video player texture", e);
		}

		if (mMediaPlayer != null && mMediaPlayer.getPlayer() != null) {
			try {
				// Seeking to the player's own position redraws the current frame on the newly
				// bound surface, even while paused.
				seekTo(getPlayerPosition());
			} catch (Exception e) {
				Log.e(TAG, "Error occurred seeking to current position", e);
			}
		}

		mCurrentTextureView.setSurfaceTextureListener(this);

		applyTheme();
	}

	/**
	 * Each call restarts the two-second countdown, so the controls stay up while the user keeps
	 * interacting.
	 */
	private void showControls() {
		mFullscreenControls.setVisibility(View.VISIBLE);
		if (handler != null) {
			handler.removeCallbacks(mHideControlsTask);
			handler.postDelayed(mHideControlsTask, AUTO_HIDE_CONTROLS_DELAY);
		}
	}

	private void pausePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * Seeks only a prepared player and ignores any exception. The seek bars are updated either
	 * way, so they move even before the player is ready.
	 */
	private void seekTo(long position) {
		if (mMediaPlayer != null && mMediaPlayer.getPlayer() != null && mMediaPlayer.isReadyToPlay()) {
			try {
				mMediaPlayer.getPlayer().seekTo((int) position);
			} catch (Exception e) {}
		}
		updateProgress(position, getMediaDuration());
	}

	private void stopPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * mVideo is cleared together with the player, so a later initPlayer downloads again rather
	 * than holding a file with no player. The pending download and the polling chain are stopped
	 * too.
	 */
	private void releasePlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.destroy();
			mMediaPlayer = null;

			mVideo = null;
		}
		if (mRequest != null) {
			mRequest.cancel(true);
			mRequest = null;
		}
		if (handler != null) handler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * Returns -1 when there is no player; callers such as seekTo and updateProgress pass it on
	 * unchanged.
	 */
	private long getPlayerPosition() {
		if (mMediaPlayer != null && mMediaPlayer.getPlayer() != null) {
			return mMediaPlayer.getPlayer().getCurrentPosition();
		} else {
			return -1;
		}
	}

	private long getMediaDuration() {
		if (mMediaPlayer != null && mMediaPlayer.getPlayer() != null) {
			return mMediaPlayer.getPlayer().getDuration();
		} else {
			return -1;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlayer();
		// Returning false makes MediaPlayer also call onCompletion, so pausePlayer follows the
		// stop.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Pausing at the end leaves the position at the duration, which initPlayer detects to
		// rewind on the next play.
		pausePlayer();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		try {
			Surface s = new Surface(surface);
			mMediaPlayer.setSurface(s);

			if (module.autoplay) {
				initPlayer(true);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occurred initializing video player texture", e);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        try {
			mMediaPlayer.setSurface(null);
		} catch (Exception e) {
			Log.e(TAG, "Error destroying player surface texture", e);
		}
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		// Both views are rescaled, since either one may be the one shown later.
		scaleVideoSize(mVideoView, width, height);
		scaleVideoSize(mFullscreenVideoView, width, height);
	}

	/**
	 * A TextureView stretches video to fill it. This shrinks one axis, about the centre, so the
	 * aspect ratio holds. For a 1080x1920 view and 1920x1080 video: widthRatio 0.5625, heightRatio
	 * 1.778, widthScale 1, heightScale 0.316, giving a 1080x607 picture. Zero dimensions return
	 * early, which also avoids dividing by zero.
	 */
	private void scaleVideoSize(TextureView videoView, int videoWidth, int videoHeight) {
        if ((videoWidth == 0) || (videoHeight == 0) || (videoView == null)) {
            return;
        }

        int viewWidth = videoView.getWidth();
        int viewHeight = videoView.getHeight();

        float widthRatio = (float) viewWidth / videoWidth;
        float heightRatio = (float) viewHeight / videoHeight;
        float minRatio = Math.min(widthRatio, heightRatio);
        float widthScale = minRatio / widthRatio;
        float heightScale = minRatio / heightRatio;

        Matrix scalingMatrix = getMatrix(widthScale, heightScale, viewWidth / 2f, viewHeight / 2f);
        if (scalingMatrix != null) {
            videoView.setTransform(scalingMatrix);
        }
    }

    /**
     * Scaling about the view's centre keeps the letterboxed picture centred.
     */
    private Matrix getMatrix(float widthScale, float heightScale, float pivotX, float pivotY) {
        Matrix matrix = new Matrix();
        matrix.setScale(widthScale, heightScale, pivotX, pivotY);
        return matrix;
    }

    /**
     * Counts as playing only when the player is prepared and running. Playing shows pause icons
     * and hides the end controls; any other state shows play icons and the end controls.
     */
    private void updatePlayButton() {
		boolean oldPlaying = mIsPlaying;
		mIsPlaying = mMediaPlayer != null && mMediaPlayer.isReadyToPlay() && mMediaPlayer.isPlaying();

		if (oldPlaying != mIsPlaying) {
			if (mIsPlaying) {
				mFabPlay.setImageResource(R.drawable.ic_pause);
				mFullscreenFabPlay.setImageResource(R.drawable.ic_pause);
				if (mFullscreenEndControls.getVisibility() != View.GONE)
					mFullscreenEndControls.setVisibility(View.GONE);
			} else {
				mFabPlay.setImageResource(R.drawable.ic_play);
				mFullscreenFabPlay.setImageResource(R.drawable.ic_play);
				if (mFullscreenEndControls.getVisibility() != View.VISIBLE)
					mFullscreenEndControls.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only pauses, keeping the player and file so a later play tap resumes.
	 */
	@Override
	public void onPause() {
		pausePlayer();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		releasePlayer();
		if (mPlayAnimator != null) mPlayAnimator.release();
		if (mFullscreenPlayAnimator != null) mFullscreenPlayAnimator.release();
		if (mFullscreenEndPlayAnimator != null) mFullscreenEndPlayAnimator.release();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Any play button stops all three pulse animations for good. Then a playing video pauses;
		// otherwise initPlayer(true) resumes, rewinds or downloads as needed.
		if (v.getId() == R.id.fab_play || v.getId() == R.id.fullscreen_fab_play ||
				v.getId() == R.id.fullscreen_end_fab_play) {
			if (mPlayAnimator != null) mPlayAnimator.release();
			if (mFullscreenPlayAnimator != null) mFullscreenPlayAnimator.release();
			if (mFullscreenEndPlayAnimator != null) mFullscreenEndPlayAnimator.release();
			showControls();
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				pausePlayer();
			} else {
				initPlayer(true);
			}
		} else if (v.getId() == R.id.fab_continue || v.getId() == R.id.fullscreen_fab_continue ||
				v.getId() == R.id.fullscreen_end_fab_continue) {
			// Releases first so the download and polling stop before the next module loads.
			releasePlayer();
			loadNextModule();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags keep the controls up. The programmatic setProgress calls from
		// updateProgress do not, so the controls still auto-hide during playback.
		if (fromUser) {
			showControls();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		showControls();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mMediaPlayer != null && mPlayerSeekbar != null)
			seekTo((seekBar.getProgress() * mMediaPlayer.getPlayer().getDuration()) / mPlayerSeekbar.getMax());
		showControls();
	}

	/**
	 * Maps a position in ms to bar units with float division, so small ratios do not truncate to
	 * zero. For example, 15000 of 60000 with a max of 1000 gives 250.
	 */
	private void updateProgress(long position, long duration) {
		if (mPlayerSeekbar != null) {
			int p = (int) ((float) position / duration * mPlayerSeekbar.getMax());
			mPlayerSeekbar.setProgress(p);
		}
		if (mFullscreenPlayerSeekbar != null) {
			int p = (int) ((float) position / duration * mFullscreenPlayerSeekbar.getMax());
			mFullscreenPlayerSeekbar.setProgress(p);
		}
	}
}
