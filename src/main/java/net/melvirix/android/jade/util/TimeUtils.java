package net.melvirix.android.jade.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

public class TimeUtils {

    public static String formatShortDateTime(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }
}
