/*
 * Base for every track kind. It holds an id, a type string, a name, order, score, events, map
 * fields (a location marker and a scale flag) and two scenario action lists, onLoad and onStart.
 * The seven TRACK_TYPE constants list the type strings. Subclasses shown here cover normal,
 * fitness, photo hunt, horde, chase and adventure. startTime is a long and defaults to 0.
 */
package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Event;
import net.melvirix.android.jade.models.MapMarker;

public class Track {
    public static final String TRACK_TYPE_NORMAL = "normal";
    public static final String TRACK_TYPE_FITNESS = "fitness";
    public static final String TRACK_TYPE_PHOTO_HUNT = "photo_hunt";
    public static final String TRACK_TYPE_QRCODE_VISIT = "qrcode_visit";
    public static final String TRACK_TYPE_HORDE = "horde";
    public static final String TRACK_TYPE_CHASE = "chase";
    public static final String TRACK_TYPE_ADVENTURE = "adventure";

    public String _id;
    /**
     * A plain String, so any value can be stored, not just the TRACK_TYPE constants.
     */
    public String type;
    public String name;
    public int order;
    public int score;
    public ArrayList<Event> events;
    /**
     * Map specific properties
     */
    public MapMarker locationMarker;
    public boolean showScale;
    /**
     * Scenario specific properties
     */
    public ArrayList<Action> onLoad;
    public ArrayList<Action> onStart;
    public long startTime;

    /**
     * An empty annotation that is not applied to type here, so it does not link type to the
     * constants.
     */
    public @interface TrackType {}
}
