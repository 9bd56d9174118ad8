package net.melvirix.android.location.bluetooth.ble.beacon.filter;

import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;

/**
 * Tells which beacons to keep.
 */
public interface BeaconFilter<B extends Beacon> {

    boolean matches(B beacon);
}
