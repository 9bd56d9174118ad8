/*
 * Stand-in for the Mapbox Maps SDK's Projection: screen pixels <-> coordinates in Web Mercator with 512-pixel
 * tiles (scaled by the screen density), around the camera target at the centre of the padded map view,
 * turned by the camera bearing. Tilt is not drawn.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Unlike the SDK's Projection, this stub has no getVisibleRegion or getMetersPerPixelAtLatitude.
 * Its conversions are worked out in Java from the camera position and padding read on each call,
 * not by the SDK's renderer.
 */
public class Projection {

    private static final int TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806;

    private final MapboxMap map;
    private final MapView mapView;

    Projection(MapboxMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    /** Size of the whole world in pixels at zoom 0. */
    double worldSize() {
        return TILE_SIZE * mapView.getResources().getDisplayMetrics().density;
    }

    int getWidth() {
        return mapView.getWidth();
    }

    int getHeight() {
        return mapView.getHeight();
    }

    private PointF center() {
        int[] padding = map.getPadding();
        return new PointF(padding[0] + (getWidth() - padding[0] - padding[2]) / 2f,
                padding[1] + (getHeight() - padding[1] - padding[3]) / 2f);
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize() * Math.pow(2, camera.zoom);
        double dx = (worldX(location.getLongitude()) - worldX(camera.target.getLongitude())) * scale;
        double dy = (worldY(location.getLatitude()) - worldY(camera.target.getLatitude())) * scale;
        double angle = -Math.toRadians(camera.bearing);
        PointF center = center();
        return new PointF((float) (center.x + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (center.y + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSize() * Math.pow(2, camera.zoom);
        PointF center = center();
        double sx = point.x - center.x;
        double sy = point.y - center.y;
        double angle = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(angle) - sy * Math.sin(angle);
        double dy = sx * Math.sin(angle) + sy * Math.cos(angle);
        return new LatLng(latitude(worldY(camera.target.getLatitude()) + dy / scale),
                longitude(worldX(camera.target.getLongitude()) + dx / scale));
    }
}
