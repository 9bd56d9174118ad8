/*
 * Stand-in for the Mapbox Maps SDK's MapboxMap (the SDK renders through a native library built for Android ABIs
 * only). It keeps the map's state: the camera, the padding, the zoom and target limits, the style and the location
 * component. Camera changes take effect at once (an animation ends where it would have ended) and call the camera
 * move and idle listeners; a tap on the MapView calls the click listeners. queryRenderedFeatures answers from the
 * GeoJSON sources of the visible layers, through the Projection, as the SDK does from what it drew (layer filters
 * and clustering are not evaluated).
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapboxMap {

    private static final double MINIMUM_ZOOM = 0;
    private static final double MAXIMUM_ZOOM = 25.5;
    /** Distance in dp within which a tap hits a feature. */
    private static final float HIT_RADIUS = 24;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final List<OnMapClickListener> onMapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> onCameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> onCameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<Style.OnStyleLoaded> styleLoadedCallbacks = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double minZoom = MINIMUM_ZOOM;
    private double maxZoom = MAXIMUM_ZOOM;
    private LatLngBounds cameraTargetBounds;
    private Style style;
    private Style.Builder pendingStyle;

    MapboxMap(MapView mapView) {
        projection = new Projection(this, mapView);
        locationComponent = new LocationComponent(this);
    }

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /** The loaded style, or null while a style is loading, as with the SDK. */
    public Style getStyle() {
        return style;
    }

    /** Calls back with the style once it is loaded, at once when it is. */
    public void getStyle(@NonNull Style.OnStyleLoaded onStyleLoaded) {
        if (style != null) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            styleLoadedCallbacks.add(onStyleLoaded);
        }
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        setStyle(new Style.Builder().fromUri(uri), callback);
    }

    /** The style loads on the main looper; a style set before the previous one loaded replaces it. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = null;
        pendingStyle = builder;
        handler.post(() -> {
            if (pendingStyle != builder) {
                return;
            }
            pendingStyle = null;
            style = new Style(builder.getUri());
            if (callback != null) {
                callback.onStyleLoaded(style);
            }
            for (Style.OnStyleLoaded waiting : styleLoadedCallbacks) {
                waiting.onStyleLoaded(style);
            }
            styleLoadedCallbacks.clear();
        });
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        LatLng target = position.target;
        if (cameraTargetBounds != null) {
            target = new LatLng(
                    Math.max(cameraTargetBounds.getLatSouth(), Math.min(cameraTargetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(cameraTargetBounds.getLonWest(), Math.min(cameraTargetBounds.getLonEast(), target.getLongitude())));
        }
        cameraPosition = new CameraPosition(target, Math.max(minZoom, Math.min(maxZoom, position.zoom)), position.tilt, position.bearing);
        for (OnCameraMoveListener listener : onCameraMoveListeners) {
            listener.onCameraMove();
        }
        for (OnCameraIdleListener listener : onCameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /** The camera that shows the bounds inside the map view, less the map's padding and the given one. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = projection.getWidth() - this.padding[0] - this.padding[2] - padding[0] - padding[2];
        double height = projection.getHeight() - this.padding[1] - this.padding[3] - padding[1] - padding[3];
        double west = Projection.worldX(bounds.getLonWest());
        double east = Projection.worldX(bounds.getLonEast());
        double north = Projection.worldY(bounds.getLatNorth());
        double south = Projection.worldY(bounds.getLatSouth());
        double scale = Math.min(Math.max(width, 1) / (east - west), Math.max(height, 1) / (south - north));
        double zoom = Math.log(scale / projection.worldSize()) / Math.log(2);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        return new CameraPosition(center, Math.max(minZoom, Math.min(maxZoom, zoom)), 0, 0);
    }

    public int[] getPadding() {
        return padding.clone();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) {
        cameraTargetBounds = latLngBounds;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.remove(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListeners.remove(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListeners.remove(listener);
    }

    /** A tap on the map view: the listeners are called in turn until one consumes it. */
    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : onMapClickListeners) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    /** The features of the given layers within reach of the point, topmost layer first. */
    @NonNull
    public List<Feature> queryRenderedFeatures(@NonNull PointF point, String... layerIds) {
        List<Feature> features = new ArrayList<>();
        if (style == null) {
            return features;
        }
        float radius = HIT_RADIUS * (float) (projection.worldSize() / 512);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            Source source = layer.getSourceId() != null ? style.getSource(layer.getSourceId()) : null;
            if (!Arrays.asList(layerIds).contains(layer.getId()) || !(source instanceof GeoJsonSource)
                    || Property.NONE.equals(layer.getVisibility().value) || layer.getMinZoom() > cameraPosition.zoom) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (isNear(feature, point, radius)) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    private boolean isNear(Feature feature, PointF point, float radius) {
        List<PointF> coordinates = new ArrayList<>();
        for (Point coordinate : TurfMeta.coordAll(feature, false)) {
            coordinates.add(projection.toScreenLocation(new LatLng(coordinate.latitude(), coordinate.longitude())));
        }
        for (int i = 0; i < coordinates.size(); i++) {
            PointF a = coordinates.get(i);
            PointF b = feature.geometry() instanceof LineString && i + 1 < coordinates.size() ? coordinates.get(i + 1) : a;
            float abX = b.x - a.x, abY = b.y - a.y;
            float length = abX * abX + abY * abY;
            float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((point.x - a.x) * abX + (point.y - a.y) * abY) / length));
            if (Math.hypot(a.x + t * abX - point.x, a.y + t * abY - point.y) <= radius) {
                return true;
            }
        }
        return false;
    }
}
