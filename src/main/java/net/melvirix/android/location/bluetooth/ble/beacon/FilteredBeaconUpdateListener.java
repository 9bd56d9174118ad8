package net.melvirix.android.location.bluetooth.ble.beacon;

import net.melvirix.android.location.bluetooth.ble.beacon.filter.BeaconFilter;

/**
 * Passes on the updates of the beacons that its filter keeps (all of them without a filter).
 */
public abstract class FilteredBeaconUpdateListener implements BeaconUpdateListener {

    private BeaconFilter<Beacon> beaconFilter;

    public void setBeaconFilter(BeaconFilter<Beacon> beaconFilter) {
        this.beaconFilter = beaconFilter;
    }

    @Override
    public void onBeaconUpdated(Beacon beacon) {
        if (beaconFilter == null || beaconFilter.matches(beacon)) {
            onMatchingBeaconUpdated(beacon);
        }
    }

    public abstract void onMatchingBeaconUpdated(Beacon beacon);
}
