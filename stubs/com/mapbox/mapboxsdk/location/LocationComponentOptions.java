/*
 * Stand-in for the Mapbox Maps SDK's LocationComponentOptions: the look of the user's location on the map.
 * Nothing is drawn here, so the builder accepts the look and keeps none of it.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import androidx.annotation.NonNull;

public class LocationComponentOptions {

    private LocationComponentOptions() {
    }

    @NonNull
    public static Builder builder(@NonNull Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder elevation(float elevation) {
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            return this;
        }

        public Builder trackingGesturesManagement(boolean trackingGesturesManagement) {
            return this;
        }

        public Builder enableStaleState(boolean enabled) {
            return this;
        }

        public Builder bearingName(String bearingName) {
            return this;
        }

        public Builder foregroundTintColor(int foregroundTintColor) {
            return this;
        }

        public Builder backgroundTintColor(int backgroundTintColor) {
            return this;
        }

        public Builder layerBelow(String layerBelow) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
