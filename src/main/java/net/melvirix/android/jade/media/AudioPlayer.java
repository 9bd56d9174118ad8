/*
 * Keeps one MediaPlayer for each tag in a map. Every playTrack overload creates a player and
 * passes it to play, which stops whatever plays under that tag, registers the new player and
 * starts it. A player that finishes removes itself, but only while it is still the one registered
 * under its tag. Stopping always goes through release, which stops and then frees the player.
 */
package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays music and sounds, each under a tag, with one {@link MediaPlayer} a tag: a new track
 * under a tag replaces the one playing under it. Untagged tracks are tagged with their URI
 * or their raw resource id.
 */
public class AudioPlayer {

    private static final String TAG = "AudioPlayer";

    private final Context mContext;
    private final Map<String, MediaPlayer> mPlayers = new HashMap<>();

    public AudioPlayer(Context context) {
        mContext = context.getApplicationContext();
    }

    public void playTrack(int rawResId, boolean loop) {
        playTrack(String.valueOf(rawResId), rawResId, loop);
    }

    public void playTrack(Uri uri, boolean loop) {
        playTrack(uri.toString(), uri, loop);
    }

    public void playTrack(String tag, Uri uri, boolean loop) {
        play(tag, MediaPlayer.create(mContext, uri), loop);
    }

    public void playTrack(String tag, int rawResId, boolean loop) {
        play(tag, MediaPlayer.create(mContext, rawResId), loop);
    }

    /**
     * Stops every other track, then plays this one.
     */
    public void playTrackExclusive(String tag, Uri uri, boolean loop) {
        // Stopping first leaves the new track as the only one playing.
        stopAll();
        playTrack(tag, uri, loop);
    }

    public void playTrackExclusive(Uri uri, boolean loop) {
        playTrackExclusive(uri.toString(), uri, loop);
    }

    public boolean isPlaying(String tag) {
        MediaPlayer player = mPlayers.get(tag);
        return player != null && player.isPlaying();
    }

    public void stop(String tag) {
        release(mPlayers.remove(tag));
    }

    public void stopAll() {
        for (MediaPlayer player : mPlayers.values()) {
            release(player);
        }
        // Clearing after the loop, not during it, avoids changing the map while its values are
        // iterated.
        mPlayers.clear();
    }

    private void play(final String tag, MediaPlayer player, boolean loop) {
        // This runs before the null check, so a track that cannot be created still stops the old
        // one under its tag.
        stop(tag);
        if (player == null) {
            Log.w(TAG, "Cannot play track " + tag);
            return;
        }
        player.setLooping(loop);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A replaced player that finishes must not stop the newer player now registered
                // under the same tag.
                if (mPlayers.get(tag) == mp) {
                    stop(tag);
                }
            }
        });
        mPlayers.put(tag, player);
        player.start();
    }

    private static void release(MediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            // Stopping a player in a state that does not allow it throws, so the exception is
            // logged and release still runs.
            player.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Track was not playing", e);
        }
        player.release();
    }
}
