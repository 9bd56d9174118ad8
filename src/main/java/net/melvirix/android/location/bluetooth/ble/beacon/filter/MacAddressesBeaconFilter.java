/*
 * Keeps beacons whose MAC address is in a fixed set, compared without regard to case; matching
 * starts off, so every beacon passes until setMatchMacAddresses(true).
 */
package net.melvirix.android.location.bluetooth.ble.beacon.filter;

import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps the beacons of the given MAC addresses once matching is on; keeps all until then.
 */
public class MacAddressesBeaconFilter<B extends Beacon> implements BeaconFilter<B> {

    private final Set<String> macAddresses = new HashSet<>();
    private boolean matchMacAddresses;

    public MacAddressesBeaconFilter(List<String> macAddresses) {
        for (String macAddress : macAddresses) {
            // Locale.ROOT keeps the case mapping independent of the device language, so "aa:bb"
            // and "AA:BB" become the same entry.
            this.macAddresses.add(macAddress.toUpperCase(Locale.ROOT));
        }
    }

    public void setMatchMacAddresses(boolean matchMacAddresses) {
        this.matchMacAddresses = matchMacAddresses;
    }

    @Override
    public boolean matches(B beacon) {
        return !matchMacAddresses || macAddresses.contains(beacon.getMacAddress().toUpperCase(Locale.ROOT));
    }
}
