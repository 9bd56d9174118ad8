/*
 * Drives the beacon path end to end on Robolectric's Bluetooth. The shadow scanner holds the same
 * iBeacon advertisement from two device addresses, and a filtered listener keeps only KNOWN. A
 * LocationEngineProxy over FusedBeaconLocationEngineImpl listens for locations. One start and stop
 * of BluetoothClient's scan must then yield one parsed, matching beacon, both devices in
 * BeaconManager, and one location at the place given for KNOWN, with the beacon's distance as its
 * accuracy.
 */
package net.melvirix.android.jade.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.melvirix.android.location.bluetooth.ble.beacon.Beacon;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconManager;
import net.melvirix.android.location.bluetooth.ble.beacon.FilteredBeaconUpdateListener;
import net.melvirix.android.location.bluetooth.ble.beacon.IBeacon;
import net.melvirix.android.location.bluetooth.ble.beacon.filter.MacAddressesBeaconFilter;
import net.melvirix.android.location.core.FusedBeaconLocationEngineImpl;
import net.melvirix.android.location.core.LocationEngine;
import net.melvirix.android.location.core.LocationEngineCallback;
import net.melvirix.android.location.core.LocationEngineProxy;
import net.melvirix.android.location.core.LocationEngineRequest;
import net.melvirix.android.location.core.LocationEngineResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {

    /**
     * Only KNOWN gets a place and passes the filter; OTHER is heard but must be dropped by the
     * filter.
     */
    private static final String KNOWN = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";

    /** Flags, then Apple's iBeacon structure: UUID, major 258, minor 772, -59 dBm at one metre. */
    private static byte[] iBeaconAdvertisement() {
        // 9 header bytes, 16 UUID bytes and 5 trailing bytes fill the 30 exactly.
        byte[] data = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, data, 0, head.length);
        // Bytes 9 to 24 become 0x10 to 0x1F, which the test reads back as the UUID
        // 10111213-1415-1617-1819-1a1b1c1d1e1f.
        for (int i = 0; i < 16; i++) {
            data[9 + i] = (byte) (0x10 + i);
        }
        byte[] tail = {0x01, 0x02, 0x03, 0x04, (byte) -59};
        System.arraycopy(tail, 0, data, 25, tail.length);
        return data;
    }

    @Test
    public void scannedIBeaconIsParsedFilteredByMacAndLocatesTheDevice() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        for (String mac : Arrays.asList(KNOWN, OTHER)) {
            // Both results report an RSSI of -79, 20 dB below the advertised -59 at one metre; the
            // test expects a distance of 10 m from that pair.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(mac),
                    ScanRecord.parseFromBytes(iBeaconAdvertisement()), -79, 0));
        }

        List<Beacon> matching = new ArrayList<>();
        FilteredBeaconUpdateListener listener = new FilteredBeaconUpdateListener() {
            @Override
            public void onMatchingBeaconUpdated(Beacon beacon) {
                matching.add(beacon);
            }
        };
        // The filter gets the address in lower case, while the scanned device reports it in upper
        // case, so the single match expected below requires the filter to compare addresses
        // regardless of case.
        MacAddressesBeaconFilter<Beacon> filter = new MacAddressesBeaconFilter<>(Arrays.asList(KNOWN.toLowerCase()));
        filter.setMatchMacAddresses(true);
        listener.setBeaconFilter(filter);
        // Registered before scanning starts so that the scan's updates reach it.
        BeaconManager.registerBeaconUpdateListener(listener);

        Location place = new Location("");
        place.setLatitude(45.5);
        place.setLongitude(4.8);
        LinkedHashMap<String, Location> places = new LinkedHashMap<>();
        // Places are keyed by the address as the device reports it, in upper case.
        places.put(KNOWN, place);
        List<Location> located = new ArrayList<>();
        // FusedBeaconLocationEngineImpl adds the listener to BeaconLocationProvider as well as to
        // the device's location updates; that is how locations computed from beacons reach this
        // callback.
        LocationEngine engine = new LocationEngineProxy<>(new FusedBeaconLocationEngineImpl(context));
        engine.requestLocationUpdates(new LocationEngineRequest.Builder(1000).build(), new LocationEngineCallback<LocationEngineResult>() {
            @Override
            public void onSuccess(LocationEngineResult result) {
                located.add(result.getLastLocation());
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        }, Looper.getMainLooper());

        // Every check runs after stopScanning with no looper run in between, so the test expects
        // the shadow scanner's results to be delivered within startScanning.
        BluetoothClient.initialize(context);
        BluetoothClient.setBeaconLocations(places);
        BluetoothClient.startScanning();
        BluetoothClient.stopScanning();
        // BeaconManager is static, so the listener is removed to keep later tests from feeding it.
        BeaconManager.unregisterBeaconUpdateListener(listener);

        assertEquals(1, matching.size());
        IBeacon beacon = (IBeacon) matching.get(0);
        assertEquals(KNOWN, beacon.getMacAddress());
        assertEquals(UUID.fromString("10111213-1415-1617-1819-1a1b1c1d1e1f"), beacon.getProximityUuid());
        assertEquals(258, beacon.getMajor());
        assertEquals(772, beacon.getMinor());
        assertEquals(10, beacon.getDistance(), 0.01);
        // both devices heard (the beacons of other tests of this JVM stay heard too)
        assertEquals(2, BeaconManager.getBeacons().stream().filter(b -> b.getMacAddress().startsWith("AA:BB:CC:DD:EE:")).count());
        // Exactly one location, at KNOWN's place, with the 10 m beacon distance as its accuracy.
        assertEquals(1, located.size());
        assertEquals(45.5, located.get(0).getLatitude(), 1e-9);
        assertEquals(10, located.get(0).getAccuracy(), 0.01);
    }
}
