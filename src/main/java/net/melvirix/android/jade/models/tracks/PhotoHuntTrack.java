/*
 * A photo hunt track that holds a scenario id, PhotoHuntPoint entries, a background, a time limit
 * and a long pause time. Point shuffling and navigation both default to true.
 */
package net.melvirix.android.jade.models.tracks;

import java.util.ArrayList;

import net.melvirix.android.jade.models.PhotoHuntPoint;

public class PhotoHuntTrack extends Track {
    public String scenario;
    public ArrayList<PhotoHuntPoint> points;
    public String background;
    public boolean shufflePoints = true;
    public boolean allowNavigation = true;
    public int timeLimit;
    public long pauseTime;
}
