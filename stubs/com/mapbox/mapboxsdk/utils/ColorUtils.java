/* Stand-in for the Mapbox Maps SDK's ColorUtils: colours as the style specification's rgba() strings. */
package com.mapbox.mapboxsdk.utils;

import android.graphics.Color;

import java.util.Locale;

public class ColorUtils {

    /** For instance 0x80FF0000 is "rgba(255, 0, 0, 0.502)". */
    public static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }
}
