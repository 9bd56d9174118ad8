package net.melvirix.android.location.bluetooth;

import android.location.Location;
import android.location.LocationListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.melvirix.android.location.bluetooth.ble.advertising.AdvertisingPacket;
import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconUpdateListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device location estimated from the beacons whose places are known: each update of one of them gives a new
 * location to the listeners.
 */
public class BeaconLocationProvider {

    private static final Map<String, Location> beaconLocations = new HashMap<>();
    private static final List<LocationListener> locationListeners = new CopyOnWriteArrayList<>();
    private static final LocationPredictor locationPredictor = new LocationPredictor();
    private static final BeaconUpdateListener beaconUpdateListener = new BeaconUpdateListener() {
        @Override
        public void onBeaconUpdated(Beacon beacon) {
            if (!beaconLocations.containsKey(beacon.getMacAddress())) {
                return;
            }
            Location location = locationPredictor.update(beacon);
            if (location == null) {
                return;
            }
            for (LocationListener listener : locationListeners) {
                listener.onLocationChanged(location);
            }
        }
    };

    private BeaconLocationProvider() {
    }

    /** The places of the beacons, by MAC address; from then on their updates are followed. */
    public static void setBeaconLocations(@NonNull Map<String, Location> byMacAddress) {
        beaconLocations.clear();
        beaconLocations.putAll(byMacAddress);
        locationPredictor.beacons.clear();
        BeaconManager.registerBeaconUpdateListener(beaconUpdateListener);
    }

    @NonNull
    public static LocationPredictor getLocationPredictor() {
        return locationPredictor;
    }

    public static void addLocationListener(@NonNull LocationListener listener) {
        if (!locationListeners.contains(listener)) {
            locationListeners.add(listener);
        }
    }

    public static void removeLocationListener(@NonNull LocationListener listener) {
        locationListeners.remove(listener);
    }

    /**
     * The mean of the places of the beacons heard in the last seconds, each weighted by the inverse square of its
     * distance; its accuracy is the distance to the nearest.
     */
    public static class LocationPredictor {

        /** Beacons not heard for longer are left out. */
        private static final long BEACON_TIMEOUT = 10000;

        private final Map<String, Beacon> beacons = new HashMap<>();
        private Location location;

        /** The new location, or null when no beacon was heard lately. */
        @Nullable
        private Location update(Beacon beacon) {
            beacons.put(beacon.getMacAddress(), beacon);
            long now = System.currentTimeMillis();
            double latitude = 0, longitude = 0, altitude = 0, weights = 0;
            float nearest = Float.MAX_VALUE;
            for (Beacon heard : beacons.values()) {
                AdvertisingPacket packet = heard.getLatestAdvertisingPacket();
                if (packet == null || now - packet.getTimestamp() > BEACON_TIMEOUT) {
                    continue;
                }
                Location place = beaconLocations.get(heard.getMacAddress());
                float distance = Math.max(heard.getDistance(), 0.1f);
                double weight = 1 / (distance * distance);
                latitude += place.getLatitude() * weight;
                longitude += place.getLongitude() * weight;
                altitude += place.getAltitude() * weight;
                weights += weight;
                nearest = Math.min(nearest, distance);
            }
            if (weights == 0) {
                return null;
            }
            location = new Location("beacon");
            location.setLatitude(latitude / weights);
            location.setLongitude(longitude / weights);
            location.setAltitude(altitude / weights);
            location.setAccuracy(nearest);
            location.setTime(now);
            return location;
        }

        @Nullable
        public Location getLocation() {
            return location;
        }
    }
}
