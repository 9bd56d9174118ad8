package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class QRCodeHuntLevelModule extends MultiplayerModule {

    public ArrayList<String> codes = new ArrayList<>();
    public int reward = 10;
    public int penalty = 1;
    public int points = 15;
    public boolean testMode = false;
    public String marble;
    public String levelBackground;
    /**
     * Vertical or horizontal view
     */
    public boolean vertical;
    /**
     * Relative in % of the smallest screen side,
     * the distance at which touches are no more ignored
     */
    public float navZoneRadius = 0.4f;
    public float marbleRadius = 0.1f;

    public QRCodeHuntLevelModule() {
        this.timeLimit = 15;
        this.objective = 60;
    }
}
