/*
 * Queries device traits from system services.
 */
package net.melvirix.android.jade.util;

import android.app.ActivityManager;
import android.content.Context;

public class SystemUtils {

    public static boolean isLowRamDevice(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not low-RAM.
        return activityManager != null && activityManager.isLowRamDevice();
    }
}
