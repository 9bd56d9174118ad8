/*
 * Keeps one Beacon per MAC address and passes each received advertisement on to the registered
 * listeners. A scan result goes to processAdvertisingPacket, which creates an IBeacon the first
 * time an address sends an iBeacon advertisement, adds the packet to that beacon and then calls
 * each listener with it.
 */
package net.melvirix.android.location.bluetooth.ble.beacon;

import androidx.annotation.NonNull;

import net.melvirix.android.location.bluetooth.ble.advertising.AdvertisingPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The beacons heard so far, by MAC address, and the listeners told of each of their advertisements.
 */
public class BeaconManager {

    /**
     * Insertion order is kept, so getBeacons lists the beacons in the order they were first heard.
     */
    private static final Map<String, Beacon> beacons = new LinkedHashMap<>();
    private static final List<BeaconUpdateListener> beaconUpdateListeners = new CopyOnWriteArrayList<>();

    private BeaconManager() {
    }

    public static void registerBeaconUpdateListener(@NonNull BeaconUpdateListener listener) {
        // A listener already present (by equals) is not added again, so it is called once per
        // advertisement.
        if (!beaconUpdateListeners.contains(listener)) {
            beaconUpdateListeners.add(listener);
        }
    }

    public static void unregisterBeaconUpdateListener(@NonNull BeaconUpdateListener listener) {
        beaconUpdateListeners.remove(listener);
    }

    /** An advertisement from the device of the given MAC address; only iBeacons' are kept. */
    public static void processAdvertisingPacket(@NonNull String macAddress, @NonNull AdvertisingPacket advertisingPacket) {
        Beacon beacon = beacons.get(macAddress);
        if (beacon == null) {
            // Only an unknown address is tested: once a beacon exists, its later packets are added
            // even when they hold no iBeacon structure.
            if (IBeacon.findPayload(advertisingPacket.getData()) < 0) {
                return;
            }
            beacon = new IBeacon(macAddress);
            beacons.put(macAddress, beacon);
        }
        beacon.addAdvertisingPacket(advertisingPacket);
        for (BeaconUpdateListener listener : beaconUpdateListeners) {
            listener.onBeaconUpdated(beacon);
        }
    }

    @NonNull
    public static List<Beacon> getBeacons() {
        return new ArrayList<>(beacons.values());
    }
}
