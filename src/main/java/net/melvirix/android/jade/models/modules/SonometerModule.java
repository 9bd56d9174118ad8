/*
 * A MultiplayerModule with level bounds and counter images, shaped like SilenceModule but with no
 * codes, reward or penalty fields.
 */
package net.melvirix.android.jade.models.modules;

public class SonometerModule extends MultiplayerModule {

    public int minLevel = 25;
    /**
     * The defaults satisfy minLevel 25 ≤ level 75 ≤ maxLevel 100.
     */
    public int maxLevel = 100;
    public int level = 75;
    public String counterBackground;
    public String counterNeedle;
    public String counterCover;
    public int points = 15;

    public SonometerModule() {
        super();
        // Runs after super() so it forces single-player mode, timeLimit 10 and objective 100 over
        // the parent's values.
        this.multiplayer = false;
        timeLimit = 10;
        objective = 100;
    }
}
