/*
 * Shows a small, fixed Mapbox map card for one experience, with a marker at its location and
 * colored lines for its route segments, and fits the camera around them. The fragment forwards its
 * lifecycle callbacks to the MapView, which loads the map asynchronously. Drawing happens in
 * loadMap, which runs both when the map style finishes loading and when loadExperience supplies
 * data. It returns early until a map, a loaded style and an experience are all present. Tapping
 * the card or the map opens an external map application at the experience location.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.CrashlyticsManager;

/**
 * Acts as its own click listener for the card view and for the map, and as the callback that
 * receives the map once it is ready.
 */
public class MapCardFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback, MapboxMap.OnMapClickListener {
    private static final String TAG = MapCardFragment.class.getSimpleName();

    /**
     * Scales route widths down before drawing. For example, the default width 4 with a polyline
     * dimension of 10px gives 10 * 4 * 0.3 = 12px.
     */
    private static final float SEGMENT_WIDTH_FACTOR = 0.3f;
    /**
     * Feature property keys, read back by the style layers through Expression.get, so the layer
     * setup and the feature building must use the same names.
     */
    public static final String PROPERTY_EXPERIENCE = "experience";
    public static final String PROPERTY_COLOR = "color";
    public static final String PROPERTY_WIDTH = "width";
    public static final String PROPERTY_ICON = "icon";
    public static final String MARKER_SOURCE = "marker-source";
    public static final String MARKER_LAYER = "marker-layer";
    public static final String LINE_SOURCE = "line-source";
    public static final String LINE_LAYER = "line-layer";
    /**
     * Used both as the map's max zoom preference and as the cap on the camera zoom computed in
     * loadMap.
     */
    public static final int MAX_ZOOM = 14;
    public static final int DEFAULT_SEGMENT_WIDTH = 4;

    private CardView mContainer;
    private MapView mMapView;

    private Experience mExperience;

    /**
     * Null until onMapReady and again after onDestroyView, so loadMap and onDestroyView check it
     * before use.
     */
    private MapboxMap mMap;

    private Handler mHandler;

    protected FirebaseAnalytics mMeasurement;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_experience_map_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler = new Handler();
        mMeasurement = FirebaseAnalytics.getInstance(getActivity());
        mContainer = (CardView) view.findViewById(R.id.container);
        mMapView = (MapView) view.findViewById(R.id.map);
        view.setOnClickListener(this);
        // The MapView must receive onCreate with the saved state before getMapAsync and the other
        // forwarded lifecycle calls.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mMap != null) {
            mMap.removeOnMapClickListener(this);
        }
        mMap = null;
        // Clearing mMap first means a later loadExperience call returns early instead of drawing
        // on a destroyed map.
        mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    public void applyTheme() {
        Theme.getInstance().apply(mContainer);
    }

    @Override
    public void onClick(View v) {
        launchMapActivity();
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        mMap = mapboxMap;
        mMap.addOnMapClickListener(this);
        mMap.getUiSettings().setLogoEnabled(false);
        mMap.getUiSettings().setAttributionEnabled(false);
        // With all gestures off the card cannot be panned or zoomed; a tap reaches onMapClick
        // instead.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.setMaxZoomPreference(MAX_ZOOM);
        // Sources and layers can only be added once the style has loaded, so drawing waits for
        // this callback. This also draws an experience that arrived before the map was ready.
        mMap.setStyle("mapbox://styles/mapbox/streets-v11", style -> loadMap());
    }

    @Override
    public boolean onMapClick(LatLng point) {
        launchMapActivity();
        // Returning true marks the click as handled by this listener.
        return true;
    }

    /**
     * Safe to call before the map is ready, because loadMap then returns early and the style
     * callback draws the experience later.
     */
    public void loadExperience(Experience e) {
        mExperience = e;
        applyTheme();
        loadMap();
    }

    private void loadMap() {
        if (mMap == null) {
            return;
        }
        Style style = mMap.getStyle();

        if (style == null) {
            return;
        }

        if (mExperience == null) {
            return;
        }

        Theme theme = Theme.getInstance();

        List<Feature> markers = new ArrayList<Feature>();
        List<Feature> segments = new ArrayList<Feature>();
        List<LatLng> positions = new ArrayList<LatLng>();

        // Add experience marker to feature list
        Location location = mExperience.location != null ? mExperience.location : mExperience.startLocation;

        // Converts the dimension to whole pixels by truncating it.
        int markerSize = (int) getResources().getDimension(R.dimen.map_mini_marker_size);

        if (location != null) {
            // The default marker image is registered under the experience id, which the feature's
            // icon property later names. A theme-specific resource image is then loaded under that
            // same id.
            MapUtils.loadImage(getContext(), style, mExperience._id, R.drawable.map_marker, markerSize, null);

            if (!Strings.isNullOrEmpty(theme.resMapMarker)) {
                Resource res = mExperience.resources.get(theme.resMapMarker);
                MapUtils.loadImage(getContext(), style, mExperience._id, res, markerSize);
            }

            // GeoJSON points take longitude first, then latitude; the altitude is passed as a
            // third coordinate.
            Feature marker = Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude(), location.getAltitude()));
            marker.addStringProperty("experience", mExperience._id);
            marker.addStringProperty(PROPERTY_ICON, mExperience._id);
            // Positions collect every drawn coordinate as LatLng so the camera can be fitted to
            // the marker and all segments together.
            positions.add(new LatLng(location.getLatitude(), location.getLongitude()));
            markers.add(marker);
        }

        // Add experience segments to feature list
        if (mExperience.routes != null) {
            for (Route route : mExperience.routes) {
                Segment segment = mExperience.segments.get(route.segment);

                // A route whose segment is missing or has no points is skipped without adding a
                // feature.
                if (segment == null || segment.points == null || segment.points.size() <= 0) {
                    continue;
                }

                List<Point> points = new ArrayList<Point>();

                try {
                    // If a point throws partway through, the points added before it stay in both
                    // lists, so the segment is drawn only up to the bad point.
                    for (Location p : segment.points) {
                        points.add(Point.fromLngLat(p.getLongitude(), p.getLatitude(), p.getAltitude()));
                        positions.add(new LatLng(p.getLatitude(), p.getLongitude()));
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Error occurred parsing segment", e);
                    CrashlyticsManager.logException(new Throwable("Error parsing segment", e));
                }

                // Nothing is drawn for a segment when its very first point failed.
                if (points.size() <= 0) {
                    continue;
                }

                Resources res = getResources();

                // Parse color information using the route override and the segment fallback
                String hexColor = route.color != null ? route.color : segment.color;
                // Zero means no color. A missing or unparsable value leaves it at zero, and the
                // feature then falls back to the theme's primary color. A parsed color whose int
                // value is zero also falls back.
                int color = 0;
                if (!Strings.isNullOrEmpty(hexColor)) {
                    try {
                        color = Color.parseColor(hexColor);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error occurred parsing segment color", e);
                    }
                }

                // Parse width information
                float width = route.width > 0 ? route.width : segment.width;

                // Convert width to pixels according to the polyline width dimension
                float polylineWidth = res.getDimension(R.dimen.map_polyline_width);

                // A route width above zero overrides the segment width. For example, with route
                // width 0, segment width 5 and a 10px dimension, the result is 10 * 5 * 0.3 =
                // 15px. If both widths are zero or below, DEFAULT_SEGMENT_WIDTH is used: 10 * 4 *
                // 0.3 = 12px.
                width = polylineWidth * (width > 0 ? width : DEFAULT_SEGMENT_WIDTH) * SEGMENT_WIDTH_FACTOR;

                Feature s = Feature.fromGeometry(LineString.fromLngLats(points));
                s.addStringProperty(PROPERTY_EXPERIENCE, mExperience._id);
                // The line layer reads this rgba string directly as its color.
                s.addStringProperty(PROPERTY_COLOR, ColorUtils.colorToRgbaString(color != 0 ? color : theme.colorPrimary));
                s.addNumberProperty(PROPERTY_WIDTH, width);
                segments.add(s);
            }
        }

        // Build marker source.
        GeoJsonSource markerSource = style.getSourceAs(MARKER_SOURCE);
        // Reuses an existing source so later loadMap calls replace its data rather than adding a
        // second source with the same id. An empty list clears earlier markers.
        if (markerSource == null) {
            markerSource = new GeoJsonSource(MARKER_SOURCE);
            style.addSource(markerSource);
        }
        markerSource.setGeoJson(FeatureCollection.fromFeatures(markers));
        if (style.getLayer(MARKER_LAYER) == null) {
            // Each marker takes its image from its icon property. Overlap and placement are
            // ignored so the marker is drawn even when it collides with map labels.
            style.addLayer(new SymbolLayer(MARKER_LAYER, MARKER_SOURCE).withProperties(
                    iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    iconImage(Expression.get(PROPERTY_ICON)),
                    iconAllowOverlap(true),
                    iconIgnorePlacement(true)
            ));
        }

        GeoJsonSource lineSource = style.getSourceAs(LINE_SOURCE);
        // Line source and layer follow the same reuse pattern as the markers, so reloading
        // replaces all segments at once.
        if (lineSource == null) {
            lineSource = new GeoJsonSource(LINE_SOURCE);
            style.addSource(lineSource);
        }
        lineSource.setGeoJson(FeatureCollection.fromFeatures(segments));
        if (style.getLayer(LINE_LAYER) == null) {
            // The line layer is placed below the marker layer, which already exists at this point,
            // so routes never cover the marker.
            style.addLayerBelow(new LineLayer(LINE_LAYER, LINE_SOURCE).withProperties(
                    lineWidth(Expression.get(PROPERTY_WIDTH)),
                    lineCap(Property.LINE_CAP_ROUND),
                    lineJoin(Property.LINE_JOIN_ROUND),
                    lineColor(Expression.get(PROPERTY_COLOR))
            ), MARKER_LAYER);
        }

        // Adjust camera to fit route and marker bounds
        LatLngBounds bounds = null;
        // The bounds builder rejects fewer than two points, so a lone marker is duplicated to form
        // zero-size bounds.
        if (positions.size() == 1) {
            positions.add(positions.get(0));
        }
        // With no positions at all the build fails, the exception is ignored, bounds stays null
        // and the camera is left unchanged.
        try {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            b.includes(positions);
            bounds = b.build();
        }
        catch (Exception e) {}

        if (bounds == null) {
            return;
        }

        // Computes, without animating, the camera that fits the bounds inside an extra-large
        // margin of padding.
        CameraPosition position = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelSize(R.dimen.xlarge_margin)).getCameraPosition(mMap);

        // Tight or zero-size bounds, such as a single marker, would zoom in past the limit, so the
        // zoom is capped at MAX_ZOOM.
        if (position.zoom > MAX_ZOOM) {
            position = new CameraPosition.Builder(position).
                zoom(MAX_ZOOM).
                build();
        }

        mMap.setCameraPosition(position);
    }

    private void launchMapActivity() {
        // Does nothing before an experience is loaded. It also does nothing when the experience
        // has neither a location nor a start location.
        if (mExperience == null) {
            return;
        }

        Location location = mExperience.location != null ? mExperience.location : mExperience.startLocation;

        if (location != null) {
            // Builds the intent from the same location preference used for the marker, with the
            // experience name.
            Intent intent = MapUtils.generateMapIntent(new LatLng(location), mExperience.name);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Make sure an installed application can handle the map intent.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
            else {
                Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.no_navigation_application_installed, Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
