/*
 * A Module that holds text, a picture list, a sound and an autoplay flag, plus a scoreType with
 * the same three constant values as ScoreConversationModule.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class ScoreDiaporamaModule extends Module {
    public static final String SCORE_TYPE_EXPERIENCE = "experience";
    public static final String SCORE_TYPE_TRACK = "track";
    public static final String SCORE_TYPE_SCENARIO = "scenario";

    public String text;
    /**
     * The list is null until assigned, and autoplay defaults to false.
     */
    public ArrayList<Picture> pictures;
    public String sound;
    public boolean autoplay;
    public String scoreType;
}
