/*
 * Shows a filtered list of experiences in two linked views: markers and route lines on a Mapbox
 * map, and a horizontal snapping card carousel beneath it. loadExperiences filters, sorts and
 * hands the list to the adapter, then calls loadMap. loadMap also runs from onMapReady, so the map
 * is drawn whichever of the data or the map arrives last. While the style loads, loadMap stores
 * each experience's bounds in boundsMap, and the camera-focus methods read those bounds. Snapping
 * a card moves the camera to that experience, and tapping a marker or line moves both the camera
 * and the list.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Strings;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.mapbox.turf.TurfMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.map.LocationComponentCompassEngine;
import net.melvirix.android.jade.map.MapUtils;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Route;
import net.melvirix.android.jade.models.Segment;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.activities.ExperienceDetailsActivity;
import net.melvirix.android.jade.ui.widgets.EmptyRecyclerView;
import net.melvirix.android.jade.util.TimeUtils;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * mExperiences and mLockedMode are not declared here and come through the ExperiencesFragment
 * superclass. Every MapView lifecycle call is forwarded from the matching fragment callback.
 */
public class ExperienceMapFragment extends ExperiencesFragment implements OnMapReadyCallback, MapboxMap.OnMapClickListener {
    private static final String TAG = "ExperienceMapFragment";

    public static final int CLUSTER_RADIUS = 10;
    public static final int CLUSTER_MAX_ZOOM = 14;
    /**
     * Upper zoom limit applied whenever the camera is fitted to bounds, so a single marker or a
     * very short route is not shown at the extreme zoom a tiny bounding box would produce.
     */
    public static final int MAX_ZOOM = 14;

    /**
     * Ids shared by the style sources and layers. loadMap looks each one up before adding it, and
     * onMapClick queries the two layer ids.
     */
    public static final String MARKER_SOURCE = "marker-source";
    public static final String MARKER_LAYER = "marker-layer";
    public static final String LINE_SOURCE = "line-source";
    public static final String LINE_LAYER = "line-layer";

    /**
     * Feature property keys. PROPERTY_EXPERIENCE links a feature back to its experience id.
     * PROPERTY_ICON, PROPERTY_COLOR and PROPERTY_WIDTH feed the layers' data-driven get()
     * expressions.
     */
    public static final String PROPERTY_EXPERIENCE = "experience";
    public static final String PROPERTY_ICON = "icon";
    public static final String PROPERTY_COLOR = "color";
    public static final String PROPERTY_WIDTH = "width";

    /**
     * Width units used when neither the route nor the segment gives a positive width. It is scaled
     * by SEGMENT_WIDTH_FACTOR and the map_polyline_width dimension, so 4 becomes 1.2 times that
     * dimension in pixels.
     */
    public static final int DEFAULT_SEGMENT_WIDTH = 4;
    private static final float SEGMENT_WIDTH_FACTOR = 0.3f;

    /**
     * Null until onMapReady, so every map-touching method checks it first.
     */
    private MapboxMap mMap;
    private MapView mMapView;
    private ViewGroup mFooter;
    private EmptyRecyclerView mRecyclerView;
    private ExperienceAdapter mAdapter;
    private LocationComponent mLocationComponent;
    private Experience mCurrentExperience;
    /**
     * Adapter position of the card last reported by the snap helper, or -1 when none is selected.
     * onResume resets it.
     */
    private int mPosition = -1;
    /**
     * Last requested insets. They are kept so they can be applied again once the map exists,
     * because setMapInsets can run before onMapReady.
     */
    private Rect mMapInsets = new Rect();
    private CustomLinearSnapHelper mSnapHelper;
    /**
     * Experience id mapped to the bounds of its marker and route points. It is cleared at the
     * start of every loadMap and refilled in the style callback. Experiences with no usable
     * coordinates get no entry.
     */
    private Map<String, LatLngBounds> boundsMap = new HashMap<>();

    public static ExperienceMapFragment newInstance() {
        ExperienceMapFragment f = new ExperienceMapFragment();
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_experience_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with an empty list. loadExperiences later replaces it with the
        // shared, filtered mExperiences list.
        mAdapter = new ExperienceAdapter(getContext(), new ArrayList<>(), mLockedMode);
        mMapView = view.findViewById(R.id.map);
        mFooter = view.findViewById(R.id.footer);
        mRecyclerView = view.findViewById(android.R.id.list);
        mRecyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        mSnapHelper = new CustomLinearSnapHelper();
        // Tracks which card is centred. A repeat of the current position does nothing. A new valid
        // position selects that experience and moves the camera to it. Position -1 clears
        // mCurrentExperience but leaves the camera where it is.
        mSnapHelper.mSnapListener = new CustomLinearSnapHelper.SnapListener() {
            @Override
            public void onSnap(int position) {
                if(position != -1 && position == mPosition) {
                    return;
                }
                Experience e = null;
                if(position != -1 && position != mPosition) {
                    mPosition = position;
                    // Guards against a snap reported while the list is empty, which resets the
                    // selection instead of indexing.
                    if(mExperiences.size() != 0) {
                        e = mExperiences.get(position);
                    } else {
                        mPosition = -1;
                    }
                }
                mCurrentExperience = e;
                if(mCurrentExperience != null) {
                    focusMapOnExperience(e);
                }
            }
        };
        // The snap helper calls findSnapView while it settles a scroll, and the subclass turns
        // each call into an onSnap callback.
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        // Keeps the map's bottom padding equal to the carousel height, so fitted bounds and the
        // compass and logo are not hidden behind the cards.
        mFooter.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                setMapInsets(0, 0, 0, mRecyclerView.getHeight());
            }
        });

        // At this point mMap is still null, so this only stores the current insets for onMapReady
        // to apply.
        setMapInsets(mMapInsets);
        // Map setup continues in onMapReady once the MapView has its MapboxMap.
        mMapView.getMapAsync(this);
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the selection, so the next loadMap fits the camera to all experiences rather than
        // to one.
        mCurrentExperience = null;
        mPosition = -1;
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
        // Detaches this fragment as click listener before the MapView is destroyed, since the
        // MapboxMap held in mMap would otherwise still reference it.
        if(mMap != null) {
            mMap.removeOnMapClickListener(this);
        }
        mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Uses getView(), so it can only run after the view exists. onViewCreated calls it last.
     */
    private void applyTheme() {
        Theme.getInstance().apply((CardView) getView().findViewById(android.R.id.empty));
        Theme.getInstance().applyForCardviewText((TextView) getView().findViewById(R.id.text));
    }

    @Override
    public void loadExperiences(List<Experience> experiences) {
        super.loadExperiences(experiences);
        // The id is captured before the objects are replaced, because the selection has to be
        // found again among the new Experience instances.
        String currentExperienceId = null;

        if(mCurrentExperience != null) {
            currentExperienceId = mCurrentExperience._id;
        }

        // An experience is kept if it has a location or a startLocation. Otherwise it is kept only
        // if at least one route names a segment key present in e.segments. For example, no
        // location, routes [r1] and segments without r1.segment means it is removed; null routes
        // also means removal.
        Iterator<Experience> iterator = mExperiences.iterator();
        while (iterator.hasNext()) {
            Experience e = iterator.next();

            Location location = null;

            if(e.location != null) {
                location = e.location;
            } else if(e.startLocation != null) {
                location = e.startLocation;
            }

            if(location != null) {
                continue;
            }

            if(e.routes != null) {
                boolean valid = false;
                for(Route r : e.routes) {
                    if(e.segments != null && e.segments.containsKey(r.segment)) {
                        valid = true;
                        break;
                    }
                }

                if(valid) {
                    continue;
                }
            }

            iterator.remove();
        }

        // Sorts in ascending order by ExperienceComparator score. Whether distance counts depends
        // on the Config setting.
        Collections.sort(mExperiences, new ExperienceComparator(Config.getInstance().getExperienceSortByDistance()));

        // Before onViewCreated there is no adapter, so only the filtering and sorting take effect
        // here.
        if(mAdapter == null) {
            return;
        }

        // If the previous selection was filtered out or is gone, mCurrentExperience becomes null,
        // so loadMap fits all experiences instead.
        if(mExperiences != null && mExperiences.size() > 0 && currentExperienceId != null) {
            Experience currentExperience = null;
            for (Experience e : mExperiences) {
                if (e._id.equals(currentExperienceId)) {
                    currentExperience = e;
                    break;
                }
            }
            mCurrentExperience = currentExperience;
        }

        // The adapter shares this list instance, so the in-place set() calls in updateExperience
        // and focusListOnExperience are visible to it without reassigning.
        mAdapter.mExperienceList = mExperiences;
        mAdapter.mLockedModeActive = mLockedMode;
        mAdapter.notifyDataSetChanged();
        // Rebuilds markers, lines and bounds. It does nothing if the map is not ready yet;
        // onMapReady then calls loadMap itself.
        loadMap();
    }

    @Override
    public void updateExperience(Experience experience) {
        if(mExperiences == null || mAdapter == null || experience == null) {
            return;
        }

        int position = -1;
        for (int i = 0; i < mExperiences.size(); i++) {
            Experience e = mExperiences.get(i);
            if (experience._id.equals(e._id)) {
                mExperiences.set(i, experience);
                position = i;
                break;
            }
        }

        if(position != -1) {
            mAdapter.mLockedModeActive = mLockedMode;
            mAdapter.notifyItemChanged(position, experience);
        }
    }

    /**
     * The argument is only null-checked; the camera is fitted to the union of every entry in
     * boundsMap. With no entries yet (for example, before the style callback has run) it returns
     * without moving.
     */
    private void focusMapOnExperiences(List<Experience> experiences) {
        if(experiences == null || mMap == null) {
            return;
        }

        List<LatLngBounds> boundsList = new ArrayList<>(boundsMap.values());

        if(boundsList.size() == 0) {
            return;
        }

        // Starts from the first bounds and unions every entry, including that first one, which
        // leaves it unchanged.
        LatLngBounds bounds = boundsList.get(0);
        for(LatLngBounds b : boundsList) {
            bounds = bounds.union(b);
        }

        int margin = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
        // Computes the camera that fits the bounds with the given pixel margin inside the current
        // viewport and map padding.
        final CameraPosition cameraPosition = CameraUpdateFactory.newLatLngBounds(bounds, margin).getCameraPosition(mMap);
        CameraPosition newCameraPosition =  cameraPosition;

        // Caps the zoom, for example 16.2 becomes 14, while keeping the computed target and
        // bearing.
        if (cameraPosition.zoom > MAX_ZOOM) {
            newCameraPosition = new CameraPosition.Builder(cameraPosition).zoom(MAX_ZOOM).build();
        }

        mMap.setCameraPosition(newCameraPosition);
    }

    /**
     * Fits the camera to one experience's stored bounds with the same margin and MAX_ZOOM cap.
     * Without a boundsMap entry (no coordinates, or loadMap not finished) it does nothing.
     */
    private void focusMapOnExperience(Experience experience) {
        if(experience == null || mMap == null) {
            return;
        }

        LatLngBounds bounds = boundsMap.get(experience._id);

        if(bounds == null) {
            return;
        }

        int margin = getResources().getDimensionPixelSize(R.dimen.xlarge_margin);
        final CameraPosition cameraPosition = CameraUpdateFactory.newLatLngBounds(bounds, margin).getCameraPosition(mMap);
        CameraPosition newCameraPosition =  cameraPosition;

        if (cameraPosition.zoom > MAX_ZOOM) {
            newCameraPosition = new CameraPosition.Builder(cameraPosition).zoom(MAX_ZOOM).build();
        }

        mMap.setCameraPosition(newCameraPosition);
    }

    /**
     * Finds the experience by id, writes the given object back into that slot, and scrolls the
     * carousel to it. When the object comes from getExperience, the write stores the same instance
     * again.
     */
    private void focusListOnExperience(Experience experience) {
        if(mExperiences == null || experience == null) {
            return;
        }

        int position = -1;
        for (int i = 0; i < mExperiences.size(); i++) {
            Experience e = mExperiences.get(i);
            if (experience._id.equals(e._id)) {
                mExperiences.set(i, experience);
                position = i;
                break;
            }
        }

        if(position != -1) {
            mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Always stores the insets. If the map exists, it applies them as camera padding on all four
     * sides. The compass is offset by left/top, and the logo and attribution by left/bottom.
     */
    public void setMapInsets(int left, int top, int right, int bottom) {
        mMapInsets.set(left, top, right, bottom);

        if(mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
            mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
            mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
            mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        }
    }

    /**
     * Copies the values rather than keeping the caller's Rect. onViewCreated and onMapReady pass
     * mMapInsets itself, which simply re-applies the stored insets.
     */
    public void setMapInsets(Rect insets) {
        mMapInsets.set(insets.left, insets.top, insets.right, insets.bottom);

        if(mMap != null) {
            mMap.setPadding(mMapInsets.left, mMapInsets.top, mMapInsets.right, mMapInsets.bottom);
            mMap.getUiSettings().setCompassMargins(mMapInsets.left, mMapInsets.top, 0, 0);
            mMap.getUiSettings().setLogoMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
            mMap.getUiSettings().setAttributionMargins(mMapInsets.left, 0, 0, mMapInsets.bottom);
        }
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mMap = mapboxMap;
        mMap.addOnMapClickListener(this);
        mMap.getUiSettings().setAttributionEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        setMapInsets(mMapInsets);
        // If loadExperiences has already run, this draws its list. Otherwise the style callback
        // returns early because mExperiences is null.
        loadMap();
    }

    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if(mMap == null) {
            return false;
        }

        PointF pixel = mMap.getProjection().toScreenLocation(point);
        List<Feature> features = mMap.queryRenderedFeatures(pixel, MARKER_LAYER, LINE_LAYER);

        Feature marker = null;

        if(features.size() > 0) {
            marker = features.get(0);
        }

        if (marker == null) {
            return false;
        }

        // If the id no longer matches any experience, e is null. Both focus methods then return
        // early, but the click is still reported as handled.
        Experience e = getExperience(marker.getStringProperty(PROPERTY_EXPERIENCE));

        focusMapOnExperience(e);
        focusListOnExperience(e);

        return true;
    }

    /**
     * Linear search by id. Returns null when the list is null or nothing matches.
     */
    private Experience getExperience(String id) {
        if(mExperiences == null) {
            return null;
        }

        for (Experience e : mExperiences) {
            if (e._id.equals(id)) {
                return e;
            }
        }

        return null;
    }

    /**
     * Clearing boundsMap first means focus calls do nothing until the style callback refills it.
     * setStyle then runs the callback, which rebuilds all sources, layers and the location
     * component for the new style.
     */
    private void loadMap() {
        if(mMap == null) {
            return;
        }

        boundsMap.clear();
        String style = "mapbox://styles/mapbox/streets-v11";
        mMap.setStyle(style, new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                if(mExperiences == null) {
                    return;
                }

                // Registers the image that the location component later uses as its bearing icon
                // via bearingName.
                int size = (int) getResources().getDimension(R.dimen.map_mini_marker_size);
                MapUtils.loadImage(getContext(), style, "map_location_marker", R.drawable.map_location_marker, size, null);

                List<Feature> points = new ArrayList<>();
                List<Feature> lines = new ArrayList<>();
                for(Experience e : mExperiences) {
                    // An experience with its own theme gets a fresh Theme built from its colors
                    // and assets; otherwise the shared instance is used. This decides the fallback
                    // route colour and the marker resource name.
                    Theme theme = Theme.getInstance();

                    if(e.theme != null) {
                        theme = new Theme();
                        theme.init(getContext());
                        theme.loadColors(e.theme.colors);
                        theme.loadRes(e.theme.assets);
                    }

                    List<LatLng> latlngs = new ArrayList<>();

                    // The point's coordinates and those of every route line are collected in
                    // latlngs to build this experience's bounds.
                    Feature f = loadExperiencePoint(style, e, theme);

                    if(f != null) {
                        points.add(f);
                        for(Point coord : TurfMeta.coordAll(f, false)) {
                            latlngs.add(new LatLng(coord.latitude(), coord.longitude()));
                        }
                    }

                    if(e.routes != null && e.segments != null) {
                        for(Route r : e.routes) {
                            // A route whose segment key is missing yields a null segment, and
                            // loadExperienceRoute then returns null, so that route is skipped.
                            f = loadExperienceRoute(e, r, e.segments.get(r.segment), theme);

                            if(f != null) {
                                lines.add(f);
                                for(Point coord : TurfMeta.coordAll(f, false)) {
                                    latlngs.add(new LatLng(coord.latitude(), coord.longitude()));
                                }
                            }
                        }
                    }

                    // Mapbox's LatLngBounds builder needs at least two points, so a lone marker is
                    // duplicated into a zero-size box. Fitting the camera to it is then limited by
                    // the MAX_ZOOM cap.
                    if(latlngs.size() == 1) {
                        latlngs.add(latlngs.get(0));
                    }

                    // With no coordinates at all, building fails, the exception is swallowed and
                    // the experience gets no boundsMap entry.
                    try {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.includes(latlngs);
                        LatLngBounds bounds = builder.build();
                        boundsMap.put(e._id, bounds);
                    } catch(Exception exception) {
                        // Experiences without usable coordinates get no bounds
                    }
                }

                GeoJsonSource markersSource = style.getSourceAs(MARKER_SOURCE);

                if(markersSource == null) {
                    markersSource = new GeoJsonSource(MARKER_SOURCE);
                    style.addSource(markersSource);
                }

                // Replaces all marker features at once with this pass's list.
                markersSource.setGeoJson(FeatureCollection.fromFeatures(points));

                // Each marker's icon is the image registered under its experience id. The bottom
                // anchor puts the pin tip on the coordinate. Overlap and ignore-placement keep
                // every marker visible even when they crowd.
                if(style.getLayer(MARKER_LAYER) == null) {
                    style.addLayer(new SymbolLayer(MARKER_LAYER, MARKER_SOURCE)
                            .withProperties(
                                    iconAnchor("bottom"),
                                    iconImage(get(PROPERTY_ICON)),
                                    iconAllowOverlap(true),
                                    iconAllowOverlap(true),
                                    iconIgnorePlacement(true)
                            ));
                }

                GeoJsonSource lineSource = style.getSourceAs(LINE_SOURCE);

                if(lineSource == null) {
                    lineSource = new GeoJsonSource(
                            LINE_SOURCE
                    );
                    style.addSource(lineSource);
                }

                // Replaces all route features at once, mirroring the marker source.
                lineSource.setGeoJson(FeatureCollection.fromFeatures(lines));

                // Width and colour come from each feature's properties. Lines are hidden below
                // zoom 10 and are inserted beneath the marker layer, so pins draw on top.
                if(style.getLayer(LINE_LAYER) == null) {
                    LineLayer layer = new LineLayer(LINE_LAYER, LINE_SOURCE)
                            .withProperties(
                                    lineWidth(get(PROPERTY_WIDTH)),
                                    lineCap("round"),
                                    lineJoin("round"),
                                    lineColor(get(PROPERTY_COLOR))
                            );
                    layer.setMinZoom(10f);
                    style.addLayerBelow(layer, MARKER_LAYER);
                }

                // The accuracy circle is drawn at 30% opacity in the global primary colour, uses
                // the registered location marker as its bearing image, and sits below the marker
                // layer.
                float elevation = 0;
                float accuracy = 0.3F;

                LocationComponentOptions options = LocationComponentOptions.builder(getContext())
                        .elevation(elevation)
                        .accuracyAlpha(accuracy)
                        .accuracyColor(Theme.getInstance().colorPrimary)
                        .trackingGesturesManagement(true)
                        .enableStaleState(false)
                        .bearingName("map_location_marker")
                        .foregroundTintColor(android.R.color.transparent)
                        .backgroundTintColor(android.R.color.transparent)
                        .layerBelow(MARKER_LAYER)
                        .build();

                mLocationComponent = mMap.getLocationComponent();

                // When the component is still active from an earlier loadMap, it is disabled and
                // given a reset style before being activated against the new style.
                if(mLocationComponent.isLocationComponentActivated()) {
                    mLocationComponent.setLocationComponentEnabled(false);
                    mLocationComponent.applyStyle(LocationComponentOptions.builder(getContext()).elevation(0).layerBelow("").build());
                }

                mLocationComponent.activateLocationComponent(
                        LocationComponentActivationOptions.builder(getContext(), style)
                                .locationComponentOptions(options)
                                .useDefaultLocationEngine(true)
                        .build()
                );

                WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                SensorManager mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
                // A custom compass engine is set only when both system services are available;
                // otherwise the component keeps its own.
                if(mWindowManager != null && mSensorManager != null) {
                    mLocationComponent.setCompassEngine(new LocationComponentCompassEngine(mWindowManager, mSensorManager));
                }
                mLocationComponent.setLocationComponentEnabled(true);
                mLocationComponent.setMaxAnimationFps(30);
                // CameraMode.NONE keeps location updates from moving the camera, so the experience
                // focus below stays in control. COMPASS rendering shows the heading.
                mLocationComponent.setCameraMode(CameraMode.NONE);
                mLocationComponent.setRenderMode(RenderMode.COMPASS);

                // A selection carried over by loadExperiences is restored on both map and list;
                // otherwise the camera fits all experiences.
                if(mCurrentExperience != null) {
                    focusMapOnExperience(mCurrentExperience);
                    focusListOnExperience(mCurrentExperience);
                } else {
                    focusMapOnExperiences(mExperiences);
                }
            }
        });
    }

    /**
     * Builds a LineString feature for one route. It returns null if anything is missing or no
     * point converts. If conversion throws partway, the points converted so far are still used.
     */
    private Feature loadExperienceRoute(Experience experience, Route route, Segment segment, Theme theme) {
        if(experience == null || route == null || segment == null || segment.points == null || segment.points.size() == 0) {
            return null;
        }

        List<Point> points = new ArrayList<>();

        try {
            for (Location p : segment.points) {
                points.add(Point.fromLngLat(p.getLongitude(), p.getLatitude(), p.getAltitude()));
            }
        } catch(Exception e) {
            Log.e(TAG, "Error occurred parsing segment", e);
        }

        if(points.size() == 0) {
            return null;
        }

        Resources res = getResources();

        // The route's colour overrides the segment's. An empty or unparseable string leaves color
        // at 0, which later falls back to the theme's primary colour. A colour that parses to 0
        // (fully transparent black) falls back the same way.
        String sColor = route.color != null ? route.color : segment.color;
        int color = 0;
        if(!Strings.isNullOrEmpty(sColor)) {
            try {
                color = Color.parseColor(sColor);
            } catch(Exception e) {
                Log.e(TAG, "Error occurred parsing segment color", e);
            }
        }

        // The route width is used when positive; otherwise the segment width.
        float lineWidth = route.width > 0 ? route.width : segment.width;

        // The negated comparison also catches NaN and negative widths, not just zero.
        if(!(lineWidth > 0)) {
            lineWidth = DEFAULT_SEGMENT_WIDTH;
        }

        // Example: a dimension of 4 px and width 5 gives 4 × 5 × 0.3 = 6 px.
        float realLineWidth = res.getDimension(R.dimen.map_polyline_width) * lineWidth * SEGMENT_WIDTH_FACTOR;

        Feature f = Feature.fromGeometry(LineString.fromLngLats(points));
        f.addStringProperty(PROPERTY_EXPERIENCE, experience._id);
        f.addStringProperty(PROPERTY_COLOR, ColorUtils.colorToRgbaString(color == 0 ? theme.colorPrimary : color));
        f.addNumberProperty(PROPERTY_WIDTH, realLineWidth);

        return f;
    }

    /**
     * Places the marker at location, or else startLocation, and returns null when neither exists.
     * The default marker image is registered under the experience id. If the theme names a marker
     * resource and the experience has resources, an asynchronous load under the same id is also
     * requested.
     */
    private Feature loadExperiencePoint(Style style, Experience experience, Theme theme) {
        if(experience == null) {
            return null;
        }

        Location location = null;

        if(experience.location != null) {
            location = experience.location;
        } else if(experience.startLocation != null) {
            location = experience.startLocation;
        }

        if(location == null) {
            return null;
        }

        int size = (int) getResources().getDimension(R.dimen.map_mini_marker_size);

        MapUtils.loadImage(getContext(), style, experience._id, R.drawable.map_marker, size, null);
        if(experience.resources != null && !Strings.isNullOrEmpty(theme.resMapMarker)) {
            Resource resource = experience.resources.get(theme.resMapMarker);
            MapUtils.loadImageAsync(getContext(), style, experience._id, resource, size);
        }

        Feature f = Feature.fromGeometry(
                Point.fromLngLat(
                        location.getLongitude(),
                        location.getLatitude(),
                        location.getAltitude()
                )
        );

        f.addStringProperty(PROPERTY_EXPERIENCE, experience._id);
        // The icon name equals the experience id, matching the image id registered above, so each
        // experience can show its own marker image.
        f.addStringProperty(PROPERTY_ICON, experience._id);

        return f;
    }

    /**
     * Card adapter over the fragment's shared list. It also acts as the click target its view
     * holders forward to.
     */
    private class ExperienceAdapter extends RecyclerView.Adapter<ExperienceViewHolder> implements ItemClickListener {

        private Context mContext;
        public boolean mLockedModeActive;

        public List<Experience> mExperienceList;

        public ExperienceAdapter(Context context, List<Experience> data, boolean lockedModeActive) {
            mContext = context;
            mLockedModeActive = lockedModeActive;
            mExperienceList = data;
        }

        @Override
        public ExperienceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.experience_map_card, parent, false);
            final ExperienceViewHolder holder = new ExperienceViewHolder(view, this);
            return holder;
        }

        @Override
        public void onViewRecycled(@NonNull ExperienceViewHolder holder) {
            super.onViewRecycled(holder);

            if(holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }
        }

        @Override
        public void onBindViewHolder(ExperienceViewHolder holder, int position) {
            Experience experience = mExperienceList.get(position);
            DownloadProgress progress = experience.downloadProgress;

            holder.mTitleTextView.setText(experience.name);
            holder.mImageView.setImageResource(R.drawable.empty_experience_picture);
            holder.mImageView.setContentDescription(experience.name);

            Theme theme = Theme.getInstance();
            if(experience.theme != null) {
                theme = new Theme();
                theme.init(getContext());
                theme.loadColors(experience.theme.colors);
            }

            theme.apply(holder.mCard);
            theme.apply(holder.mProgressBar);

            // Cancels the previous request on this holder before starting a new one, so only the
            // latest picture load remains tracked.
            if(holder.mImageRequest != null) {
                holder.mImageRequest.cancel(true);
            }

            holder.mImageRequest = ResourceLoader.loadPictureResource(mContext, experience.picture, holder.mImageView);

            holder.mInfoContainer.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            Resources res = mContext.getResources();

            addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_language, experience.locale.toUpperCase(), theme);
            if(experience.length > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_length, res.getString(R.string.distance_template_kilometers, experience.length), theme);
            }

            if(experience.duration > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_duration, TimeUtils.formatDuration(mContext, experience.duration), theme);
            }

            if(experience.elevationGain > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_gain, res.getString(R.string.distance_template_meters, experience.elevationGain), theme);
            }

            if(experience.elevationLoss > 0) {
                addInformationView(holder.mInfoContainer, inflater, R.drawable.ic_elevation_loss, res.getString(R.string.distance_template_meters, experience.elevationLoss), theme);
            }

            if(experience.tags != null) {
                for(String tag : experience.tags) {
                    // A tag without a mapped icon passes 0, which makes addTagView show the tag as
                    // text instead.
                    Integer tagResource = Experience.TAGS_ICONS_MAP.get(tag);
                    addTagView(holder.mInfoContainer, inflater, tagResource != null ? tagResource : 0, tag, theme);
                }
            }

            // If downloadProgress is null, assume everything is downloaded.
            if(progress != null && (DownloadProgress.State.PENDING.equals(progress.state) || DownloadProgress.State.FAILED.equals(progress.state))) {
                // Percentage is downloadedFiles / totalFiles, rounded and clamped to 0–100; for
                // example, 3 of 8 gives 37.5, shown as 38. With nothing downloaded yet, the bar is
                // indeterminate.
                if(progress.downloadedFiles > 0) {
                    int value = Math.min(100, Math.max(0, Math.round((float) progress.downloadedFiles / progress.totalFiles * 100f)));
                    holder.mProgressBar.setProgress(value);
                    holder.mProgressBar.setIndeterminate(false);
                } else {
                    holder.mProgressBar.setIndeterminate(true);
                }

                if(DownloadProgress.State.FAILED.equals(progress.state)) {
                    theme.applyErrorColor(holder.mProgressBar);
                }

                holder.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(ExperienceViewHolder holder, int position, List<Object> payloads) {
            if(!payloads.isEmpty()) {
                Experience experience = mExperienceList.get(position);
                DownloadProgress progress = experience.downloadProgress;

                Theme theme = Theme.getInstance();
                if(experience.theme != null) {
                    theme = new Theme();
                    theme.init(getContext());
                    theme.loadColors(experience.theme.colors);
                }

                theme.apply(holder.mProgressBar);

                if(progress != null && (DownloadProgress.State.PENDING.equals(progress.state) || DownloadProgress.State.FAILED.equals(progress.state))) {
                    if(progress.downloadedFiles > 0) {
                        int value = Math.min(100, Math.max(0, Math.round((float) progress.downloadedFiles / progress.totalFiles * 100f)));
                        holder.mProgressBar.setProgress(value);
                        holder.mProgressBar.setIndeterminate(false);
                    } else {
                        holder.mProgressBar.setIndeterminate(true);
                    }

                    if(DownloadProgress.State.FAILED.equals(progress.state)) {
                        theme.applyErrorColor(holder.mProgressBar);
                    }

                    holder.mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.mProgressBar.setVisibility(View.GONE);
                }
            }

            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * Inflates one icon-and-text row, tints it with the given theme (or the global theme when
         * null) and appends it to the container.
         */
        private View addInformationView(ViewGroup container, LayoutInflater inflater, int iconRes, String text, Theme theme) {
            if(theme == null) {
                theme = Theme.getInstance();
            }

            View view = inflater.inflate(R.layout.experience_info_item, container, false);

            ImageView icon = view.findViewById(android.R.id.icon);
            TextView textView = view.findViewById(android.R.id.text1);

            icon.setImageResource(iconRes);
            theme.applyTint(icon);
            theme.applyForCardviewText(textView);

            textView.setText(text);
            container.addView(view);
            return view;
        }

        /**
         * Shows a tag as a tinted icon when a positive icon resource is given. Otherwise it shows
         * the tag text on a primary-colour background.
         */
        private View addTagView(ViewGroup container, LayoutInflater inflater, int iconRes, String text, Theme theme) {
            if(theme == null) {
                theme = Theme.getInstance();
            }

            View view = inflater.inflate(R.layout.experience_tag_item, container, false);

            ImageView icon = view.findViewById(android.R.id.icon);
            TextView textView = view.findViewById(android.R.id.text1);

            if(iconRes > 0) {
                icon.setImageResource(iconRes);
                icon.setVisibility(View.VISIBLE);
                theme.applyTint(icon);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                textView.setBackgroundColor(theme.colorPrimary);
            }

            container.addView(view);
            return view;
        }


        @Override
        public long getItemId(int position) {
            // Derived from the id's hash, so two different ids can share a value.
            return mExperienceList.get(position)._id.hashCode();
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return mExperienceList == null ? 0 : mExperienceList.size();
        }

        @Override
        public void onItemClick(View view, int position) {
            Experience experience = null;
            try {
                experience = mExperienceList.get(position);
            } catch(Exception e) {
                // Position no longer valid; ignore the click
            }

            if(experience == null) {
                return;
            }

            ExperienceDetailsActivity.launch(getActivity(), experience._id);
        }
    }

    /**
     * Caches the card's views. mImageRequest holds the pending picture load so rebinding or
     * recycling can cancel it.
     */
    private static class ExperienceViewHolder extends RecyclerView.ViewHolder {

        CardView mCard;
        TextView mTitleTextView;
        ImageView mImageView;
        ViewGroup mInfoContainer;
        ProgressBar mProgressBar;
        Future mImageRequest;
        ItemClickListener mItemClickListener;

        public ExperienceViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            mCard = itemView.findViewById(R.id.card);
            mTitleTextView = itemView.findViewById(R.id.experience_name);
            mImageView = itemView.findViewById(R.id.experience_picture);
            mInfoContainer = itemView.findViewById(R.id.info_container);
            mProgressBar = itemView.findViewById(android.R.id.progress);
            mItemClickListener = itemClickListener;
            // getAdapterPosition can return -1 while the adapter is updating; onItemClick handles
            // that case.
            itemView.setOnClickListener(v -> mItemClickListener.onItemClick(itemView, getAdapterPosition()));
        }
    }

    interface ItemClickListener {
        void onItemClick(View v, int pos);
    }

    /**
     * Reports the snapped position through mSnapListener every time the snap helper looks for its
     * snap view. The same position can therefore arrive repeatedly, and the fragment's listener
     * filters repeats. The listener is called unconditionally, so it must be set before attaching.
     */
    private static class CustomLinearSnapHelper extends LinearSnapHelper {
        private int mPosition = -1;
        public SnapListener mSnapListener;

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            View view = super.findSnapView(layoutManager);
            // Reset before the lookup, so a missing snap view is reported as -1.
            mPosition = -1;

            if (view != null) {
                mPosition = layoutManager.getPosition(view);
            }

            mSnapListener.onSnap(mPosition);
            return view;
        }

        public interface SnapListener {
            void onSnap(int position);
        }
    }

    /**
     * Orders by ascending score: e.order plus, when enabled, e.distance divided by 1000 and
     * truncated. Example: order 2 with distance 3500 scores 5, and order 4 with distance 800
     * scores 4, so the second comes first.
     */
    private static class ExperienceComparator implements Comparator<Experience> {
        private boolean sortByDistance = true;

        public ExperienceComparator(boolean sortByDistance) {
            this.sortByDistance = sortByDistance;
        }

        @Override
        public int compare(final Experience e1, final Experience e2) {
            return getScore(e1) - getScore(e2);
        }

        public int getScore(Experience e) {
            int score = 0;

            score += e.order;

            if(sortByDistance) {
                score += (int) (e.distance / 1000.0);
            }

            return score;
        }

    }
}
