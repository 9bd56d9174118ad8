/*
 * Static helpers read and write the app's settings in the default SharedPreferences, with one key
 * constant per setting. Each getter passes a default that is returned while its key is unset, so
 * nothing needs setting up before first use. Setters store with apply(), which updates the
 * in-memory copy at once and writes to disk in the background. The device id is the one value
 * created on demand: it is generated on the first read, then stored and reused. Config reads the
 * kiosk PIN through getKioskPin and passes its own value as the default.
 */
package net.melvirix.android.jade.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;

/**
 * The app's settings, kept in the default SharedPreferences.
 */
public class PrefUtils {

    /**
     * These are the names under which each value is stored. Tests write some of them directly, as
     * PinCodeActivityTest does with the kiosk PIN key, so renaming one leaves values stored under
     * the old name unread.
     */
    public static final String PREF_TEST_MODE = "test_mode";
    public static final String PREF_SESSION_REPORTING = "session_reporting";
    public static final String PREF_LOCALE_FILTER = "locale_filter";
    public static final String PREF_DEVICE_NAME = "device_name";
    public static final String PREF_DEVICE_ID = "device_id";
    public static final String PREF_ENVIRONMENT = "environment";
    public static final String PREF_DATA_PATH = "data_path";
    public static final String PREF_ACCEPTED_TOS_VERSION = "accepted_tos_version";
    public static final String PREF_DOWNLOAD_WARNING_DISPLAYED = "download_warning_displayed";
    public static final String PREF_API_BASE_URL = "api_base_url";
    public static final String PREF_RESOURCE_BASE_URL = "resource_base_url";
    public static final String PREF_KIOSK_PIN = "kiosk_pin";

    /**
     * Every helper goes through this, so all keys live in the one default preferences file of the
     * context's package.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isTestModeEnabled(Context context) {
        return prefs(context).getBoolean(PREF_TEST_MODE, false);
    }

    public static boolean isSessionReportingEnabled(Context context) {
        return prefs(context).getBoolean(PREF_SESSION_REPORTING, true);
    }

    public static boolean isLocaleFilterEnabled(Context context) {
        return prefs(context).getBoolean(PREF_LOCALE_FILTER, true);
    }

    /**
     * This is 0 while no version has been accepted, so any positive version compares above an
     * unset value.
     */
    public static int getAcceptedTOSVersion(Context context) {
        return prefs(context).getInt(PREF_ACCEPTED_TOS_VERSION, 0);
    }

    public static void setAcceptedTOSVersion(Context context, int version) {
        prefs(context).edit().putInt(PREF_ACCEPTED_TOS_VERSION, version).apply();
    }

    public static boolean hasDisplayedDownloadWarning(Context context) {
        return prefs(context).getBoolean(PREF_DOWNLOAD_WARNING_DISPLAYED, false);
    }

    public static void setDisplayedDownloadWarning(Context context, boolean displayed) {
        prefs(context).edit().putBoolean(PREF_DOWNLOAD_WARNING_DISPLAYED, displayed).apply();
    }

    public static String getEnvironment(Context context) {
        return prefs(context).getString(PREF_ENVIRONMENT, Experience.ENVIRONMENT_PROD);
    }

    public static void setEnvironment(Context context, String environment) {
        prefs(context).edit().putString(PREF_ENVIRONMENT, environment).apply();
    }

    public static String getDataPath(Context context) {
        // The default is null, not an empty string, so callers can tell that no data path was
        // chosen.
        return prefs(context).getString(PREF_DATA_PATH, null);
    }

    public static void setDataPath(Context context, String dataPath) {
        prefs(context).edit().putString(PREF_DATA_PATH, dataPath).apply();
    }

    /**
     * @return an id made once for this installation.
     */
    public static String getDeviceId(Context context) {
        String deviceId = prefs(context).getString(PREF_DEVICE_ID, null);
        // Only the first call on an installation takes this branch. Every later call returns the
        // stored value, and apply() makes it readable at once, before it reaches disk.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs(context).edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public static String getDeviceName(Context context) {
        return prefs(context).getString(PREF_DEVICE_NAME, Build.MODEL);
    }

    /** @return the base URL of the experience server's API, ending with "/". */
    public static String getApiBaseUrl(Context context) {
        // The resource string is looked up on every call, even when a stored URL overrides it.
        return prefs(context).getString(PREF_API_BASE_URL, context.getString(R.string.api_base_url));
    }

    /** @return the base URL of the experiences' resource files, ending with "/". */
    public static String getResourceBaseUrl(Context context) {
        return prefs(context).getString(PREF_RESOURCE_BASE_URL, context.getString(R.string.resource_base_url));
    }

    /** @return the PIN that opens the kiosk lock, the given default unless the device's operator set one. */
    public static String getKioskPin(Context context, String defaultPin) {
        return prefs(context).getString(PREF_KIOSK_PIN, defaultPin);
    }
}
