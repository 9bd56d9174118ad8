/*
 * Reads battery state from the sticky ACTION_BATTERY_CHANGED broadcast. Each query comes in two
 * forms. The Context form fetches the broadcast and falls back to a default when there is none.
 * The Intent form parses one broadcast, so a caller holding an intent can make several reads
 * without fetching again.
 */
package net.melvirix.android.jade.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

object BatteryUtils {
    @JvmStatic
    fun getBatteryStatus(context: Context): Intent? {
        val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver registers nothing and just returns the last sticky battery intent, or
        // null if there is none.
        return context.registerReceiver(null, iFilter)
    }

    @JvmStatic
    fun getBatteryLevel(context: Context): Float {
        val batteryStatus = getBatteryStatus(context)
        // -1f marks that no battery broadcast was available, as distinct from a real fraction.
        return if (batteryStatus != null) getBatteryLevel(batteryStatus)
        else -1f
    }

    @JvmStatic
    fun getBatteryLevel(batteryStatus: Intent): Float {
        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Gives a fraction, not a percent: level 45 with scale 100 gives 0.45f.
        return level.toFloat() / scale.toFloat()
    }

    @JvmStatic
    fun getBatteryCharging(context: Context): Boolean {
        val batteryStatus = getBatteryStatus(context)
        return if (batteryStatus != null) getBatteryCharging(batteryStatus)
        else false
    }

    @JvmStatic
    fun getBatteryCharging(batteryStatus: Intent): Boolean {
        val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery counts as charging here, so a device at 100% on power still reports true.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return isCharging
    }

    @JvmStatic
    fun getBatteryPlugged(context: Context): Boolean {
        val batteryStatus = getBatteryStatus(context)
        return if (batteryStatus != null) getBatteryPlugged(batteryStatus)
        else false
    }

    @JvmStatic
    fun getBatteryPlugged(batteryStatus: Intent): Boolean {
        // Is the device connected to a power source?
        val chargePlug: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // Only AC, USB and wireless sources count; any other value, such as the -1 default for a
        // missing extra, gives false.
        val isPlugged = chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS
        return isPlugged
    }
}
