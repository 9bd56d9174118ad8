/*
 * Scans BLE advertisements on a process-wide adapter. initialize has to run before startScanning,
 * or no scanner is found and startScanning throws. Each scan result's raw record, with the device
 * address, RSSI and time received, goes to BeaconManager. The scanning flag keeps starts and stops
 * paired.
 */
package net.melvirix.android.jade.beacon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import net.melvirix.android.location.bluetooth.BeaconLocationProvider;
import net.melvirix.android.location.bluetooth.ble.advertising.AdvertisingPacket;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;

import java.util.Map;

/**
 * Scans BLE advertisements and hands them to the BeaconManager; the places of the experience's beacons go to the
 * BeaconLocationProvider.
 */
@SuppressLint("MissingPermission")
public class BluetoothClient {

    /** Request code of the Bluetooth enabling request, which the track activities handle in onActivityResult. */
    private static final int REQ_BLUETOOTH_ENABLE = 10;

    /**
     * Null when there is no Bluetooth service or adapter, or before initialize.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Set only after startScan returns, so a thrown start leaves it false and a later call tries
     * again.
     */
    private static boolean scanning;

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // Results without a scan record are skipped; the timestamp is the wall-clock time the
            // result arrived.
            if (record != null) {
                BeaconManager.processAdvertisingPacket(result.getDevice().getAddress(),
                        new AdvertisingPacket(record.getBytes(), result.getRssi(), System.currentTimeMillis()));
            }
        }
    };

    public static void initialize(Context appContext) {
        BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public static void setBeaconLocations(Map<String, Location> byMacAddress) {
        BeaconLocationProvider.setBeaconLocations(byMacAddress);
    }

    public static boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static void requestBluetoothEnabling(Activity activity) {
        // The answer comes back to the activity's onActivityResult with request code 10.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_BLUETOOTH_ENABLE);
    }

    /** Throws IllegalStateException while Bluetooth is off. */
    public static void startScanning() {
        if (scanning) {
            return;
        }
        // The platform returns no scanner while Bluetooth is off; a null filter list means all
        // advertisements are reported.
        BluetoothLeScanner scanner = bluetoothAdapter != null ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off");
        }
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        scanning = true;
    }

    public static void stopScanning() {
        if (!scanning) {
            return;
        }
        // Cleared before the scanner is fetched, so it still resets if Bluetooth was turned off
        // meanwhile. The adapter is not null here, because scanning is true only after a start
        // found it.
        scanning = false;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
