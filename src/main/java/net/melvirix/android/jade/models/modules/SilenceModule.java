/*
 * A MultiplayerModule that holds level bounds, counter image names, a code list and reward and
 * penalty values. Its constructor replaces the parent's defaults after super().
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class SilenceModule extends MultiplayerModule {

    /**
     * The defaults satisfy minLevel 25 ≤ level 45 ≤ maxLevel 65.
     */
    public int minLevel = 25;
    public int maxLevel = 65;
    public int level = 45;
    public String counterBackground;
    public String counterNeedle;
    public String counterCover;
    public int points = 15;
    public ArrayList<String> codes = new ArrayList<>();
    public int reward = 10;
    public int penalty = 1;

    public SilenceModule() {
        super();
        // Set after super() so this module is single-player whatever the parent's default is, with
        // timeLimit 10 and objective 100.
        this.multiplayer = false;
        timeLimit = 10;
        objective = 100;
    }
}
