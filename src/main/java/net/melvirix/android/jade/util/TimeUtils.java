/*
 * Formats durations and dates as user-visible text, using string templates and DateUtils with the
 * device's locale and 12- or 24-hour setting.
 */
package net.melvirix.android.jade.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

import net.melvirix.android.jade.R;

public class TimeUtils {

    /**
     * @param minutes a duration in minutes, as experiences give theirs
     */
    public static String formatDuration(Context context, int minutes) {
        if (minutes < 60) {
            return context.getString(R.string.duration_template_minutes, minutes);
        }
        // A duration of 135 minutes is passed as 2 hours and 15 minutes; 59 and below use the
        // minutes-only template.
        return context.getString(R.string.duration_template_hours_minutes, minutes / 60, minutes % 60);
    }

    public static String formatShortDate(Context context, Date date) {
        // The numeric date flag gives a compact form such as day and month in digits, ordered by
        // the locale.
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }

    public static String formatShortTime(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatShortDateTime(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }
}
