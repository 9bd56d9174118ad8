package net.melvirix.android.location.bluetooth.ble.beacon;

/**
 * Called for each advertisement received from a beacon.
 */
public interface BeaconUpdateListener {

    void onBeaconUpdated(Beacon beacon);
}
