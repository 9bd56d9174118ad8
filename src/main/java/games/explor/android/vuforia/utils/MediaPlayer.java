/*
 * Wraps the platform media player so that every state change reaches one listener. load builds a
 * fresh platform player, gives it the surface last passed to setSurface and prepares it
 * synchronously; play, pause and unload then drive it. The platform's completion and error
 * callbacks also end in setState. Every public method holds this object's lock, so the listener is
 * called on the calling thread while that lock is held.
 */
package games.explor.android.vuforia.utils;

import android.view.Surface;

import java.io.IOException;

/**
 * Plays a video file into a surface (a GL texture's), and tells its listener each change of its state
 */
public class MediaPlayer implements android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener {

    public enum MEDIA_STATE {
        NOT_READY,
        READY,
        PLAYING,
        PAUSED,
        STOPPED,
        REACHED_END,
        ERROR
    }

    public interface Listener {
        void onStateChanged(MEDIA_STATE state);
    }

    private final String path;
    private final Listener listener;
    private android.media.MediaPlayer player;
    private Surface surface;
    /**
     * The last state reported to the listener; play and pause check it before touching the player.
     */
    private MEDIA_STATE state = MEDIA_STATE.NOT_READY;

    public MediaPlayer(String path, Listener listener) {
        this.path = path;
        this.listener = listener;
    }

    public synchronized void load() throws IOException {
        // Releases any earlier player first, so calling load twice never leaves two players; the
        // listener sees NOT_READY before READY or ERROR.
        unload();
        player = new android.media.MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(path);
            // The surface is applied here as well as in setSurface, because a surface set before
            // load had no player to go to.
            player.setSurface(surface);
            player.prepare();
            setState(MEDIA_STATE.READY);
        } catch (IOException | RuntimeException e) {
            // The player is dropped on failure, so later calls see no player and do nothing; ERROR
            // is reported before the exception goes up to the caller.
            player.release();
            player = null;
            setState(MEDIA_STATE.ERROR);
            throw e;
        }
    }

    /**
     * Plays from this position in milliseconds, or from where the video is when it is negative
     */
    public synchronized void play(int seekPosition) {
        // Any state with a player but ERROR may play: for example after REACHED_END, play(0) seeks
        // to the start and plays again, while play(-1) after pause goes on from the paused
        // position.
        if (player != null && state != MEDIA_STATE.ERROR) {
            if (seekPosition >= 0) {
                player.seekTo(seekPosition);
            }
            player.start();
            setState(MEDIA_STATE.PLAYING);
        }
    }

    public synchronized void pause() {
        // Only a playing video pauses, so a second pause or a pause after the end changes nothing.
        if (player != null && state == MEDIA_STATE.PLAYING) {
            player.pause();
            setState(MEDIA_STATE.PAUSED);
        }
    }

    public synchronized int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public synchronized void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public synchronized void unload() {
        if (player != null) {
            player.release();
            player = null;
        }
        // NOT_READY is reported even when there was no player to release.
        setState(MEDIA_STATE.NOT_READY);
    }

    @Override
    public synchronized void onCompletion(android.media.MediaPlayer mp) {
        setState(MEDIA_STATE.REACHED_END);
    }

    @Override
    public synchronized boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        setState(MEDIA_STATE.ERROR);
        // Returning true marks the error as handled, so the platform does not also call
        // onCompletion.
        return true;
    }

    private void setState(MEDIA_STATE newState) {
        state = newState;
        listener.onStateChanged(newState);
    }
}
