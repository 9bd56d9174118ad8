/* Stand-in for the Mapbox Maps SDK's LatLngQuad: the four corners where an ImageSource is laid on the map. */
package com.mapbox.mapboxsdk.geometry;

public class LatLngQuad {

    private final LatLng topLeft;
    private final LatLng topRight;
    private final LatLng bottomRight;
    private final LatLng bottomLeft;

    public LatLngQuad(LatLng topLeft, LatLng topRight, LatLng bottomRight, LatLng bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }
}
