/*
 * A timed chase track on a map. It holds zoom limits, two corner bounds, music, objective points,
 * chase entities, routes and a table that maps a map id to its version. timerTick defaults to true
 * and maxScore to 30, and the lists and the map table stay null until assigned. ChaseEntity mixes
 * fixed settings (sound, marker, distance 10, speed 1) with changeable fields such as progression,
 * segment, location and lastMove.
 */
package net.melvirix.android.jade.models.tracks;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import net.melvirix.android.jade.models.MapMarker;
import net.melvirix.android.jade.models.ObjectivePoint;
import net.melvirix.android.jade.models.Route;

public class ChaseTrack extends Track {

    public int timeLimit;
    public int maxZoom;
    public int minZoom;

    /**
     * Android Location objects used as the north-east and south-west corners of the play area, not
     * as device fixes.
     */
    public Location northEastBound;
    public Location southWestBound;

    public String music;

    public ArrayList<ObjectivePoint> points;
    public ArrayList<ChaseEntity> entities;
    public HashMap<String, Integer> maps; //<-- map_id -> map_version
    public ArrayList<Route> routes;

    public boolean timerTick = true;
    public int maxScore = 30;

    public String failure;
    public String instruction;

    /**
     * A static nested class, so entities can be created and held without a ChaseTrack instance.
     */
    public static class ChaseEntity {
        public String _id;
        public String sound;
        public MapMarker marker;

        public int progression;
        public String segment;
        public Location location;
        public int distance = 10;

        public float speed = 1;

        public long lastMove;
    }
}
