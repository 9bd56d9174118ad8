/*
 * A timed horde track on a map, shaped like ChaseTrack. It adds a spawn location, a HordeEntity
 * list and separate music for normal, aggro and enrage play. state starts at STATE_NORMAL, and
 * aggroDuration and lastStateCheck are longs kept alongside it. timerTick defaults to true and
 * maxScore to 30, while the lists, the map table and the Location fields stay null until assigned.
 */
package net.melvirix.android.jade.models.tracks;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import net.melvirix.android.jade.models.HordeEntity;
import net.melvirix.android.jade.models.ObjectivePoint;
import net.melvirix.android.jade.models.Route;

public class HordeTrack extends Track {

    /**
     * These are the two string values declared for state.
     */
    public static final String STATE_NORMAL = "normal";
    public static final String STATE_AGGRO = "aggro";

    public int timeLimit;
    public int maxZoom;
    public int minZoom;

    public Location northEastBound;
    public Location southWestBound;

    public String music;
    public String aggroMusic;
    public String enrageMusic;

    public Location spawnLocation;

    public ArrayList<ObjectivePoint> points;
    public ArrayList<HordeEntity> entities;
    public HashMap<String, Integer> maps; //<-- map_id -> map_version
    public ArrayList<Route> routes;

    public long aggroDuration;
    public long lastStateCheck;

    public int maxScore = 30;

    public String failure;
    public String instruction;

    public boolean timerTick = true;
    public int enrageTime;

    public
    @State
    String state = STATE_NORMAL;

    /**
     * Has no members and no retention or target, so tagging state with it does not limit which
     * strings can be assigned.
     */
    public @interface State {}
}
