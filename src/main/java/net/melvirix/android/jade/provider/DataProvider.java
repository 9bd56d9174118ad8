/*
 * Stores and reads download state and player progression through the Paper key-value store.
 * Downloads go into the default book. The current experience, score, photos, current track,
 * pending actions, fitness session and location proxy go into a separate progression book, which
 * resetProgression destroys in one step. Resources, scenarios and tracks are also cached in static
 * maps: they load from that book when the class initialises, and their setters write through to
 * storage before updating the cache. Point and timer operations change the current track or
 * experience in place, write the whole container back, and report some events to SessionProvider.
 */
package net.melvirix.android.jade.provider;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.fitness.data.Session;

import io.paperdb.Book;
import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.PhotoHuntPoint;
import net.melvirix.android.jade.models.Point;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.Tag;
import net.melvirix.android.jade.models.Timer;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.tracks.MapTrack;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.util.CrashlyticsManager;

/**
 * Every member is static, so the three cached maps below are shared by all callers in the process.
 */
public class DataProvider {

    private static final String TAG = "DataProvider";

    /**
     * Name of the book that resetProgression destroys; every key below except DOWNLOADS is stored
     * in it.
     */
    private static final String PROGRESSION_BOOK = "progression";

    /**
     * Stored in the default book rather than the progression book, so it survives resetProgression
     * and is removed only by reset.
     */
    private static final String DOWNLOADS = "downloads";
    private static final String EXPERIENCE_DATA = "experience";
    private static final String RESOURCES_DATA = "resources";
    private static final String SCENARIOS_DATA = "scenarios";
    private static final String TRACKS_DATA = "tracks";
    private static final String PENDING_ACTIONS = "pending_actions";
    private static final String TRACK_DATA = "track";
    private static final String PHOTOS = "photos";
    private static final String SCORE = "score";
    private static final String MAX_SCORE = "max_score";
    private static final String CONTINUE = "continue";
    private static final String FITNESS_SESSION = "fitness_session";
    private static final String LOCATION_PROXY_DATA = "location_proxy";

    /**
     * Initialised eagerly while the field still holds null, so getResources reads the stored map
     * and, if that read throws, rebuilds it from the current experience.
     */
    private static LinkedHashMap<String, Resource> RESOURCES = getResources();
    private static LinkedHashMap<String, Scenario> SCENARIOS = getScenarios();
    /**
     * Unlike the two maps above, a failed read here only clears the stored tracks and leaves the
     * cache null until setTracks runs.
     */
    private static LinkedHashMap<String, Track> TRACKS = getTracks();

    /**
     * Never returns null: a missing key yields an empty map. Changes to the returned map are kept
     * only after it is passed to setDownloads.
     */
    public static LinkedHashMap<String, DownloadProgress> getDownloads() {

        LinkedHashMap<String, DownloadProgress> downloads = Paper.book().read(DOWNLOADS);
        if (downloads == null) {
            downloads = new LinkedHashMap<>();
        }
        return downloads;
    }

    /**
     * Passing null deletes the key, so the next getDownloads returns an empty map.
     */
    public static void setDownloads(LinkedHashMap<String, DownloadProgress> downloads) {
        if (downloads == null) {
            Paper.book().delete(DOWNLOADS);
        } else {
            Paper.book().write(DOWNLOADS, downloads);
        }
    }

    /**
     * Update map of downloads with new value for given progress.
     * @param progress Progress object to update.
     */
    public static void updateDownload(DownloadProgress progress) {

        LinkedHashMap<String, DownloadProgress> downloads = getDownloads();
        // Only replaces an entry already present. A progress whose _id is not in the map is
        // dropped, and the map is written back unchanged.
        if (downloads.containsKey(progress._id)) {
            downloads.put(progress._id, progress);
        }
        setDownloads(downloads);
    }

    public static ArrayList<DownloadProgress> getRemainingDownloads() {

        // Keeps only PENDING entries, in the map's insertion order.
        ArrayList<DownloadProgress> remainingDownloads = new ArrayList<>();
        LinkedHashMap<String, DownloadProgress> downloads = getDownloads();
        for (DownloadProgress progress : downloads.values()) {
            if (progress.state.equals(DownloadProgress.State.PENDING)) {
                remainingDownloads.add(progress);
            }
        }
        return remainingDownloads;
    }

    public static Experience getCurrentExperience() {
        Experience currentExperience;
        // Any Throwable from the read is logged and the stored entry is deleted, so later calls
        // return null instead of failing the same way again.
        try {
            currentExperience = progressionBook().read(EXPERIENCE_DATA);
        } catch (Throwable e) {
            Log.e(TAG, "Error reading experience data", e);
            currentExperience = null;
            progressionBook().delete(EXPERIENCE_DATA);
        }
        return currentExperience;
    }

    public static void setCurrentExperience(Experience experience) {

        if (experience == null) {
            progressionBook().delete(EXPERIENCE_DATA);
        } else {
            progressionBook().write(EXPERIENCE_DATA, experience);
        }
    }

    /**
     * Check if there is a track or experience which may resume on next run.
     *
     * @return {@code true} if there may be something to resume, or {@code false} otherwise.
     */
    public static boolean shouldContinue() {
        Boolean shouldContinue = progressionBook().read(CONTINUE);
        // A missing key counts as false.
        return shouldContinue != null ? shouldContinue : false;
    }

    public static void markShouldContinue(boolean shouldContinue) {
        progressionBook().write(CONTINUE, shouldContinue);
    }

    public static int getScore() {
        Integer score = progressionBook().read(SCORE);
        return score != null ? score : 0;
    }

    public static void setScore(int score) {
        progressionBook().write(SCORE, score);
    }

    /**
     * Stores the score and a maximum that is never below it; for example, score 12 with maxScore
     * 10 stores a maximum of 12.
     */
    public static void setScore(int score, int maxScore) {

        int newMaxScore = Math.max(score, maxScore);

        // Compares against the stored values before they are overwritten below, so SessionProvider
        // is told only when the score or maximum actually changes.
        if (score != getScore() || newMaxScore != getMaxScore()) {
            SessionProvider.updateScore(score, newMaxScore);
        }

        setScore(score);
        setMaxScore(newMaxScore);
    }

    public static int getMaxScore() {
        Integer score = progressionBook().read(MAX_SCORE);
        return score != null ? score : 0;
    }

    public static void setMaxScore(int maxScore) {
        progressionBook().write(MAX_SCORE, maxScore);
    }

    /**
     * Adds points to the stored score and grows the maximum by the possible points. For example,
     * with stored score 5 and max 20, addToScore(3, 2) raises maxPoints to 3, giving score 8 and
     * max max(8, 23) = 23.
     */
    public static void addToScore(int points, int maxPoints) {

        int score = getScore();
        int maxScore = getMaxScore();

        // Makes the possible points at least the points earned, so an award above its stated
        // maximum still counts fully; a negative points value leaves maxPoints unchanged if it is
        // already 0 or more.
        maxPoints = Math.max(points, maxPoints);

        score += points;
        // Keeps the maximum at least as high as the new score.
        maxScore = Math.max(score, maxScore + maxPoints);

        setScore(score);
        setMaxScore(maxScore);

        // A call with points and maxPoints both zero stores the same values and reports nothing.
        if (points != 0 || maxPoints != 0) {
            SessionProvider.updateScore(score, maxScore);
        }
    }

    /**
     * Returns null when no photo has been stored yet.
     */
    public static ArrayList<String> getPhotos() {
        return progressionBook().read(PHOTOS);
    }

    public static void addPhoto(String photo) {
        // Appends at the end without checking for duplicates, creating the list on first use.
        ArrayList<String> photos = getPhotos();
        if (photos == null) {
            photos = new ArrayList<>();
        }
        photos.add(photo);
        setPhotos(photos);
    }

    public static void setPhotos(ArrayList<String> photos) {
        if (photos == null) {
            progressionBook().delete(PHOTOS);
        } else {
            progressionBook().write(PHOTOS, photos);
        }
    }

    public static String getCurrentTrack() {
        return progressionBook().read(TRACK_DATA);
    }

    public static void setCurrentTrack(String trackId) {
        // The id is passed to CrashlyticsManager before storing, including when it is null.
        CrashlyticsManager.setTrackId(trackId);
        if (trackId == null) {
            progressionBook().delete(TRACK_DATA);
        } else {
            progressionBook().write(TRACK_DATA, trackId);
        }
    }

    /**
     * Looks the id up in the given experience's own map, not in the cached RESOURCES.
     */
    public static Resource getResource(Experience experience, String resourceId) {

        if (experience != null && experience.resources != null) {
            return experience.resources.get(resourceId);
        } else {
            return null;
        }
    }

    public static Resource getResource(String resourceId) {
        // Reads only the cache and returns null while it is not loaded.
        return RESOURCES == null ? null : RESOURCES.get(resourceId);
    }

    /**
     * Replaces both the cached and the stored resources with those of the given experience; a null
     * experience leaves both as they are.
     */
    public static void loadResources(Experience newExperience) {
        if (newExperience != null) {
            setResources(newExperience.resources);
        }
    }

    public static void loadResources() {
        Experience experience = getCurrentExperience();
        if (experience != null) {
            setResources(experience.resources);
        }
    }

    /**
     * Reads storage only while the cache is null. A missing key leaves it null, so the next call
     * reads again. A read that throws clears the stored entry and rebuilds the map from the
     * current experience.
     */
    public static LinkedHashMap<String, Resource> getResources() {

        if (RESOURCES == null) {
            try {
                RESOURCES = progressionBook().read(RESOURCES_DATA);
            } catch (Throwable t) {
                setResources(null);
                loadResources();
            }
        }
        return RESOURCES;
    }

    /**
     * Writes storage first and then the cache, so both hold the same map; null removes the key and
     * empties the cache.
     */
    public static void setResources(LinkedHashMap<String, Resource> resources) {

        if (resources == null) {
            progressionBook().delete(RESOURCES_DATA);
        } else {
            progressionBook().write(RESOURCES_DATA, resources);
        }
        RESOURCES = resources;
    }

    public static Scenario getScenario(String scenarioId) {
        return SCENARIOS == null ? null : SCENARIOS.get(scenarioId);
    }

    /**
     * Rebuilds the scenarios from the experience held in storage; nothing changes when no
     * experience is stored.
     */
    public static void loadScenarios() {
        Experience experience = getCurrentExperience();
        if (experience != null) {
            setScenarios(experience.scenarios);
        }
    }

    /**
     * Same lazy load and recovery as getResources, using the current experience's scenarios.
     */
    public static LinkedHashMap<String, Scenario> getScenarios() {

        if (SCENARIOS == null) {
            try {
                SCENARIOS = progressionBook().read(SCENARIOS_DATA);
            } catch (Throwable t) {
                setScenarios(null);
                loadScenarios();
            }
        }
        return SCENARIOS;
    }

    public static void setScenarios(LinkedHashMap<String, Scenario> scenarios) {

        if (scenarios == null) {
            progressionBook().delete(SCENARIOS_DATA);
        } else {
            progressionBook().write(SCENARIOS_DATA, scenarios);
        }
        SCENARIOS = scenarios;
    }

    /**
     * Searches only the cached scenarios, comparing each module's _id in list order and returning
     * the first match. The cast to T is unchecked, so a type mismatch raises ClassCastException in
     * the caller at its assignment.
     */
    public static <T extends Module> T getModule(String scenarioId, String moduleId) {

        if (SCENARIOS == null) {
            return null;
        }
        Scenario scenario = SCENARIOS.get(scenarioId);
        if (scenario != null) {
            if (scenario.modules != null) {
                for (Module module : scenario.modules) {
                    if (module._id.equals(moduleId)) {
                        //noinspection unchecked
                        return (T) module;
                    }
                }
            }
        }
        return null;
    }

    public static LinkedHashMap<String, Track> getTracks() {

        if (TRACKS == null) {
            try {
                TRACKS = progressionBook().read(TRACKS_DATA);
            } catch (Throwable t) {
                setTracks(null);
            }
        }
        return TRACKS;
    }

    /**
     * Reads the current experience from storage on every call rather than from a cache.
     */
    public static Tag getTag(String tagId) {
        Experience currentExperience = getCurrentExperience();
        if (currentExperience != null && currentExperience.availableTags != null) {
            return currentExperience.availableTags.get(tagId);
        }
        return null;
    }

    public static void setTracks(LinkedHashMap<String, Track> tracks) {

        if (tracks == null) {
            progressionBook().delete(TRACKS_DATA);
        } else {
            progressionBook().write(TRACKS_DATA, tracks);
        }
        TRACKS = tracks;
    }

    public static Track getTrack(String trackId) {
        return TRACKS == null ? null : TRACKS.get(trackId);
    }

    /**
     * Does nothing while the track cache is null. Otherwise it puts the track under its _id and
     * rewrites the whole map.
     */
    public static void updateTrack(Track track) {

        if (TRACKS != null && track != null) {
            TRACKS.put(track._id, track);
            progressionBook().write(TRACKS_DATA, TRACKS);
        }
    }

    /**
     * Searches only the track whose id is stored as the current track. The returned point is the
     * object inside the cached map, so changes to it are stored by the next updateTrack.
     */
    public static Point getPoint(String pointId) {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return null;
        }

        if (track instanceof MapTrack) {
            ArrayList<MapPoint> points = ((MapTrack) track).points;
            if (points != null) {
                for (MapPoint p : points) {
                    if (p._id.equals(pointId)) {
                        return p;
                    }
                }
            }
        } else if (track instanceof PhotoHuntTrack) {
            ArrayList<PhotoHuntPoint> points = ((PhotoHuntTrack) track).points;
            if (points != null) {
                for (PhotoHuntPoint p : points) {
                    if (p._id.equals(pointId)) {
                        return p;
                    }
                }
            }
        }

        return null;
    }

    public static void enablePoint(String pointId) {

        // The track is fetched here so that the same cached object that holds the point can be
        // written back after the change.
        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        // A point id not found in the current track leaves storage untouched.
        Point point = getPoint(pointId);
        if (point != null) {
            point.active = true;
            updateTrack(track);
        }
    }

    public static void disablePoint(String pointId) {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        Point point = getPoint(pointId);
        if (point != null) {
            point.active = false;
            updateTrack(track);
        }
    }

    /**
     * Only map and photo hunt tracks have their points changed; any other track type is written
     * back unchanged.
     */
    public static void enableAllPoints() {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        if (track instanceof MapTrack) {
            ArrayList<MapPoint> points = ((MapTrack) track).points;
            if (points != null) {
                for (MapPoint p : points) {
                    p.active = true;
                }
            }
        } else if (track instanceof PhotoHuntTrack) {
            ArrayList<PhotoHuntPoint> points = ((PhotoHuntTrack) track).points;
            if (points != null) {
                for (PhotoHuntPoint p : points) {
                    p.active = true;
                }
            }
        }

        updateTrack(track);
    }

    public static void disableAllPoints() {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        if (track instanceof MapTrack) {
            ArrayList<MapPoint> points = ((MapTrack) track).points;
            if (points != null) {
                for (MapPoint p : points) {
                    p.active = false;
                }
            }
        } else if (track instanceof PhotoHuntTrack) {
            ArrayList<PhotoHuntPoint> points = ((PhotoHuntTrack) track).points;
            if (points != null) {
                for (PhotoHuntPoint p : points) {
                    p.active = false;
                }
            }
        }

        updateTrack(track);
    }

    /**
     * Only a MapPoint has a visible flag, so for a photo hunt point nothing is changed or written.
     */
    public static void showPoint(String pointId) {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        Point point = getPoint(pointId);
        if (point != null && point instanceof MapPoint) {
            ((MapPoint) point).visible = true;
            updateTrack(track);
        }
    }

    /**
     * Changes only MapTrack points; a track of another type is still written back unchanged.
     */
    public static void showAllPoints() {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        if (track instanceof MapTrack) {
            ArrayList<MapPoint> points = ((MapTrack) track).points;
            if (points != null) {
                for (MapPoint p : points) {
                    p.visible = true;
                }
            }
        }

        updateTrack(track);
    }

    public static void hidePoint(String pointId) {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        Point point = getPoint(pointId);
        if (point != null && point instanceof MapPoint) {
            ((MapPoint) point).visible = false;
            updateTrack(track);
        }
    }

    public static void hideAllPoints() {

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        if (track instanceof MapTrack) {
            ArrayList<MapPoint> points = ((MapTrack) track).points;
            if (points != null) {
                for (MapPoint p : points) {
                    p.visible = false;
                }
            }
        }

        updateTrack(track);
    }

    /**
     * Works on a copy read from storage and writes the whole experience back afterwards. startTime
     * is wall-clock milliseconds, and triggered is cleared. An unknown timer id still rewrites the
     * experience unchanged.
     */
    public static void startTimer(String timerId) {

        Experience currentExperience = getCurrentExperience();

        if (currentExperience == null || currentExperience.timers == null) {
            return;
        }

        long startTime = System.currentTimeMillis();

        Timer timer = currentExperience.timers.get(timerId);
        if (timer != null) {
            timer.startTime = startTime;
            timer.triggered = false;
            // Only starting a timer is reported; stopping a timer sends no event.
            SessionProvider.reportTimerStartedEvent(timer._id, timer.name);
        }

        setCurrentExperience(currentExperience);
    }

    /**
     * Sets startTime to 0 and clears triggered for one timer, then writes the experience back.
     */
    public static void stopTimer(String timerId) {

        Experience currentExperience = getCurrentExperience();

        if (currentExperience == null || currentExperience.timers == null) {
            return;
        }

        Timer timer = currentExperience.timers.get(timerId);
        if (timer != null) {
            timer.startTime = 0;
            timer.triggered = false;
        }

        setCurrentExperience(currentExperience);
    }

    /**
     * Applies the stop to every timer of the current experience in a single write.
     */
    public static void stopAllTimers() {

        Experience currentExperience = getCurrentExperience();

        if (currentExperience == null || currentExperience.timers == null) {
            return;
        }

        for (Timer t : currentExperience.timers.values()) {
            t.startTime = 0;
            t.triggered = false;
        }

        setCurrentExperience(currentExperience);

    }

    /**
     * Replaces every entry whose _id matches, then rewrites the track map. The point must be of
     * the current track's point type; otherwise the cast throws ClassCastException on a match.
     */
    public static void updatePoint(Point point) {

        if (point == null) {
            return;
        }

        Track track = getTrack(getCurrentTrack());
        if (track == null) {
            return;
        }

        if (track instanceof MapTrack) {
            ArrayList<MapPoint> points = ((MapTrack) track).points;
            if (points != null) {
                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i)._id.equals(point._id)) {
                        points.set(i, (MapPoint) point);
                    }
                }
            }
        } else if (track instanceof PhotoHuntTrack) {
            ArrayList<PhotoHuntPoint> points = ((PhotoHuntTrack) track).points;
            if (points != null) {
                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i)._id.equals(point._id)) {
                        points.set(i, (PhotoHuntPoint) point);
                    }
                }
            }
        }

        updateTrack(track);
    }

    /**
     * Returns true only the first time a point is checked. The argument supplies just the _id and
     * an early exit; the flag is set on the track's own point, the change is stored, and the event
     * is reported.
     */
    public static boolean checkPoint(MapPoint point) {

        if (point == null || point.checked) {
            return false;
        }

        // Assumes the current track holds MapPoints; a photo hunt point with this id would fail
        // the cast.
        MapPoint trackPoint = (MapPoint) getPoint(point._id);
        if (trackPoint != null && !trackPoint.checked) {
            trackPoint.checked = true;
            updatePoint(trackPoint);
            SessionProvider.reportPointCheckedEvent(trackPoint._id, trackPoint.name);
            return true;
        }

        return false;
    }

    public static LinkedList<Action> getPendingActions() {
        // Returns null when nothing is pending.
        return progressionBook().read(PENDING_ACTIONS);
    }

    /**
     * Appends the given actions in order after those already pending; duplicates are kept.
     */
    public static void addPendingActions(ArrayList<Action> actions) {
        LinkedList<Action> pendingActions = getPendingActions();
        if (pendingActions == null) {
            pendingActions = new LinkedList<>();
        }
        pendingActions.addAll(actions);
        setPendingActions(pendingActions);
    }

    public static void setPendingActions(LinkedList<Action> actions) {
        if (actions == null) {
            progressionBook().delete(PENDING_ACTIONS);
        } else {
            progressionBook().write(PENDING_ACTIONS, actions);
        }
    }

    public static Session getFitnessSession() {
        return progressionBook().read(FITNESS_SESSION);
    }

    public static void setFitnessSession(Session fitnessSession) {
        if (fitnessSession == null) {
            progressionBook().delete(FITNESS_SESSION);
        } else {
            progressionBook().write(FITNESS_SESSION, fitnessSession);
        }
    }

    public static Location getLocationProxy() {
        return progressionBook().read(LOCATION_PROXY_DATA);
    }

    public static void setLocationProxy(Location location) {
        if (location == null) {
            progressionBook().delete(LOCATION_PROXY_DATA);
        } else {
            progressionBook().write(LOCATION_PROXY_DATA, location);
        }
    }

    /**
     * After the whole progression book is destroyed, the caches are cleared so the next
     * getResources, getScenarios or getTracks call reads the now-empty book again.
     */
    public static void resetProgression() {
        progressionBook().destroy();
        RESOURCES = null;
        SCENARIOS = null;
        TRACKS = null;
    }

    /**
     * Also destroys the default book, which removes the stored downloads.
     */
    public static void reset() {

        resetProgression();
        book().destroy();
    }

    /**
     * Each call asks Paper for the named book instead of keeping a reference to it.
     */
    public static Book progressionBook() {
        return Paper.book(PROGRESSION_BOOK);
    }

    public static Book book() {
        return Paper.book();
    }
}
