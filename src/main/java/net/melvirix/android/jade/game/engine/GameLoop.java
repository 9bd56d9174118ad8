package net.melvirix.android.jade.game.engine;

/**
 * Game logic run at each tick of the LogicRefreshThread
 */
public interface GameLoop {
    void update(float deltaMs);
}
