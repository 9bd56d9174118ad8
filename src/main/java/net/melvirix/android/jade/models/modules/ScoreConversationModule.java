/*
 * A Module that holds dialogs and a scoreType string, with three string constants offered as
 * values for scoreType. The field is public and nothing here checks it against those constants.
 * The dialogs list stays null until it is assigned.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class ScoreConversationModule extends Module {
    public static final String SCORE_TYPE_EXPERIENCE = "experience";
    public static final String SCORE_TYPE_TRACK = "track";
    public static final String SCORE_TYPE_SCENARIO = "scenario";

    public ArrayList<Dialog> dialogs;
    public String scoreType;
}
