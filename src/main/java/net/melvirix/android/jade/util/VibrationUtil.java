package net.melvirix.android.jade.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Vibrations that tell the player how an answer or a check went.
 */
public final class VibrationUtil {

    /** Two short pulses */
    public static final long[] PATTERN_GOOD = {0, 80, 80, 80};
    /** One long buzz */
    public static final long[] PATTERN_BAD = {0, 500};

    private VibrationUtil() {
    }

    /**
     * Vibrates once along the pattern: alternating delays and vibration lengths, in ms.
     */
    public static void vibratePattern(Context context, long... pattern) {
        if (context == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }
}
