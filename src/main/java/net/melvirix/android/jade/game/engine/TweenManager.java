package net.melvirix.android.jade.game.engine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the tweens at each update and drops those that are over, calling their onFinish
 */
public class TweenManager {

    /** Tweens are added from the UI thread (touches) and the logic thread alike */
    private final CopyOnWriteArrayList<Tween> tweens = new CopyOnWriteArrayList<>();

    public void add(Tween tween) {
        tweens.add(tween);
    }

    public void update(float deltaMs) {
        for (Tween tween : tweens) {
            if (tween.update(deltaMs) && tweens.remove(tween)) {
                tween.onFinish();
            }
        }
    }

    /** Drops every tween, without calling onFinish */
    public void removeAll() {
        tweens.clear();
    }
}
