package net.melvirix.android.jade.models.modules;

/**
 * Extend this module for a multiplayer game.
 */
public class MultiplayerModule extends Module {

    public boolean multiplayer = true;
    public int objective = 60;
}
