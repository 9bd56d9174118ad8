/*
 * Base for map-based tracks, which NormalTrack, FitnessTrack and AdventureTrack extend here. It
 * holds a zoom range, two corner bounds, a map table, menu items, map points, routes and QR codes.
 * All collections and bounds are null until assigned.
 */
package net.melvirix.android.jade.models.tracks;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.MenuItem;
import net.melvirix.android.jade.models.Route;

public class MapTrack extends Track {
    public int minZoom;
    public int maxZoom;
    public Location northEastBound;
    public Location southWestBound;
    /**
     * Keyed by a map id string with an Integer value, the same shape as the map_id -> map_version
     * tables in ChaseTrack and HordeTrack.
     */
    public HashMap<String, Integer> maps;
    public ArrayList<MenuItem> menu;
    public ArrayList<MapPoint> points;
    public ArrayList<Route> routes;
    public ArrayList<QRCode> qrcodes;

    /**
     * Links a code string to a scenario id and has its own _id, and as a static class it stands
     * alone.
     */
    public static class QRCode {
        public String _id;
        public String scenario;
        public String code;
    }
}
