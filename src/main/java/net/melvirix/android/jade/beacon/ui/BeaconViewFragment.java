/*
 * Base of the beacon screens: onResume creates fresh location and beacon listeners, registers them
 * and starts scanning, and onPause undoes each step. Subclasses supply the layout, both listeners
 * and any filters, and getBeacons keeps only the beacons that pass every filter in beaconFilters.
 */
package net.melvirix.android.jade.beacon.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.beacon.BluetoothClient;
import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconUpdateListener;
import net.melvirix.android.location.bluetooth.ble.beacon.IBeacon;
import net.melvirix.android.location.bluetooth.ble.beacon.filter.BeaconFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the beacon debug screens: while resumed, the app's Bluetooth client scans, and the device location and the
 * beacon updates go to the listeners the screen creates; getBeacons gives the scanned beacons that all its filters keep.
 */
public abstract class BeaconViewFragment extends Fragment {

    private static final String TAG = BeaconViewFragment.class.getSimpleName();

    /**
     * GPS updates every 1000 ms, with no minimum distance.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 1000;

    /**
     * Empty by default, so getBeacons keeps every beacon; uuidFilter is not added here, which
     * leaves the choice to subclasses.
     */
    protected final List<BeaconFilter<Beacon>> beaconFilters = new ArrayList<>();
    /** Keeps the beacons that announce a proximity UUID (iBeacons). */
    protected final BeaconFilter<Beacon> uuidFilter = beacon -> beacon instanceof IBeacon && ((IBeacon) beacon).getProximityUuid() != null;

    private LocationListener deviceLocationListener;
    private BeaconUpdateListener beaconUpdateListener;

    protected abstract LocationListener createDeviceLocationListener();

    protected abstract BeaconUpdateListener createBeaconUpdateListener();

    protected abstract int getLayoutResourceId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResourceId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener at each resume; onPause removes this same one.
        deviceLocationListener = createDeviceLocationListener();
        // Without fine location permission no updates are asked for, but the beacon listener and
        // scan still start.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, 0, deviceLocationListener);
        }
        beaconUpdateListener = createBeaconUpdateListener();
        BeaconManager.registerBeaconUpdateListener(beaconUpdateListener);
        // Done at each resume, so the adapter is looked up before the enabled check and the scan.
        BluetoothClient.initialize(requireContext().getApplicationContext());
        if (!BluetoothClient.isBluetoothEnabled()) {
            // Stays until dismissed; its action sends the enabling request.
            Snackbar.make(requireView(), R.string.bluetooth_disabled_message, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.bluetooth_enable_label, v -> BluetoothClient.requestBluetoothEnabling(requireActivity()))
                    .show();
        }
        try {
            // Throws while Bluetooth is off; the error is logged so the screen still opens, and
            // returning from the enabling request resumes the fragment, which tries again.
            BluetoothClient.startScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error starting bluetooth scan", e);
        }
    }

    @Override
    public void onPause() {
        // Torn down before super.onPause, in the same steps onResume set up.
        getLocationManager().removeUpdates(deviceLocationListener);
        BeaconManager.unregisterBeaconUpdateListener(beaconUpdateListener);
        try {
            BluetoothClient.stopScanning();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping bluetooth scan", e);
        }
        super.onPause();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
    }

    protected List<Beacon> getBeacons() {
        List<Beacon> beacons = new ArrayList<>();
        for (Beacon beacon : BeaconManager.getBeacons()) {
            boolean kept = true;
            for (BeaconFilter<Beacon> filter : beaconFilters) {
                // Every filter runs, because &= does not short-circuit; with uuidFilter and one
                // other filter, a beacon is kept only when both match.
                kept &= filter.matches(beacon);
            }
            if (kept) {
                beacons.add(beacon);
            }
        }
        return beacons;
    }
}
