/*
 * Exercises the tween manager's timing and the event bus's delivery. Tween durations are given in
 * seconds while update takes elapsed milliseconds, and a finished tween runs its onFinish once.
 * The bus test clears the shared singleton both before registering its listener and afterwards, to
 * show that clearing stops delivery.
 */
package net.melvirix.android.jade.game.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvirix.android.jade.game.engine.actors.Actor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {

    /** The models' score texts fade and rise, then leave the scene; a delay hides the slasher; a reset drops both */
    @Test
    public void tweensRunToTheirEndThenFinishOnceUnlessRemoved() {
        TweenManager tweens = new TweenManager();
        List<String> finished = new ArrayList<>();
        Actor text = new Actor();
        text.position.set(0, 100);
        tweens.add(new ActorTween(text) {
            @Override
            protected void onFinish() {
                finished.add("text");
            }
        }.withDuration(1f).withAlpha(1, 0).toY(20).withInterpolator(Interpolator.FAST_IN));
        tweens.add(new EmptyTween(0.15f) {
            @Override
            protected void onFinish() {
                finished.add("delay");
            }
        });

        // 100 ms is short of the 0.15 s delay, so nothing has finished yet.
        tweens.update(100);
        assertEquals(0, finished.size());
        tweens.update(400);
        // fast in: three quarters of the change at half the time
        assertEquals(0.25f, text.alpha, 1e-4f);
        assertEquals(40f, text.position.y, 1e-3f);
        assertEquals(Arrays.asList("delay"), finished);

        // At 1700 ms in all the tween is past its end, so the values land exactly on 0 and 20 and
        // each onFinish has run a single time.
        tweens.update(600);
        tweens.update(600);
        assertEquals(0f, text.alpha, 0f);
        assertEquals(20f, text.position.y, 0f);
        assertEquals(Arrays.asList("delay", "text"), finished);

        tweens.add(new EmptyTween(0.15f) {
            @Override
            protected void onFinish() {
                finished.add("dropped");
            }
        });
        tweens.removeAll();
        // removeAll discarded the pending delay before it could finish, so its onFinish never
        // runs.
        tweens.update(1000);
        assertEquals(2, finished.size());
    }

    @Test
    public void eventBusHandsEventsToItsListenersUntilCleared() {
        EventBus bus = EventBus.getInstance();
        // Clearing first leaves this lambda as the only listener on the singleton.
        bus.clearListeners();
        List<String> received = new ArrayList<>();
        bus.register((type, data) -> received.add(type + ":" + data));

        bus.sendEvent(1, 5);
        // The one-argument form sends null data, hence "12:null".
        bus.sendEvent(12);
        assertEquals(Arrays.asList("1:5", "12:null"), received);

        bus.clearListeners();
        bus.sendEvent(1, 6);
        assertEquals(2, received.size());
    }
}
