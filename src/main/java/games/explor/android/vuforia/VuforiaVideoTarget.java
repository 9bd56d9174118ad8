package games.explor.android.vuforia;

import android.util.Log;
import android.view.Surface;

import games.explor.android.vuforia.utils.MediaPlayer;

import java.io.IOException;

/**
 * A target that plays a video, when tapped or, if it autoplays, when found
 */
public class VuforiaVideoTarget extends VuforiaTarget {
    private static final String TAG = VuforiaVideoTarget.class.getSimpleName();

    public final boolean autoplay;
    public MediaPlayer.MEDIA_STATE mediaState = MediaPlayer.MEDIA_STATE.NOT_READY;

    /**
     * Where the next play starts, in milliseconds; -1 goes on from where the video is
     */
    public int seekPosition = -1;

    /**
     * The GL texture that the video plays into, -1 until the renderer makes it
     */
    public int[] playbackTextureID = {-1};

    private final MediaPlayer player;

    public VuforiaVideoTarget(String name, String path, boolean autoplay, Tuple3 position, Tuple3 rotation, float scale) throws IOException {
        super(name, position, rotation, scale);
        this.autoplay = autoplay;
        // The listener keeps mediaState in step with the player, so isReady() follows each state
        // it reports.
        player = new MediaPlayer(path, state -> mediaState = state);
        // Loading at construction means a failure throws IOException and no target is made.
        player.load();
    }

    public boolean isReady() {
        return mediaState != MediaPlayer.MEDIA_STATE.NOT_READY && mediaState != MediaPlayer.MEDIA_STATE.ERROR;
    }

    /**
     * Plays from the seek position, loading the video again after unload()
     */
    public void play() {
        try {
            if (!isReady()) {
                player.load();
            }
            player.play(seekPosition);
            // Reset after each play, so a later play goes on from where the video is instead of
            // seeking back.
            seekPosition = -1;
        } catch (IOException e) {
            Log.e(TAG, "Unable to load the video of " + name, e);
        }
    }

    public void pause() {
        player.pause();
    }

    /**
     * Releases the video, keeping its position for the next play
     */
    public void unload() {
        // Only a ready player has a position worth keeping for the next play.
        if (isReady()) {
            seekPosition = player.getCurrentPosition();
        }
        player.unload();
    }

    void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void deinitialize() {
        player.unload();
        // Unlike unload(), the position is not kept; -1 again means no texture has been made yet.
        playbackTextureID[0] = -1;
    }
}
