/*
 * Wraps one location, which may be null, in a result whose field never changes. The only way to
 * build one is create, and getLastLocation returns that same object.
 */
package net.melvirix.android.location.core;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * A location delivered by a location engine.
 */
public final class LocationEngineResult {

    private final Location location;

    private LocationEngineResult(Location location) {
        this.location = location;
    }

    public static LocationEngineResult create(@Nullable Location location) {
        return new LocationEngineResult(location);
    }

    @Nullable
    public Location getLastLocation() {
        return location;
    }
}
