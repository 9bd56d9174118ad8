package net.melvirix.android.jade.util;

import android.os.SystemClock;

/**
 * The playback clock of a timed slideshow. A timer is immutable: each change of state returns
 * a new timer. Times are in ms, read from {@link SystemClock#elapsedRealtime()}.
 */
public class Timer {

    public enum State {
        RESET, RUNNING, PAUSED, EXPIRED
    }

    private final State mState;
    /** the length the timer was set to */
    private final long mLength;
    /** the length it runs over from its start */
    private final long mTotalLength;
    /** when it last started running */
    private final long mLastStartTime;
    /** time left when it last started running or stopped */
    private final long mRemainingTime;

    public Timer(State state, long length, long totalLength, long lastStartTime, long remainingTime) {
        mState = state;
        mLength = length;
        mTotalLength = totalLength;
        mLastStartTime = lastStartTime;
        mRemainingTime = remainingTime;
    }

    private long getRemainingTime() {
        if (mState == State.RUNNING) {
            return mRemainingTime - (SystemClock.elapsedRealtime() - mLastStartTime);
        }
        return mRemainingTime;
    }

    public long getLength() {
        return mLength;
    }

    public long getElapsedTime() {
        return Math.max(0, Math.min(mTotalLength, mTotalLength - getRemainingTime()));
    }

    public boolean isRunning() {
        return mState == State.RUNNING && getRemainingTime() > 0;
    }

    /**
     * @return whether the timer was stopped for good or has run its whole length
     */
    public boolean isExpired() {
        return mState == State.EXPIRED || getRemainingTime() <= 0;
    }

    /**
     * Runs the timer on from where it is; an expired timer runs again from its start.
     */
    public Timer start() {
        if (mState == State.RUNNING && !isExpired()) {
            return this;
        }
        long remaining = isExpired() ? mTotalLength : mRemainingTime;
        return new Timer(State.RUNNING, mLength, mTotalLength, SystemClock.elapsedRealtime(), remaining);
    }

    public Timer pause() {
        if (mState != State.RUNNING) {
            return this;
        }
        return new Timer(State.PAUSED, mLength, mTotalLength, Long.MIN_VALUE, Math.max(0, getRemainingTime()));
    }

    public Timer expire() {
        return new Timer(State.EXPIRED, mLength, mTotalLength, Long.MIN_VALUE, 0);
    }

    public Timer reset() {
        return new Timer(State.RESET, mLength, mTotalLength, Long.MIN_VALUE, mTotalLength);
    }

    /**
     * Moves the timer to the given elapsed time, keeping it running or not.
     */
    public Timer seekTo(long elapsed) {
        long remaining = mTotalLength - Math.max(0, Math.min(mTotalLength, elapsed));
        State state = mState == State.RUNNING ? State.RUNNING : State.PAUSED;
        return new Timer(state, mLength, mTotalLength, SystemClock.elapsedRealtime(), remaining);
    }
}
