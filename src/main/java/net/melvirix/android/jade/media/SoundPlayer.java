package net.melvirix.android.jade.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.RawRes;

/**
 * Short sound effects from raw resources, kept loaded in a {@link SoundPool}. A sound played
 * while it is still loading plays once its load is complete.
 */
public class SoundPlayer {

    private static final int DEFAULT_MAX_STREAMS = 5;

    private final Context mContext;
    private final SoundPool mPool;
    /** raw resource id -> SoundPool sound id */
    private final SparseArray<Integer> mSounds = new SparseArray<>();
    /** SoundPool sound ids whose load is complete */
    private final SparseBooleanArray mReady = new SparseBooleanArray();
    /** SoundPool sound id -> volume, for sounds played before they were ready */
    private final SparseArray<Float> mPending = new SparseArray<>();

    public SoundPlayer(Context context) {
        this(context, DEFAULT_MAX_STREAMS);
    }

    public SoundPlayer(Context context, int maxStreams) {
        this(context, AudioManager.STREAM_MUSIC, maxStreams);
    }

    public SoundPlayer(Context context, int streamType, int maxStreams) {
        mContext = context.getApplicationContext();
        mPool = new SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build())
                .build();
        mPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (status != 0) {
                    return;
                }
                mReady.put(sampleId, true);
                Float volume = mPending.get(sampleId);
                if (volume != null) {
                    mPending.remove(sampleId);
                    soundPool.play(sampleId, volume, volume, 1, 0, 1f);
                }
            }
        });
    }

    public void loadSound(@RawRes int resId) {
        if (!isSoundLoaded(resId)) {
            mSounds.put(resId, mPool.load(mContext, resId, 1));
        }
    }

    public void unloadSound(int resId) {
        Integer soundId = mSounds.get(resId);
        if (soundId != null) {
            mSounds.remove(resId);
            mReady.delete(soundId);
            mPending.remove(soundId);
            mPool.unload(soundId);
        }
    }

    /**
     * @return whether the sound was loaded (its load may still be going on)
     */
    public boolean isSoundLoaded(int resId) {
        return mSounds.get(resId) != null;
    }

    public void play(int resId, float volume) {
        Integer soundId = mSounds.get(resId);
        if (soundId == null) {
            return;
        }
        if (mReady.get(soundId)) {
            mPool.play(soundId, volume, volume, 1, 0, 1f);
        } else {
            mPending.put(soundId, volume);
        }
    }

    public void release() {
        mSounds.clear();
        mReady.clear();
        mPending.clear();
        mPool.release();
    }
}
