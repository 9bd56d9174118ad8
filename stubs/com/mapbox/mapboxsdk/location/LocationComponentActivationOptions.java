/*
 * Stand-in for the Mapbox Maps SDK's LocationComponentActivationOptions. The stand-in has no location engine of
 * its own and draws nothing, so there is nothing to keep: the app's forceLocationUpdate places the user.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    private LocationComponentActivationOptions() {
    }

    @NonNull
    public static Builder builder(@NonNull Context context, @NonNull Style style) {
        return new Builder();
    }

    public static class Builder {

        public Builder locationComponentOptions(LocationComponentOptions locationComponentOptions) {
            return this;
        }

        public Builder useDefaultLocationEngine(boolean useDefaultLocationEngine) {
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions();
        }
    }
}
