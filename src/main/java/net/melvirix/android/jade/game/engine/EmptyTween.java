package net.melvirix.android.jade.game.engine;

/**
 * A tween that changes nothing: a delay before its onFinish
 */
public class EmptyTween extends Tween {

    public EmptyTween(float duration) {
        super(duration);
    }
}
