/*
 * One Robolectric test that runs a LocationEngineProxy over FusedLocationEngineImpl against the
 * shadow LocationManager. It asks for the last location, requests updates, and checks the request
 * the GPS provider received. It then simulates a fix, asks again, removes the updates and
 * simulates a second fix. The callback appends each success's last location and each failure as
 * null, so the list keeps the order of the callbacks.
 */
package net.melvirix.android.location.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {

    @Test
    public void deviceLocationReachesTheCallbackUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<Location> received = new ArrayList<>();
        LocationEngineCallback<LocationEngineResult> callback = new LocationEngineCallback<LocationEngineResult>() {
            @Override
            public void onSuccess(LocationEngineResult result) {
                received.add(result.getLastLocation());
            }

            @Override
            public void onFailure(@NonNull Exception exception) {
                // A failure is stored as null so that it still takes a place in the order.
                received.add(null);
            }
        };
        LocationEngine engine = new LocationEngineProxy<>(new FusedLocationEngineImpl(context));

        engine.getLastLocation(callback);
        // 5000 is the update interval in ms, and the fastest interval of 1000 is expected to
        // arrive as the platform request's minimum update interval. With high accuracy the request
        // is expected under the GPS provider.
        engine.requestLocationUpdates(new LocationEngineRequest.Builder(5000)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).setFastestInterval(1000).build(), callback, Looper.getMainLooper());
        assertEquals(5000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(1000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateIntervalMillis());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.51);
        location.setLongitude(4.87);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // Updates are delivered on the main looper passed above, so it must be idled before the
        // callback sees the fix.
        shadowOf(Looper.getMainLooper()).idle();
        engine.getLastLocation(callback);
        // Updates are removed before the second simulated fix, which therefore must not reach the
        // callback; that gives three entries, not four.
        engine.removeLocationUpdates(callback);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        // no last location at first (a failure), then the update, then it as the last location; none once removed
        assertEquals(3, received.size());
        assertEquals(null, received.get(0));
        assertEquals(45.51, received.get(1).getLatitude(), 1e-9);
        assertEquals(4.87, received.get(2).getLongitude(), 1e-9);
    }
}
