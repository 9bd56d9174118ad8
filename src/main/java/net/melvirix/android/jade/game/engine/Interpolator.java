package net.melvirix.android.jade.game.engine;

/**
 * Easing curve of a tween: maps the elapsed part of its duration [0-1] to the part of the change made [0-1]
 */
public interface Interpolator {

    /** Fast at first, slowing down to the end */
    Interpolator FAST_IN = t -> 1 - (1 - t) * (1 - t);

    float interpolate(float t);
}
