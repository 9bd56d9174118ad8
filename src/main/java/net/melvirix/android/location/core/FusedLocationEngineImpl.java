/*
 * Reads device locations from the Android LocationManager and hands them to the engine's
 * callbacks. createListener wraps a callback in a LocationListener that forwards each fix as a
 * LocationEngineResult; requestLocationUpdates picks a provider from the request's priority and
 * registers that listener on it, and removeLocationUpdates unregisters it. getLastLocation reports
 * the newest last-known fix of all providers through getLastKnownLocation, which subclasses may
 * override. The caller must hold location permission, as the methods declare SecurityException.
 */
package net.melvirix.android.location.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Device locations from Android's LocationManager: satellites for {@link LocationEngineRequest#PRIORITY_HIGH_ACCURACY},
 * the network otherwise, or the other of the two when the device lacks one. The last location is the newest that
 * any provider knows.
 */
@SuppressLint("MissingPermission")
public class FusedLocationEngineImpl implements LocationEngineImpl<LocationListener> {

    private final LocationManager locationManager;

    public FusedLocationEngineImpl(@NonNull Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @NonNull
    @Override
    public LocationListener createListener(@NonNull LocationEngineCallback<LocationEngineResult> callback) {
        return new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                callback.onSuccess(LocationEngineResult.create(location));
            }

            // These status methods are overridden with empty bodies because older Android versions
            // declare them without a default; only new fixes reach the callback.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
            }
        };
    }

    @Override
    public void getLastLocation(@NonNull LocationEngineCallback<LocationEngineResult> callback) throws SecurityException {
        Location location = getLastKnownLocation();
        if (location != null) {
            callback.onSuccess(LocationEngineResult.create(location));
        } else {
            callback.onFailure(new Exception("Last location unavailable"));
        }
    }

    @Nullable
    protected Location getLastKnownLocation() {
        Location newest = null;
        // getAllProviders also lists disabled providers, whose last fix can still be returned; the
        // latest time wins, e.g. fixes at times 1000 and 5000 give the 5000 one.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    @Override
    public void requestLocationUpdates(@NonNull LocationEngineRequest request, @NonNull LocationListener listener,
                                       @NonNull Looper looper) throws SecurityException {
        boolean accurate = request.getPriority() == LocationEngineRequest.PRIORITY_HIGH_ACCURACY;
        String provider = accurate ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // When the device lacks the preferred provider the other is taken, e.g. a balanced request
        // on a device without a network provider uses GPS.
        if (!locationManager.getAllProviders().contains(provider)) {
            provider = accurate ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationRequest locationRequest = new LocationRequest.Builder(request.getInterval())
                    .setMinUpdateIntervalMillis(request.getFastestInterval())
                    .setMaxUpdateDelayMillis(request.getMaxWaitTime())
                    .setQuality(accurate ? LocationRequest.QUALITY_HIGH_ACCURACY : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                    .build();
            // Posting through a Handler on the given looper makes the listener run on that
            // looper's thread.
            locationManager.requestLocationUpdates(provider, locationRequest, new Handler(looper)::post, listener);
        } else {
            // Older releases take only the interval and a minimum distance of 0 metres, so the
            // fastest interval and maximum wait are not applied on this path.
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
        }
    }

    @Override
    public void removeLocationUpdates(@NonNull LocationListener listener) {
        locationManager.removeUpdates(listener);
    }
}
