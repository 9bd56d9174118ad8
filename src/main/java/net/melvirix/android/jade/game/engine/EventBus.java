package net.melvirix.android.jade.game.engine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the game models' events to the listeners, at once and on the sender's thread.
 * Events: 1 score changed (Integer), 7 game state changed (the model's State), 8 sound to play, 12 game loaded.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final CopyOnWriteArrayList<EventBusListener> listeners = new CopyOnWriteArrayList<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void register(EventBusListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void sendEvent(int type) {
        sendEvent(type, null);
    }

    public void sendEvent(int type, Object data) {
        for (EventBusListener listener : listeners) {
            listener.onEventReceived(type, data);
        }
    }

    public interface EventBusListener {
        void onEventReceived(int type, Object data);
    }
}
