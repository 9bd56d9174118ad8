/*
 * A MultiplayerModule whose constructor replaces the inherited timeLimit and objective with 10 and
 * 300.
 */
package net.melvirix.android.jade.models.modules;

public class ShakeContestModule extends MultiplayerModule {
    public int points = 10;

    public ShakeContestModule() {
        // super() must run first, otherwise the parent constructor could overwrite these values.
        super();
        timeLimit = 10;
        objective = 300;
    }
}
