/*
 * Holds the single current Session in static fields, persists it with Paper under one book and
 * key, and forwards session events to Firestore. The session is restored from storage when the
 * class first loads, created by initSession, and closed by endSession or cleared by resetSession.
 * Every report method first checks isSessionAlive, so events go out only while a session exists,
 * has reporting on and has no end time; failures are logged and never thrown. A lastActivity
 * timestamp, refreshed by score, scenario and point events, marks the session idle after twenty
 * minutes, which stops location and battery reports.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.melvirix.android.jade.firebase.FirestoreUtil;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.Rating;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.util.AdminUtils;
import net.melvirix.android.jade.util.BatteryUtils;
import net.melvirix.android.jade.util.PrefUtils;

public class SessionProvider {
  public static final String TAG = SessionProvider.class.getSimpleName();

  private static final String SESSION_BOOK = "session";
  private static final String SESSION_DATA = "session";

  private static final int BATTERY_UPDATE_INTERVAL = 10 * 60 * 1000; // 10 minutes
  private static final int IDLE_THRESHOLD_DURATION = 20 * 60 * 1000; // 20 minutes
  private static final int LOCATION_UPDATE_INTERVAL = 1 * 60 * 1000; // 1 minute
  private static final int LOCATION_THRESHOLD_DISTANCE = 15; // 15 meter

  /**
   * Shared by every method; null until a session is loaded or created, and again after
   * resetSession.
   */
  private static Session instance;
  /**
   * Time of the last user-driven event; isSessionIdle measures IDLE_THRESHOLD_DURATION from it.
   */
  private static long lastActivity = 0L;
  /**
   * Throttle timestamp for battery events, set by reportBatteryLevel.
   */
  private static long lastBatteryLevelReport = 0L;

  /**
   * Throttle timestamp for location events; zero means the next qualifying location is reported at
   * once.
   */
  private static long lastLocationReport = 0L;

  static {
    // Runs on first use of the class, so a stored session is available before any caller reaches
    // initSession.
    instance = loadSession();
  }

  public static Session getInstance() {
    return instance;
  }

  /**
   * Replaces any current session without ending it, fills in identity and device details, and
   * saves it locally; nothing is sent to Firestore here. experience is read directly, so it must
   * not be null.
   */
  public static void initSession(Context context, Experience experience, ArrayList acceptedTos) {
    instance = new Session();

    // A fresh activity time keeps the new session from counting as idle, and a zero location
    // timestamp lets its first location through immediately.
    lastActivity = System.currentTimeMillis();
    lastLocationReport = 0L;

    instance.id = FirestoreUtil.createSessionRef();
    instance.siteId = experience.siteId;
    instance.experienceId = experience._id;
    instance.deviceId = PrefUtils.getDeviceId(context);
    instance.locale = Locale.getDefault().getLanguage();
    instance.test = PrefUtils.isTestModeEnabled(context);
    instance.report = PrefUtils.isSessionReportingEnabled(context);
    instance.tos = acceptedTos;

    instance.applicationPackage = context.getPackageName();
    Session.MetaData metadata = new Session.MetaData();
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      metadata.build = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package only leaves build unset; the session is still created and saved.
      Log.w(TAG, "Error getting package info", e);
    }

    metadata.manufacturer = Build.MANUFACTURER;
    metadata.deviceBrand = Build.BRAND;
    metadata.deviceModel = Build.MODEL;
    metadata.deviceBoard = Build.BOARD;
    metadata.deviceName = PrefUtils.getDeviceName(context);
    metadata.systemVersion = String.valueOf(Build.VERSION.SDK_INT);
    metadata.memory = Runtime.getRuntime().maxMemory();
    metadata.locked = AdminUtils.isLockTaskModeEnabled(context);

    instance.metadata = metadata;
    saveSession();
  }

  /**
   * Clears both memory and the stored book, so the next class load finds no session; lastActivity
   * and lastBatteryLevelReport are left unchanged.
   */
  public static void resetSession() {
    instance = null;
    lastLocationReport = 0L;

    try {
      Paper.book(SESSION_BOOK).destroy();
    } catch (Exception ex) {
      Log.e(TAG, "Error resetting session", ex);
    }
  }

  public static boolean isSessionEnded() {
    return instance != null && instance.endTime != null;
  }

  /**
   * True only with a session that has reporting on and no end time; after disableReport this is
   * false even though endTime is still null.
   */
  public static boolean isSessionAlive() {
    return instance != null && instance.report && instance.endTime == null;
  }

  /**
   * Example: with lastActivity at t, the session is idle from just after t + 1,200,000 ms. No
   * session is needed for this check.
   */
  public static boolean isSessionIdle() {
    return System.currentTimeMillis() > lastActivity + IDLE_THRESHOLD_DURATION;
  }

  /**
   * Only the first call has an effect, since endTime is set once. The session is saved locally
   * before the Firestore calls, so the end time is kept even if those fail. The copy returned by
   * updateSession then replaces the local instance.
   */
  public static void endSession() {
    try {
      if (instance != null && instance.endTime == null) {
        instance.endTime = new Date();
        // Firebase session should be updated too
        SessionProvider.saveSession();
        if (instance.report) {
          FirestoreUtil.saveSessionEndedEvent(instance.id);
          instance = FirestoreUtil.updateSession(instance);
        }
      }
    } catch (Exception ex) {
      Log.e(TAG, "Error ending session", ex);
    }
  }

  /**
   * Also assigns instance itself and is called by the static initializer. Timestamps are reset so
   * a restored session starts fresh. An unreadable stored value is destroyed, so later loads don't
   * fail on it again.
   */
  public static Session loadSession() {
    instance = null;
    lastLocationReport = 0L;
    lastActivity = System.currentTimeMillis();
    try {
      instance = Paper.book(SESSION_BOOK).read(SESSION_DATA);
    } catch (Exception ex) {
      Log.e(TAG, "Error reading session data", ex);
      Paper.book(SESSION_BOOK).destroy();
    }
    return instance;
  }

  /**
   * Pushes the whole session to Firestore and keeps the returned copy as the current instance.
   */
  public static void reportSession() {
    if (!isSessionAlive())
      return;
    instance = FirestoreUtil.updateSession(instance);
  }

  /**
   * Throttled two ways: at least one minute since the last report and, once a location is known, a
   * move of at least 15 meters. For example, with the last report at t, an update at t+50 s is
   * dropped; one at t+70 s that is 20 m away is stored and sent, while one 10 m away is dropped.
   */
  public static void updateLocation(Location location) {
    if (location == null || !isSessionAlive() || isSessionIdle()) {
      return;
    }

    net.melvirix.android.jade.models.Location sessionLocation = new net.melvirix.android.jade.models.Location(location);
    long now = System.currentTimeMillis();
    if (now > lastLocationReport + LOCATION_UPDATE_INTERVAL &&
        (instance.location == null || sessionLocation.distanceTo(instance.location) >= LOCATION_THRESHOLD_DISTANCE)) {
      // The timestamp and location are updated before sending, so a failed send still counts as
      // reported; the location is kept only in memory.
      lastLocationReport = now;

      instance.location = sessionLocation;

      try {
        FirestoreUtil.saveLocationUpdatedEvent(instance.id, instance.location.latitude, instance.location.longitude);
      } catch (Exception ex) {
        Log.e(TAG, "Error reporting session event", ex);
      }
    }
  }

  public static void reportBatteryLevel(Context context) {
    reportBatteryLevel(context, false);
  }

  /**
   * force skips only the ten-minute throttle, not the alive and idle checks; with the last report
   * at t, a call at t+5 min returns early unless forced.
   */
  public static void reportBatteryLevel(Context context, boolean force) {
    if (context == null || !isSessionAlive() || isSessionIdle()) {
      return;
    }
    long now = System.currentTimeMillis();
    if (!force && now < lastBatteryLevelReport + BATTERY_UPDATE_INTERVAL) {
      return;
    }
    // The timestamp is set before the level is read, so a failure still waits a full interval.
    lastBatteryLevelReport = now;

    try {
      float batteryLevel = BatteryUtils.getBatteryLevel(context);
      FirestoreUtil.saveBatteryLevelEvent(instance.id, batteryLevel);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  /**
   * Only turns test mode on: a session already in test mode, or preferences with it off, leave the
   * session as it is. The change is saved locally and then the whole session is pushed.
   */
  public static void updateTestMode(Context context) {
    try {
      if (!isSessionAlive() || instance.test)
        return;
      if (PrefUtils.isTestModeEnabled(context)) {
        instance.test = true;
        saveSession();

        reportSession();
      }
    } catch (Exception ex) {
      Log.e(TAG, "Error updating test mode", ex);
    }
  }

  /**
   * Setting report to false makes isSessionAlive false, so every later report method returns early
   * while the session stays stored with no end time.
   */
  public static void disableReport() {
    try {
      if (!isSessionAlive())
        return;
      instance.report = false;
      saveSession();
    } catch (Exception ex) {
      Log.e(TAG, "Error disabling report", ex);
    }
  }

  /**
   * lastActivity is refreshed before the alive check, so scoring keeps the session from going idle
   * even when reporting is off. The score is kept in memory and reaches storage with the next
   * saveSession or reportSession.
   */
  public static void updateScore(int currentScore, int maxScore) {
    try {
      lastActivity = System.currentTimeMillis();

      if (!isSessionAlive())
        return;

      instance.score = currentScore;
      instance.maxScore = maxScore;

      FirestoreUtil.saveScoreUpdatedEvent(instance.id, instance.score, instance.maxScore);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportExceptionEvent(String msg, Throwable e, boolean fatal) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.saveExceptionEvent(instance.id, msg, e, fatal);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportTrackLoadedEvent(Track track) {
    try {
      if (!isSessionAlive())
        return;

      // trackId is set on the in-memory session only; it reaches storage or Firestore with the
      // next saveSession or reportSession.
      instance.trackId = track._id;
      FirestoreUtil.saveTrackLoadedEvent(instance.id, track._id, track.name);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportScenarioStartedEvent(Scenario scenario) {
    try {
      lastActivity = System.currentTimeMillis();

      if (!isSessionAlive())
        return;

      FirestoreUtil.saveScenarioStartedEvent(instance.id, scenario._id, scenario.name);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportScenarioEndedEvent(Scenario scenario) {
    try {
      lastActivity = System.currentTimeMillis();

      if (!isSessionAlive())
        return;

      FirestoreUtil.saveScenarioEndedEvent(instance.id, scenario._id, scenario.name);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportPointCheckedEvent(String pointId, String pointName) {
    try {
      lastActivity = System.currentTimeMillis();

      if (!isSessionAlive())
        return;

      FirestoreUtil.savePointCheckedEvent(instance.id, pointId, pointName);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportModuleScoreEvent(Module module) {
    reportModuleScoreEvent(module, null);
  }

  /**
   * Delegates to the id overload, which refreshes lastActivity and checks isSessionAlive again.
   */
  public static void reportModuleScoreEvent(Module module, List<Object> details) {
    try {
      lastActivity = System.currentTimeMillis();

      if (!isSessionAlive())
        return;

      reportModuleScoreEvent(module._id, module.score, module.maxScore, details);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportTrackScoreEvent(String trackId, int score, int maxScore) {
    try {
      lastActivity = System.currentTimeMillis();

      if (!isSessionAlive())
        return;

      FirestoreUtil.saveTrackScoreEvent(instance.id, trackId, score, maxScore);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }
  public static void reportModuleScoreEvent(String moduleId, int score, int maxScore) {
    reportModuleScoreEvent(moduleId, score, maxScore, null);
  }

  public static void reportModuleScoreEvent(String moduleId, int score, int maxScore,
      List<Object> details) {
    try {
      lastActivity = System.currentTimeMillis();

      if (!isSessionAlive())
        return;

      FirestoreUtil.saveModuleScoreEvent(instance.id, moduleId, score, maxScore, details);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportPictureEvent(String url) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.savePictureEvent(instance.id, url);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  /**
   * This method and the timer, picture and automaton reports below don't refresh lastActivity, so
   * on their own they don't keep a session from going idle.
   */
  public static void reportEventTriggeredEvent(String eventId, String eventName) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.saveEventTriggeredEvent(instance.id, eventId, eventName);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportTimerStartedEvent(String timerId, String timerName) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.saveTimerStartedEvent(instance.id, timerId, timerName);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportTimerEndedEvent(String timerId, String timerName) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.saveTimerEndedEvent(instance.id, timerId, timerName);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  public static void reportAutomatonLog(String automatonId, String logLevel, String message) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.saveAutomatonLog(instance.id, automatonId, logLevel, message);
    } catch (Exception ex) {
      Log.e(TAG, "Error reporting session event", ex);
    }
  }

  /**
   * Writes the current instance, which may be null; a failed write destroys the whole book, so a
   * later loadSession finds no session.
   */
  public static void saveSession() {
    try {
      Paper.book(SESSION_BOOK).write(SESSION_DATA, instance);
    } catch (Exception ex) {
      Log.e(TAG, "Error writing session data", ex);
      Paper.book(SESSION_BOOK).destroy();
    }
  }
  /**
   * A failure here is logged and also sent as a non-fatal exception event for the same session.
   */
  public static void reportPicture(String base64Url) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.savePicture(instance.id, base64Url);
    } catch (Exception ex) {
      Log.w(TAG, "Error reporting picture", ex);
      reportExceptionEvent("Error reporting picture: " + ex.getMessage(), ex, false);
    }
  }

  /**
   * A failure is only logged as a warning; unlike reportPicture, no exception event is sent.
   */
  public static void reportRating(Rating rating) {
    try {
      if (!isSessionAlive())
        return;

      FirestoreUtil.saveRating(instance.id, rating);
    } catch (Exception ex) {
      Log.w(TAG, "Error reporting rating", ex);
    }
  }

}
