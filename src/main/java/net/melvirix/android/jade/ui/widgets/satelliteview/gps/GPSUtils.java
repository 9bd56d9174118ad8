package net.melvirix.android.jade.ui.widgets.satelliteview.gps;

import android.location.GnssStatus;
import android.os.Build;

/**
 * The constellations of the satellites that GnssStatus and the older GpsStatus report.
 */
public class GPSUtils {

    public enum GnssType {
        NAVSTAR, GLONASS, BEIDOU, QZSS, GALILEO, UNKNOWN
    }

    /**
     * GnssStatus callbacks came with Android 7.0; before, there are GpsStatus listeners.
     */
    public static boolean isGnssStatusListenerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static GnssType getGnssConstellationType(int gnssConstellationType, int svid) {
        switch (gnssConstellationType) {
            case GnssStatus.CONSTELLATION_GPS:
                return GnssType.NAVSTAR;
            case GnssStatus.CONSTELLATION_GLONASS:
                return GnssType.GLONASS;
            case GnssStatus.CONSTELLATION_BEIDOU:
                return GnssType.BEIDOU;
            case GnssStatus.CONSTELLATION_QZSS:
                return GnssType.QZSS;
            case GnssStatus.CONSTELLATION_GALILEO:
                return GnssType.GALILEO;
            default:
                return GnssType.UNKNOWN;
        }
    }

    /**
     * The constellation of a GpsStatus satellite from its PRN: GPS as it is, GLONASS shifted by 64, QZSS as it is,
     * BeiDou shifted by 200 (SBAS, at 33 to 64, and the others are not told apart).
     */
    public static GnssType getGnssType(int prn) {
        if (prn >= 1 && prn <= 32) {
            return GnssType.NAVSTAR;
        } else if (prn >= 65 && prn <= 96) {
            return GnssType.GLONASS;
        } else if (prn >= 193 && prn <= 200) {
            return GnssType.QZSS;
        } else if (prn >= 201 && prn <= 255) {
            return GnssType.BEIDOU;
        }
        return GnssType.UNKNOWN;
    }
}
