/*
 * Wraps a video MediaPlayer whose calls are gated by three flags. init must be called first.
 * setDataSource then resets the player and records whether a source opened, and prepare starts
 * asynchronous preparation. The prepared callback marks the player ready, starts it and then calls
 * the optional listener. stop clears readiness while keeping the source, so prepare can be called
 * again. destroy releases the player and clears all flags, after which the guarded calls do
 * nothing.
 */
package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * A {@link MediaPlayer} for videos that keeps track of its state: it is prepared asynchronously,
 * starts once prepared, and ignores calls that its state does not allow.
 */
public class MediaPlayerWrapper {

    private static final String TAG = "MediaPlayerWrapper";

    private MediaPlayer mPlayer;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private boolean mHasDataSource;
    private boolean mPreparing;
    private boolean mReady;

    public void init(Context context) {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flags are set before the listener runs, so isReadyToPlay is already true
                // inside it.
                mPreparing = false;
                mReady = true;
                mp.start();
                // The field is read when the callback fires, so the listener may be set before or
                // after init.
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setDataSource(String path) {
        if (mPlayer == null) {
            return;
        }
        // reset returns the player to its idle state from any earlier state, so a new source can
        // be set; the flags are cleared to match.
        mPlayer.reset();
        mReady = false;
        mPreparing = false;
        try {
            mPlayer.setDataSource(path);
            mHasDataSource = true;
        } catch (IOException | RuntimeException e) {
            // With no source, prepare returns early, so a path that failed to open is never
            // prepared.
            mHasDataSource = false;
            Log.e(TAG, "Cannot open " + path, e);
        }
    }

    /**
     * Prepares the media; it starts playing as soon as it is ready.
     */
    public void prepare() {
        // This stops a second prepareAsync while one is pending or after the media is ready.
        if (mPlayer == null || !mHasDataSource || mReady || mPreparing) {
            return;
        }
        mPreparing = true;
        mPlayer.prepareAsync();
    }

    public void start() {
        if (mReady) {
            mPlayer.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    /**
     * Stops playback; the media must be prepared again to play.
     */
    public void stop() {
        if (mReady) {
            mPlayer.stop();
            // mHasDataSource stays true, so a later prepare works again without setting the source
            // anew.
            mReady = false;
        }
    }

    public void destroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mReady = false;
        mPreparing = false;
        mHasDataSource = false;
    }

    public boolean isPlaying() {
        // mReady is checked first; destroy clears it, so a released, null player is never touched
        // here.
        return mReady && mPlayer.isPlaying();
    }

    public boolean isReadyToPlay() {
        return mReady;
    }

    public void setSurface(Surface surface) {
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        }
    }
}
