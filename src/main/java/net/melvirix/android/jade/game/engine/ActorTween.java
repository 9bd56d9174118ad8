package net.melvirix.android.jade.game.engine;

import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * Fades an actor and moves it up or down
 */
public class ActorTween extends Tween {

    private final Actor target;
    private boolean fade;
    private float fromAlpha;
    private float toAlpha;
    private boolean move;
    private float fromY = Float.NaN;
    private float toY;

    public ActorTween(Actor target) {
        super(0);
        this.target = target;
    }

    /** @param duration in seconds */
    public ActorTween withDuration(float duration) {
        this.duration = duration;
        return this;
    }

    public ActorTween withAlpha(float from, float to) {
        fade = true;
        fromAlpha = from;
        toAlpha = to;
        return this;
    }

    /** Moves the actor from where it is when the tween starts to this y */
    public ActorTween toY(float y) {
        move = true;
        toY = y;
        return this;
    }

    public ActorTween withInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    @Override
    protected void apply(float progress) {
        if (fade) {
            target.alpha = fromAlpha + (toAlpha - fromAlpha) * progress;
        }
        if (move) {
            if (Float.isNaN(fromY)) {
                fromY = target.position.y;
            }
            target.position.y = fromY + (toY - fromY) * progress;
        }
    }
}
