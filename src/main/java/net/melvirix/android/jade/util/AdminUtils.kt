/*
 * Reports whether the app is in lock task mode, choosing the ActivityManager query that suits the
 * running API level, and answers false below Lollipop.
 */
package net.melvirix.android.jade.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build

object AdminUtils {

    @JvmStatic
    fun isLockTaskModeEnabled(context: Context): Boolean {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false
        }
        else {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // From M on, only the fully locked state counts, so screen pinning gives false; older
            // levels use the isInLockTaskMode flag.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
            }
            else {
                activityManager.isInLockTaskMode
            }

        }

    }

}
