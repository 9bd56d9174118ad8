package net.melvirix.android.location.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.melvirix.android.location.bluetooth.BeaconLocationProvider;

/**
 * The device locations of {@link FusedLocationEngineImpl} together with those that {@link BeaconLocationProvider}
 * computes from the scanned beacons, for places where satellites do not reach. The last location is the newer
 * of the two.
 */
public class FusedBeaconLocationEngineImpl extends FusedLocationEngineImpl {

    public FusedBeaconLocationEngineImpl(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    protected Location getLastKnownLocation() {
        Location device = super.getLastKnownLocation();
        Location beacons = BeaconLocationProvider.getLocationPredictor().getLocation();
        if (device == null || (beacons != null && beacons.getTime() > device.getTime())) {
            return beacons;
        }
        return device;
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull LocationListener listener,
                                       @NonNull Looper looper) throws SecurityException {
        super.requestLocationUpdates(request, listener, looper);
        BeaconLocationProvider.addLocationListener(listener);
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationListener listener) {
        super.removeLocationUpdates(listener);
        BeaconLocationProvider.removeLocationListener(listener);
    }
}
