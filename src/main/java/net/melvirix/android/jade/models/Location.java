package net.melvirix.android.jade.models;

/**
 * Plain latitude/longitude copy of an {@link android.location.Location}, kept in the session record.
 */
public class Location {

    public double latitude;
    public double longitude;

    public Location() {
    }

    public Location(android.location.Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the distance in meters to the other location.
     */
    public float distanceTo(Location other) {
        float[] results = new float[1];
        android.location.Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }
}
