package net.melvirix.android.jade.firebase;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.session.Session;

/**
 * Holds no instance state; each method looks up FirebaseFirestore.getInstance() itself.
 */
public class FirestoreUtil {

    private static final String TAG = FirestoreUtil.class.getSimpleName();

    /**
     * Sessions use a caller-supplied document ID, while pictures, ratings and events always get
     * fresh auto IDs, so those three collections only ever gain documents.
     */
    private static final String SESSIONS_COLLECTION = "prod_sessions";
    private static final String RATINGS_COLLECTION = "prod_ratings";
    private static final String PICTURES_COLLECTION = "prod_pictures";

    private static final String EVENTS_COLLECTION = "prod_events";

    /**
     * Written only by forceSync, which adds one new document per call.
     */
    private static final String SYNC_COLLECTION = "sync";

    /**
     * Deletes the SQLite files behind Firestore's local cache for the default database. The name
     * is built from the app name, the project ID and "(default)", and the rollback journal and
     * write-ahead log files beside it are removed too; a file that is already missing is not an
     * error.
     */
    public static void clearPersistence(Context context) throws FirebaseFirestoreException {
        FirebaseApp firebaseApp = FirebaseFirestore.getInstance().getApp();
        String persistenceKey = firebaseApp.getOptions().getProjectId();
        String name = getDatabaseName(firebaseApp.getName(), persistenceKey, "(default)");
        File file = context.getDatabasePath(name);
        String path = file.getPath();
        String journalPath = path + "-journal";
        String walPath = path + "-wal";
        File walFile = new File(walPath);
        File journalFile = new File(journalPath);

        // Throw if any of the deletes fail.
        try {
            // The deletes run in this order and the first failure skips the rest, so a failed
            // main-file delete leaves the journal and WAL in place.
            deleteFile(file);
            deleteFile(journalFile);
            deleteFile(walFile);
        } catch (IOException e) {
            // Any IOException is rewrapped with code UNKNOWN, with its text appended to the
            // message.
            throw new FirebaseFirestoreException(
                    "Failed to clear persistence." + e, FirebaseFirestoreException.Code.UNKNOWN);
        }
    }

    private static void deleteFile(File file) throws IOException {
        // delete() also returns false when the file never existed, so the exists() check makes
        // only a file that survives the delete count as a failure.
        if (!file.delete() && file.exists()) {
            throw new IOException("Failed to delete file " + file);
        }
    }

    /**
     * {@code
     * getDatabaseName()} returns the name that SQLite uses to identify the on-device database.
     */
    public static String getDatabaseName(String persistenceKey, String projectId, String databaseId) {
        // Each part is URL-encoded and the parts are joined with dots; for example ("[DEFAULT]",
        // "demo", "(default)") gives "firestore.%5BDEFAULT%5D.demo.%28default%29".
        try {
            return "firestore."
                    + URLEncoder.encode(persistenceKey, "utf-8")
                    + "."
                    + URLEncoder.encode(projectId, "utf-8")
                    + "."
                    + URLEncoder.encode(databaseId, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Shouldn't be able to happen since UTF-8 is always supported.
            throw new AssertionError(e);
        }
    }

    /**
     * Re-enables the network first, then chains the library's own wait. continueWithTask runs the
     * second step even if enabling fails, and the returned task completes when pending writes are
     * acknowledged by the backend.
     */
    public static Task<Void> waitForPendingWrites() {
        return FirebaseFirestore.getInstance()
                .enableNetwork()
                .continueWithTask(task -> FirebaseFirestore.getInstance().waitForPendingWrites());
    }

    /**
     * Blocks the calling thread for up to about 40 seconds: a network off/on cycle with a
     * 10-second limit on each step, then a marker write with a 20-second limit. Tasks.await throws
     * on timeout, failure or interruption, so those reach the caller, and it throws if called on
     * the main thread.
     */
    public static void forceSync() throws Exception {
        Tasks.await(FirebaseFirestore.getInstance().disableNetwork(), 10, TimeUnit.SECONDS);
        Tasks.await(FirebaseFirestore.getInstance().enableNetwork(), 10, TimeUnit.SECONDS);
        // Makes a new auto-ID document on each call, so the merge option acts like a plain create
        // here.
        DocumentReference sync = FirebaseFirestore.getInstance().collection(SYNC_COLLECTION).document();

        Map<String, Object> data = new HashMap<>();
        data.put("time", Timestamp.now());

        Task<Void> task = sync.set(data, SetOptions.merge());
        Tasks.await(task, 20, TimeUnit.SECONDS);
        if (task.getException() != null) {
            throw task.getException();
        }
    }

    /**
     * Only generates a random ID on the client; no document exists until a write such as
     * updateSession uses it.
     */
    public static String createSessionRef() {
        return FirebaseFirestore.getInstance().collection(SESSIONS_COLLECTION).document().getId();
    }

    /**
     * Writes the whole session as one merged document keyed by session.id and returns the same
     * object, now carrying locally set creationTime and updateTime. The write is not awaited, so
     * the return value says nothing about whether it reached the server.
     */
    public static Session updateSession(Session session) {
        if (session == null) {
            return null;
        }

        final Map<String, Object> data = new HashMap<>();
        final Date now = new Date();

        // creationTime is sent only on the first call for a session object. Setting the local
        // field means later calls leave it out, so the merge never overwrites the stored value.
        if (session.creationTime == null) {
            data.put("creationTime", Timestamp.now());
            session.creationTime = now;
        }

        // session.id names the document and must be set before the first call.
        DocumentReference sessionRef = FirebaseFirestore.getInstance().collection(SESSIONS_COLLECTION).document(session.id);

        // Every field in this block is sent even when null, and a null in a merged set replaces
        // the stored value with null.
        data.put("siteId", session.siteId);
        data.put("experienceId", session.experienceId);
        data.put("trackId", session.trackId);
        data.put("deviceId", session.deviceId);
        data.put("name", session.name);
        data.put("email", session.email);
        data.put("people", session.people);
        data.put("picture", session.picture);
        data.put("system", session.system);
        data.put("applicationPackage", session.applicationPackage);
        data.put("score", session.score);
        data.put("maxScore", session.maxScore);
        data.put("locale", session.locale);
        data.put("test", session.test);
        data.put("tos", session.tos);
        data.put("checkedPoints", session.checkedPoints);

        // endTime is sent only once it is set, so earlier calls leave any stored value alone.
        if (session.endTime != null) {
            data.put("endTime", session.endTime);
        }

        // Location is stored as a plain map of two numbers rather than as a Firestore GeoPoint.
        if (session.location != null) {
            Map<String, Object> location = new HashMap<>();
            location.put("latitude", session.location.getLatitude());
            location.put("longitude", session.location.getLongitude());
            data.put("location", location);
        }

        if (session.metadata != null) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("build", session.metadata.build);
            meta.put("manufacturer", session.metadata.manufacturer);
            meta.put("deviceName", session.metadata.deviceName);
            meta.put("deviceModel", session.metadata.deviceModel);
            meta.put("deviceBoard", session.metadata.deviceBoard);
            meta.put("deviceBrand", session.metadata.deviceBrand);
            meta.put("systemVersion", session.metadata.systemVersion);
            meta.put("locked", session.metadata.locked);
            data.put("metadata", meta);
        }

        // The server copy gets a client Timestamp while the object keeps the Date taken earlier,
        // so the two can differ slightly.
        data.put("updateTime", Timestamp.now());
        session.updateTime = now;

        // Fire-and-forget: failures are only logged.
        sessionRef.set(data, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Session successfully updated"))
                .addOnFailureListener(e -> Log.w(TAG, "Error updating session", e));

        return session;
    }

    /**
     * A null or empty sessionId is skipped silently; a missing file is logged and nothing is
     * written.
     */
    public static void savePicture(String sessionId, String picturePath) {
        if (Strings.isNullOrEmpty(sessionId)) {
            return;
        }

        // The reference is made before the checks below, and when they return early the unused ID
        // is simply dropped.
        DocumentReference pictureRef = FirebaseFirestore.getInstance().collection(PICTURES_COLLECTION).document();

        Map<String, Object> data = new HashMap<>();

        File file = new File(picturePath);
        if (!file.exists()) {
            Log.d(TAG, "Picture file not found");
            return;
        }

        // The whole file is read into memory and stored inline as a Blob, so it must fit within
        // Firestore's 1 MiB document limit, or the write fails and is only logged.
        try {
            data.put("data", Blob.fromBytes(Files.toByteArray(file)));
        } catch (Exception e) {
            Log.w(TAG, "Error reading picture", e);
        }

        data.put("creationTime", Timestamp.now());
        data.put("sessionId", sessionId);

        pictureRef.set(data, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Picture successfully saved"))
                .addOnFailureListener(e -> Log.w(TAG, "Error saving picture", e));
    }

    /**
     * A missing sessionId is skipped silently, while a missing rating is logged.
     */
    public static void saveRating(String sessionId, Rating rating) {
        if (Strings.isNullOrEmpty(sessionId)) {
            return;
        } else if (rating == null) {
            Log.w(TAG, "Error saving rating: no rating provided");
            return;
        }

        // Each call adds a separate document, so rating the same key twice stores two entries
        // instead of replacing one.
        DocumentReference ratingRef = FirebaseFirestore.getInstance().collection(RATINGS_COLLECTION).document();

        Map<String, Object> data = new HashMap<>();

        data.put("sessionId", sessionId);
        data.put("key", rating.key);
        data.put("label", rating.label);
        data.put("score", rating.score);
        data.put("creationTime", Timestamp.now());

        ratingRef.set(data, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Rating successfully saved"))
                .addOnFailureListener(e -> Log.w(TAG, "Error saving rating", e));
    }

    /**
     * Puts creationTime into the caller's own map, so the map must be mutable and the caller sees
     * the added key. Unlike the other savers, this method does not check sessionId, and each call
     * writes one new auto-ID event document.
     */
    public static void saveEvent(Map<String, Object> data) {
        if (data == null) {
            Log.w(TAG, "Error saving event: no data provided");
            return;
        }

        data.put("creationTime", Timestamp.now());

        FirebaseFirestore.getInstance().collection(EVENTS_COLLECTION).document().set(data, SetOptions.merge())
                .addOnSuccessListener(aVoid -> Log.d(TAG, "Event successfully saved"))
                .addOnFailureListener(e -> Log.w(TAG, "Error saving event", e));
    }

    /**
     * Never throws: everything, including a null throwable, is caught and logged. The hash joins
     * the class and method names of every frame along the cause chain, without line numbers or
     * messages, so the same crash path gives the same hash. For example, frames a.B.run and a.C.go
     * give "a.Bruna.Cgo", whose hashCode is stored in hex.
     */
    public static void saveExceptionEvent(String sessionId, String msg, Throwable e, boolean fatal) {
        try {
            Map<String, Object> event = new HashMap<>();
            event.put("sessionId", sessionId);
            event.put("type", "exception");
            Map<String, Object> values = new HashMap<>();
            if (!Strings.isNullOrEmpty(msg)) {
                values.put("message", msg);
            }

            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                e.printStackTrace(new PrintWriter(pw));
                // The full trace text is captured here, before the loop below walks e down to
                // null.
                values.put("stackTrace", sw.toString());
            }
            StringBuilder builder = new StringBuilder();
            while (e != null) {
                for (StackTraceElement element : e.getStackTrace()) {
                    builder.append(element.getClassName()).append(element.getMethodName());
                }
                e = e.getCause();
            }
            values.put("hash", Integer.toHexString(builder.toString().hashCode()));
            values.put("fatal", fatal);
            event.put("values", values);
            saveEvent(event);
        } catch (Throwable t) {
            Log.e(TAG, "Error saving exception event", t);
        }
    }

    /**
     * Same shape as the other lifecycle events below: sessionId and type at the top level, with id
     * and name inside values. None of these methods check their arguments, so nulls are stored as
     * null.
     */
    public static void saveTrackLoadedEvent(String sessionId, String trackId, String trackName) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "track_loaded");
        Map<String, Object> values = new HashMap<>();
        values.put("id", trackId);
        values.put("name", trackName);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    public static void saveScenarioStartedEvent(String sessionId, String scenarioId, String scenarioName) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "scenario_started");
        Map<String, Object> values = new HashMap<>();
        values.put("id", scenarioId);
        values.put("name", scenarioName);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    public static void saveScenarioEndedEvent(String sessionId, String scenarioId, String scenarioName) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "scenario_ended");
        Map<String, Object> values = new HashMap<>();
        values.put("id", scenarioId);
        values.put("name", scenarioName);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * maxScore is raised to score when score is larger, and percent is score divided by that
     * value. For example, 3 of 4 gives 0.75, and 7 of 5 gives maxScore 7 and percent 1.0. A
     * maximum of 0 or less stores percent as the integer 1.
     */
    public static void saveScoreUpdatedEvent(String sessionId, int score, int maxScore) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "score_updated");
        Map<String, Object> values = new HashMap<>();
        values.put("score", score);
        int findMaxScore = Math.max(score, maxScore);
        values.put("maxScore", findMaxScore);
        if (findMaxScore > 0) {
            values.put("percent", (float) score / findMaxScore);
        } else {
            values.put("percent", 1);
        }
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    public static void savePointCheckedEvent(String sessionId, String pointId, String pointName) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "point_checked");
        Map<String, Object> values = new HashMap<>();
        values.put("id", pointId);
        values.put("name", pointName);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * Same score rule as saveScoreUpdatedEvent, plus the track id.
     */
    public static void saveTrackScoreEvent(String sessionId, String trackId, int score, int maxScore) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "track_score");
        Map<String, Object> values = new HashMap<>();
        values.put("id", trackId);
        values.put("score", score);
        int findMaxScore = Math.max(score, maxScore);
        values.put("maxScore", findMaxScore);
        if (findMaxScore > 0) {
            values.put("percent", (float) score / findMaxScore);
        } else {
            values.put("percent", 1);
        }
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    public static void saveModuleScoreEvent(String sessionId, String moduleId, int score, int maxScore) {
        // Passes null answers, so no answers field is written.
        saveModuleScoreEvent(sessionId, moduleId, score, maxScore, null);
    }

    public static void saveModuleScoreEvent(String sessionId, String moduleId, int score, int maxScore, List<Object> answers) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "module_score");
        Map<String, Object> values = new HashMap<>();
        values.put("id", moduleId);
        values.put("score", score);
        int findMaxScore = Math.max(score, maxScore);
        values.put("maxScore", findMaxScore);
        if (findMaxScore > 0) {
            values.put("percent", (float) score / findMaxScore);
        } else {
            values.put("percent", 1);
        }
        // An empty list is still written; only null leaves the field out.
        if(answers != null) {
            values.put("answers", answers);
        }
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * latitude is boxed and may be stored as null, while longitude is a primitive and always has a
     * value.
     */
    public static void saveLocationUpdatedEvent(String sessionId, Double latitude, double longitude) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "location_updated");
        Map<String, Object> values = new HashMap<>();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * The level is stored exactly as given, with no scaling or range check.
     */
    public static void saveBatteryLevelEvent(String sessionId, float batteryPercentage) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "battery_level");
        Map<String, Object> values = new HashMap<>();
        values.put("level", batteryPercentage);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * Records only which module the picture belongs to; the image bytes are not part of this
     * event, and savePicture stores them in its own collection.
     */
    public static void savePictureEvent(String sessionId, String moduleId) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "picture");
        Map<String, Object> values = new HashMap<>();
        values.put("moduleId", moduleId);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * Carries no values map, only sessionId and type.
     */
    public static void saveHundredMetersEvent(String sessionId) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "hundred_meters");
        FirestoreUtil.saveEvent(event);
    }

    public static void saveEventTriggeredEvent(String sessionId, String eventId, String eventName) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "event_triggered");
        Map<String, Object> values = new HashMap<>();
        values.put("id", eventId);
        values.put("name", eventName);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    public static void saveTimerStartedEvent(String sessionId, String timerId, String timerName) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "timer_started");
        Map<String, Object> values = new HashMap<>();
        values.put("id", timerId);
        values.put("name", timerName);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    public static void saveTimerEndedEvent(String sessionId, String timerId, String timerName) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "timer_ended");
        Map<String, Object> values = new HashMap<>();
        values.put("id", timerId);
        values.put("name", timerName);
        event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * The severity goes under values.type, which is separate from the top-level type
     * "automaton_log".
     */
    public static void saveAutomatonLog(String sessionId, String moduleId, String severity, String msg) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "automaton_log");
            Map<String, Object> values = new HashMap<>();
            values.put("moduleId", moduleId);
            values.put("type", severity);
            values.put("message", msg);
            event.put("values", values);
        FirestoreUtil.saveEvent(event);
    }

    /**
     * Only writes an event; it does not touch the session document or its endTime.
     */
    public static void saveSessionEndedEvent(String sessionId) {
        Map<String, Object> event = new HashMap<>();
        event.put("sessionId", sessionId);
        event.put("type", "session_ended");
        FirestoreUtil.saveEvent(event);
    }
}
