package net.melvirix.android.jade;

import net.melvirix.android.jade.util.PrefUtils;

/**
 * App-wide configuration: map tile URLs, location request intervals, timeouts, kiosk PIN (the default of the
 * PrefUtils setting, which the device's operator may change) and list settings.
 */
public class Config {

    private static Config instance;

    private final String kioskPin = "1234";
    private final long googleApiClientTimeout = 30;
    private final String mapNormalURL = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";
    private final String mapTerrainURL = "https://tile.opentopomap.org/{z}/{x}/{y}.png";
    private final String mapSatelliteURL = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
    private final String mapHybridURL = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
    private final long locationRequestAccurateInterval = 1000;
    private final long locationRequestAccurateIntervalFastest = 500;
    private final boolean experienceSortByDistance = true;
    private final int experienceFilterMinItems = 5;
    private final int experienceTextFilterMinItems = 10;
    private final String dataPath = null;
    private final boolean automatonLogEnabled = true;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Refresh the configuration. This build has no remote configuration: the values above are the configuration.
     */
    public void fetch() {
    }

    public String getKioskPin() {
        return PrefUtils.getKioskPin(JADEApplication.getInstance(), kioskPin);
    }

    /** @return the timeout in seconds */
    public long getGoogleApiClientTimeout() {
        return googleApiClientTimeout;
    }

    public String getMapNormalURL() {
        return mapNormalURL;
    }

    public String getMapTerrainURL() {
        return mapTerrainURL;
    }

    public String getMapSatelliteURL() {
        return mapSatelliteURL;
    }

    public String getMapHybridURL() {
        return mapHybridURL;
    }

    /** @return the interval in milliseconds */
    public long getLocationRequestAccurateInterval() {
        return locationRequestAccurateInterval;
    }

    /** @return the interval in milliseconds */
    public long getLocationRequestAccurateIntervalFastest() {
        return locationRequestAccurateIntervalFastest;
    }

    public boolean getExperienceSortByDistance() {
        return experienceSortByDistance;
    }

    public int getExperienceFilterMinItems() {
        return experienceFilterMinItems;
    }

    public int getExperienceTextFilterMinItems() {
        return experienceTextFilterMinItems;
    }

    public String getDataPath() {
        return dataPath;
    }

    public boolean isAutomatonLogEnabled() {
        return automatonLogEnabled;
    }
}
