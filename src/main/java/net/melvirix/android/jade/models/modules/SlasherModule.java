/*
 * A MultiplayerModule that holds the SlasherEntity list, an entity cap of 6 and 15 points. After
 * super(), its constructor sets timeLimit 15 and objective 60.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class SlasherModule extends MultiplayerModule {
    public boolean testMode = false;
    /**
     * Unlike the list in SilenceModule, this one is not created here, so it is null until
     * assigned.
     */
    public ArrayList<SlasherEntity> entities;
    public int maxEntities = 6;
    public int points = 15;

    public SlasherModule() {
        super();
        timeLimit = 15;
        objective = 60;
    }
}
