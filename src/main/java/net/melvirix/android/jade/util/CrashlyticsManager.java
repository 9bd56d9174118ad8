/*
 * Attaches context to Crashlytics reports through static calls to the FirebaseCrashlytics
 * singleton. Each setter stores one custom key, and the keys then accompany later reports,
 * including the non-fatal ones sent through logException.
 */
package net.melvirix.android.jade.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports non-fatal exceptions to Crashlytics with what the player was doing as custom keys.
 */
public class CrashlyticsManager {

    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_EXPERIENCE = "experience_id";
    private static final String KEY_SESSION = "session_id";
    private static final String KEY_TRACK = "track_id";
    private static final String KEY_SCENARIO = "scenario_id";
    private static final String KEY_MODULE = "module_id";

    public static void logException(Throwable t) {
        // Records the throwable as a non-fatal event; the app keeps running.
        FirebaseCrashlytics.getInstance().recordException(t);
    }

    public static void setEnvironment(String environment) {
        setKey(KEY_ENVIRONMENT, environment);
    }

    public static void setSource(String source) {
        setKey(KEY_SOURCE, source);
    }

    public static void setExperienceId(String experienceId) {
        setKey(KEY_EXPERIENCE, experienceId);
    }

    public static void setSessionId(String sessionId) {
        setKey(KEY_SESSION, sessionId);
    }

    public static void setTrackId(String trackId) {
        setKey(KEY_TRACK, trackId);
    }

    public static void setScenarioId(String scenarioId) {
        setKey(KEY_SCENARIO, scenarioId);
    }

    public static void setModuleId(String moduleId) {
        setKey(KEY_MODULE, moduleId);
    }

    /**
     * Clear the keys of the experience being played.
     */
    public static void resetMeta() {
        // The environment and source keys are left as they are, so they still describe reports
        // made after an experience ends.
        setExperienceId(null);
        setSessionId(null);
        setTrackId(null);
        setScenarioId(null);
        setModuleId(null);
    }

    private static void setKey(String key, String value) {
        // A null value is stored as an empty string, which is how resetMeta blanks the keys.
        FirebaseCrashlytics.getInstance().setCustomKey(key, value == null ? "" : value);
    }
}
