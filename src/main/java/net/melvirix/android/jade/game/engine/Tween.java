package net.melvirix.android.jade.game.engine;

/**
 * A change over a duration, run by a TweenManager, which calls onFinish at its end
 */
public abstract class Tween {

    /** Duration, in seconds */
    protected float duration;
    protected Interpolator interpolator;
    private float elapsedMs;

    protected Tween(float duration) {
        this.duration = duration;
    }

    /**
     * Advances the tween
     * @return true once it is over
     */
    boolean update(float deltaMs) {
        elapsedMs += deltaMs;
        float t = duration <= 0 ? 1 : Math.min(elapsedMs / (duration * 1000f), 1);
        apply(interpolator == null ? t : interpolator.interpolate(t));
        return t >= 1;
    }

    /** Applies the change at this point [0-1] of the tween */
    protected void apply(float progress) {
    }

    protected void onFinish() {
    }
}
