/*
 * Shows the current experience's beacons, the device's recent locations and a predicted location
 * on a Mapbox map, on top of raster maps configured for the current track. onCreateView collects
 * experience beacons by MAC address and requests the map. onMapReady clears any old style, loads a
 * base style and, once it has loaded, stacks the track maps and then three GeoJSON circle layers.
 * From onResume until onPause a handler redraws beacon states every 5 seconds by merging them with
 * scanned beacons, while each device location update redraws the history and predicted point and
 * recenters the camera. Clicking a beacon circle shows that beacon's state from the last refresh
 * in a toast.
 */
package net.melvirix.android.jade.beacon.ui.map;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.beacon.ui.BeaconViewFragment;
import net.melvirix.android.jade.models.Beacon;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.models.tracks.MapTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.util.ZipUtils;
import net.melvirix.android.location.bluetooth.BeaconLocationProvider;
import net.melvirix.android.location.bluetooth.ble.advertising.AdvertisingPacket;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconUpdateListener;

public class BeaconRealMapFragment extends BeaconViewFragment implements OnMapReadyCallback, MapboxMap.OnMapClickListener {
    private static final String TAG = BeaconRealMapFragment.class.getSimpleName();

    /**
     * Source and layer ids pair up: each layer created in onMapReady draws the source with the
     * same prefix, and onMapClick queries BEACON_LAYER by its id.
     */
    private static final String LOCATION_SOURCE = "location-source";
    private static final String LOCATION_LAYER = "location-layer";
    private static final String PREDICTED_LOCATION_SOURCE = "predicted-location-source";
    private static final String PREDICTED_LOCATION_LAYER = "predicted-location-layer";
    private static final String BEACON_SOURCE = "beacon-source";
    private static final String BEACON_LAYER = "beacon-layer";

    /**
     * Camera animation length in milliseconds, and the highest zoom centerOnLocation keeps when it
     * follows a new location.
     */
    private static final int MAP_ANIMATION_DURATION = 1500;
    private static final int MAP_FOCUS_ZOOM = 16;
    /**
     * Cap on stored device locations; the oldest one is dropped when the 51st arrives.
     */
    private static final int MAX_LOCATIONS = 50;


    private MapView mapView;
    private MapboxMap map;
    private GeoJsonSource locationSource;
    private GeoJsonSource predictedLocationSource;
    private GeoJsonSource beaconSource;
    private Handler handler;
    private Experience currentExperience;
    private Track currentTrack;

    /**
     * Experience beacons keyed by MAC address, filled once in onCreateView; a later beacon with
     * the same MAC replaces an earlier one.
     */
    private Map<String, Beacon> experienceBeacons = new HashMap<>();
    /**
     * Replaced by a new map on each refreshMap, so onMapClick reads the states from the last
     * refresh.
     */
    private Map<String, CheckedBeacon> checkedBeacons = new HashMap<>();

    /**
     * Device locations in arrival order, oldest first, never longer than MAX_LOCATIONS.
     */
    private ArrayList<Location> locations = new ArrayList<>();

    public BeaconRealMapFragment() {
        super();
        // Adds the inherited uuidFilter to the inherited beaconFilters list as the fragment is
        // built, before any view exists.
        beaconFilters.add(uuidFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The handler posts to the looper of the thread running onCreateView, and it must exist
        // before onResume posts the refresh runnable.
        handler = new Handler();

        // List beacons
        currentExperience = DataProvider.getCurrentExperience();
        currentTrack = DataProvider.getTrack(DataProvider.getCurrentTrack());
        // Beacons without a MAC address are skipped because refreshMap matches scanned beacons
        // only by MAC.
        if (currentExperience != null && currentExperience.beacons != null) {
            for (Beacon beacon : currentExperience.beacons) {
                if (!Strings.isNullOrEmpty(beacon.macAddress)) {
                    experienceBeacons.put(beacon.macAddress, beacon);
                }
            }
        }

        mapView = view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        // Setup continues asynchronously in onMapReady; until then map and the GeoJSON sources
        // stay null and the update methods return early.
        mapView.getMapAsync(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The MapView must receive each host lifecycle event to manage its rendering and
        // resources.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Starts the periodic beacon refresh; refreshMapRunnable then reposts itself every 5
        // seconds.
        handler.post(refreshMapRunnable);
    }

    @Override
    public void onPause() {
        // Drops the pending refresh before the map pauses so no redraw runs while the fragment is
        // not visible.
        handler.removeCallbacksAndMessages(null);
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // onDetach and onDestroyView both destroy the MapView and clear the handler, so whichever
        // runs tears down the map and stops the refresh loop.
        mapView.onDestroy();
        handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        // Stored for onMapClick, centerOnLocation and the placeholder helpers, which all return
        // early while it is null.
        map = mapboxMap;
        map.addOnMapClickListener(this);
        map.getUiSettings().setAttributionEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setCompassGravity(Gravity.LEFT | Gravity.TOP);

        // Removes every layer and source of a style already on the map, so the new style does not
        // start with this fragment's earlier layers.
        Style existingStyle = map.getStyle();
        if (existingStyle != null) {
            for (Layer layer : existingStyle.getLayers()) {
                existingStyle.removeLayer(layer);
            }
            for (Source source : existingStyle.getSources()) {
                if (source instanceof ImageSource) {
                    // Trying to avoid memory leak
                    ((ImageSource) source).setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                }
                existingStyle.removeSource(source);
            }
        }

        // Everything below waits for the style to load. The track maps are added first, so their
        // layers and placeholders sit beneath the beacon and location circles added afterwards.
        map.setStyle("mapbox://styles/mapbox/satellite-streets-v11", new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                // Only map, chase and horde tracks carry maps; any other track type, or a null
                // track, adds no base rasters.
                if (currentTrack instanceof MapTrack) {
                    loadMaps(style, ((MapTrack) currentTrack).maps);
                } else if (currentTrack instanceof ChaseTrack) {
                    loadMaps(style, ((ChaseTrack) currentTrack).maps);
                } else if (currentTrack instanceof HordeTrack) {
                    loadMaps(style, ((HordeTrack) currentTrack).maps);
                }

                // Each source and layer is reused if the style already has one with that id, so
                // the same id is never added twice.
                beaconSource = (GeoJsonSource) style.getSourceAs(BEACON_SOURCE);
                if (beaconSource == null) {
                    beaconSource = new GeoJsonSource(BEACON_SOURCE);
                    style.addSource(beaconSource);
                }
                CircleLayer cl = (CircleLayer) style.getLayerAs(BEACON_LAYER);
                if (cl == null) {
                    cl = new CircleLayer(BEACON_LAYER, BEACON_SOURCE);
                    // Radius grows exponentially with base 1.75 from 2 pixels at zoom 12 to 40 at
                    // zoom 22 and is held at those values outside that range. Color steps on the
                    // age property, the milliseconds since the beacon was last seen: below 0 is
                    // black, 0 up to 5000 takes the first stop's color, and 60000 or more takes
                    // the last. A beacon never seen has lastSeen 0, so its age is the whole epoch
                    // time and it gets the last color.
                    cl.setProperties(
                            PropertyFactory.circleRadius(
                                    Expression.interpolate(
                                            Expression.exponential(1.75f),
                                            Expression.zoom(),
                                            Expression.stop(12, 2.0f),
                                            Expression.stop(22, 40.0f)
                                    )
                            ),
                            PropertyFactory.circleColor(
                                    Expression.step(Expression.get("age"),
                                            Expression.rgb(0, 0, 0),
                                            Expression.stop(0, Expression.rgb(178, 24, 43)),
                                            Expression.stop(5000, Expression.rgb(238, 211, 34)),
                                            Expression.stop(10000, Expression.rgb(239, 138, 98)),
                                            Expression.stop(20000, Expression.rgb(253, 219, 199)),
                                            Expression.stop(30000, Expression.rgb(209, 229, 240)),
                                            Expression.stop(45000, Expression.rgb(103, 169, 207)),
                                            Expression.stop(60000, Expression.rgb(33, 102, 172)))
                            )
                    );
                    style.addLayer(cl);
                }

                locationSource = (GeoJsonSource) style.getSourceAs(LOCATION_SOURCE);
                if (locationSource == null) {
                    locationSource = new GeoJsonSource(LOCATION_SOURCE);
                    style.addSource(locationSource);
                }
                cl = (CircleLayer) style.getLayerAs(LOCATION_LAYER);
                if (cl == null) {
                    cl = new CircleLayer(LOCATION_LAYER, LOCATION_SOURCE);
                    // Opacity comes from each feature's opacity property set in
                    // updateLocationHistory, so older locations fade; the radius follows the same
                    // zoom curve as the beacons.
                    cl.setProperties(
                            PropertyFactory.circleOpacity(Expression.get("opacity")),
                            PropertyFactory.circleRadius(
                                    Expression.interpolate(
                                            Expression.exponential(1.75f),
                                            Expression.zoom(),
                                            Expression.stop(12, 2.0f),
                                            Expression.stop(22, 40.0f)
                                    )
                            ),
                            PropertyFactory.circleColor(
                                    Expression.rgb(44, 71, 112)
                            )
                    );
                    style.addLayer(cl);
                }

                predictedLocationSource = (GeoJsonSource) style.getSourceAs(PREDICTED_LOCATION_SOURCE);
                if (predictedLocationSource == null) {
                    predictedLocationSource = new GeoJsonSource(PREDICTED_LOCATION_SOURCE);
                    style.addSource(predictedLocationSource);
                }
                cl = (CircleLayer) style.getLayerAs(PREDICTED_LOCATION_LAYER);
                if (cl == null) {
                    cl = new CircleLayer(PREDICTED_LOCATION_LAYER, PREDICTED_LOCATION_SOURCE);
                    // Added last, so the predicted point is drawn above the beacons and the
                    // location history.
                    cl.setProperties(
                            PropertyFactory.circleRadius(
                                    Expression.interpolate(
                                            Expression.exponential(1.75f),
                                            Expression.zoom(),
                                            Expression.stop(12, 2.0f),
                                            Expression.stop(22, 40.0f)
                                    )
                            ),
                            PropertyFactory.circleColor(
                                    Expression.rgb(43, 128, 62)
                            )
                    );
                    style.addLayer(cl);
                }

                // Draws the beacons right away instead of waiting for the next scheduled refresh,
                // since earlier runs returned early while beaconSource was null.
                refreshMap();
            }
        });
    }

    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        // Returning false lets the map handle the click as usual.
        if (map == null) {
            return false;
        }
        // Rendered features are queried in screen pixels, so the geographic click point is
        // projected first.
        PointF clickLocation = map.getProjection().toScreenLocation(point);

        List<Feature> beaconLayers = map.queryRenderedFeatures(clickLocation, BEACON_LAYER);
        // When circles overlap, only the first feature hit is used.
        Feature clickedBeaconFeature = beaconLayers.size() > 0 ? beaconLayers.get(0) : null;
        if (clickedBeaconFeature != null) {
            // The beacon property holds the MAC address set in refreshMap, which is the key of
            // checkedBeacons.
            String mac = clickedBeaconFeature.getStringProperty("beacon");
            CheckedBeacon clickedBeacon = checkedBeacons.get(mac);
            if (clickedBeacon != null) {
                Toast.makeText(getContext(), clickedBeacon.toString(), Toast.LENGTH_SHORT).show();
            }
            // The click is consumed whenever a beacon circle was hit, even if that beacon has no
            // entry in checkedBeacons.
            return true;
        }
        return false;
    }

    /**
     * Zero or negative zoom values leave the current preference unchanged. LatLngBounds.from takes
     * north, east, south and west, so center supplies the north-east corner and range the
     * south-west. Bounds the library rejects are ignored and the earlier bounds stay in place.
     */
    private void setMapLimits(int min, int max, Location center, Location range) {
        if (min > 0) {
            map.setMinZoomPreference(min);
        }
        if (max > 0) {
            map.setMaxZoomPreference(max);
        }
        if (center != null && range != null) {
            try {
                LatLngBounds latLngBounds = LatLngBounds.from(center.getLatitude(), center.getLongitude(), range.getLatitude(), range.getLongitude());
                map.setLatLngBoundsForCameraTarget(latLngBounds);
            } catch (Throwable t) {
                // Do nothing
            }
        }
    }

    /**
     * Orders the track's maps by their stacking position before loading, so layers are added
     * bottom first: positions 2, 0, 1 load in the order 0, 1, 2. Map ids missing from the
     * experience are skipped, and a null position counts as 0.
     */
    private void loadMaps(Style style, HashMap<String, Integer> trackMaps) {
        if (style == null || trackMaps == null || trackMaps.size() == 0) {
            return;
        }
        ArrayList<Pair<net.melvirix.android.jade.models.Map, Integer>> mapsList = new ArrayList<>();
        for (String mapId : trackMaps.keySet()) {
            net.melvirix.android.jade.models.Map trackMap = currentExperience.maps.get(mapId);
            if (trackMap == null) {
                continue;
            }
            Integer position = trackMaps.get(mapId);
            if (position == null) {
                position = 0;
            }
            mapsList.add(new Pair<>(trackMap, position));
        }
        Collections.sort(mapsList, new Comparator<Pair<net.melvirix.android.jade.models.Map, Integer>>() {
            @Override
            public int compare(Pair<net.melvirix.android.jade.models.Map, Integer> mapIntegerPair, Pair<net.melvirix.android.jade.models.Map, Integer> t1) {
                // Ascending by position.
                return mapIntegerPair.second - t1.second;
            }
        });
        // Inside this loop the variable map hides the field of the same name.
        for (Pair<net.melvirix.android.jade.models.Map, Integer> map : mapsList) {
            loadTrackMap(style, map.first);
        }
    }

    /**
     * Reserves this map's place in the layer stack with an invisible background layer named after
     * the map id while its image or tiles load asynchronously. Whichever load finishes first, the
     * real layer later takes exactly this slot.
     */
    private void addPlaceHolderLayer(Style style, String mapId) {
        if (map == null || style == null) {
            return;
        }
        BackgroundLayer placeholderLayer = new BackgroundLayer(mapId + "_placeholder");
        placeholderLayer.setProperties(PropertyFactory.visibility("none"));
        try {
            style.addLayer(placeholderLayer);
        } catch (Throwable throwable) {
            Log.e(TAG, "Error adding placeholder layer", throwable);
        }
    }

    /**
     * Inserts the layer directly below its placeholder and then removes the placeholder, so the
     * layer lands where the placeholder was added. This relies on the layer id equalling the map
     * id given to addPlaceHolderLayer, which both loaders keep. Errors such as a missing
     * placeholder are only logged.
     */
    private void replacePlaceHolderLayer(Style style, Layer layer) {
        if (map == null || style == null || layer == null) {
            return;
        }
        String placeholderLayerId = layer.getId() + "_placeholder";
        try {
            style.addLayerBelow(layer, placeholderLayerId);
            style.removeLayer(placeholderLayerId);
        } catch (Throwable throwable) {
            Log.e(TAG, "Error replacing placeholder layer", throwable);
        }
    }

    /**
     * Chooses how to draw one track map from its type. A ground map is a single image pinned to
     * its bounds, a tiles map is a downloaded zip of local tiles, and the normal, hybrid,
     * satellite and terrain types use online tile URLs from Config. Ground and tiles load
     * asynchronously behind a placeholder, while the online types add their layer immediately on
     * top of the stack; an unknown type adds nothing.
     */
    private void loadTrackMap(Style style, net.melvirix.android.jade.models.Map trackMap) {
        if (style == null) {
            return;
        }
        if (trackMap == null) {
            return;
        }
        if ("ground".equals(trackMap.type) && !Strings.isNullOrEmpty(trackMap.resource)) {
            addPlaceHolderLayer(style, trackMap._id);
            // Load map resource
            String resId = ResourceLoader.getBestAvailableResource(getContext(), DataProvider.getResource(trackMap.resource));
            if (resId != null) {
                ResourceLoader.loadBitmap(getContext(), resId).setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        // A load failure is logged, recorded in Crashlytics and reported to the
                        // session, and the placeholder stays in place.
                        if (e != null) {
                            Log.e(TAG, "Error loading ground layer", e);
                            Throwable t = new Throwable("Ground layer not loaded: " + e.getMessage()).fillInStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(t);
                            SessionProvider.reportExceptionEvent("Ground layer not loaded", e, false);
                            return;
                        }
                        if (result != null) {
                            try {
                                Bitmap bitmap = result;
                                // LatLngQuad corners run top-left, top-right, bottom-right,
                                // bottom-left, built from the north-east and south-west bounds, so
                                // the image is stretched over that box.
                                LatLngQuad latLngQuad = new LatLngQuad(
                                        new LatLng(trackMap.northEastBound.getLatitude(), trackMap.southWestBound.getLongitude()),
                                        new LatLng(trackMap.northEastBound.getLatitude(), trackMap.northEastBound.getLongitude()),
                                        new LatLng(trackMap.southWestBound.getLatitude(), trackMap.northEastBound.getLongitude()),
                                        new LatLng(trackMap.southWestBound.getLatitude(), trackMap.southWestBound.getLongitude())
                                );
                                // The source and the layer both take the map id, which
                                // replacePlaceHolderLayer uses to find the placeholder.
                                ImageSource source = new ImageSource(trackMap._id, latLngQuad, bitmap);
                                style.addSource(source);
                                RasterLayer layer = new RasterLayer(trackMap._id, trackMap._id);
                                replacePlaceHolderLayer(style, layer);
                            } catch (Exception ex) {
                                Log.e(TAG, "Error loading ground layer", ex);
                                Throwable t = new Throwable("Ground layer not loaded: " + ex.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(t);
                                SessionProvider.reportExceptionEvent("Ground layer not loaded", ex, false);
                            }
                        }
                    }
                });
            }
        }
        // This check is separate from the ground branch above; a ground map matches none of the
        // types that follow.
        if ("tiles".equals(trackMap.type)) {
            if (!Strings.isNullOrEmpty(trackMap.resource)) {
                addPlaceHolderLayer(style, trackMap._id);
                String resourceId = ResourceLoader.getBestAvailableResource(getContext(), DataProvider.getResource(trackMap.resource));
                ResourceLoader.downloadFile(getContext(), resourceId).setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        if (e != null) {
                            Log.e(TAG, "Error loading tile layer", e);
                            Throwable t = new Throwable("Tile layer not loaded: " + e.getMessage()).fillInStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(t);
                            SessionProvider.reportExceptionEvent("Tile layer not loaded", e, false);
                            return;
                        }
                        if (file != null) {
                            try {
                                String fileName = file.getName();
                                // Strips the extension to name the extraction folder: a file
                                // tiles.zip extracts to a folder called tiles. A name without a
                                // dot makes substring throw, which the catch below reports.
                                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                                File extractedResourceFolder = new File(ResourceLoader.getResourceFolder(getContext()), fileName);
                                // An existing folder is reused without unzipping again. Unzipping
                                // into a .tmp folder and renaming it afterwards means a folder
                                // with the final name only appears after a full extraction.
                                if (!extractedResourceFolder.exists()) {
                                    File tmpFolder = new File(ResourceLoader.getResourceFolder(getContext()), fileName + ".tmp");
                                    ZipUtils.unzip(file, tmpFolder);
                                    tmpFolder.renameTo(extractedResourceFolder);
                                }
                                // Local tile path template that the library fills with zoom,
                                // column and row, read as 256-pixel tiles laid out as z/x/y.png
                                // inside the extracted folder.
                                Uri uri = Uri.withAppendedPath(Uri.fromFile(extractedResourceFolder), "{z}/{x}/{y}.png");
                                if (uri != null) {
                                    RasterSource tilesSource = new RasterSource(trackMap._id, new TileSet("tileset", uri.toString()), 256);
                                    style.addSource(tilesSource);
                                    RasterLayer layer = new RasterLayer(trackMap._id, trackMap._id);
                                    replacePlaceHolderLayer(style, layer);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error loading tile layer", ex);
                                Throwable t = new Throwable("Tile layer not loaded: " + ex.getMessage()).fillInStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(t);
                                SessionProvider.reportExceptionEvent("Tile layer not loaded", ex, false);
                            }
                        }
                    }
                });
            }
        } else if ("normal".equals(trackMap.type)) {
            // Online tile templates from Config use 512-pixel tiles, and these layers are added at
            // once, above any layers already present.
            RasterSource tilesSource = new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapNormalURL()), 512);
            style.addSource(tilesSource);
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        } else if ("hybrid".equals(trackMap.type)) {
            RasterSource tilesSource = new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapHybridURL()), 512);
            style.addSource(tilesSource);
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        } else if ("satellite".equals(trackMap.type)) {
            RasterSource tilesSource = new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapSatelliteURL()), 512);
            style.addSource(tilesSource);
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        } else if ("terrain".equals(trackMap.type)) {
            RasterSource tilesSource = new RasterSource(trackMap._id, new TileSet("tileset", Config.getInstance().getMapTerrainURL()), 512);
            style.addSource(tilesSource);
            style.addLayer(new RasterLayer(trackMap._id, trackMap._id));
        }
    }

    @Override
    protected LocationListener createDeviceLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Keeps a sliding window: appending and then removing index 0 holds the list at
                // MAX_LOCATIONS, with the newest location last.
                locations.add(location);
                if (locations.size() > MAX_LOCATIONS) {
                    locations.remove(0);
                }
                // All three updates run on every location update; each returns early until the map
                // and its sources exist.
                updateLocationHistory();
                updatePredictedLocation();
                centerOnLocation(location);
            }

            // The remaining callbacks have no effect here.
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
    }

    @Override
    protected BeaconUpdateListener createBeaconUpdateListener() {
        // Scan updates are ignored here; refreshMap reads getBeacons every 5 seconds instead.
        return new BeaconUpdateListener() {
            @Override
            public void onBeaconUpdated(net.melvirix.android.location.bluetooth.ble.beacon.Beacon beacon) {

            }
        };
    }

    /*
    * Update the map with the beacons information
    *
    * */
    private void refreshMap() {
        // Returns until the style loaded in onMapReady has created the beacon source.
        if (beaconSource == null) {
            return;
        }
        List<net.melvirix.android.location.bluetooth.ble.beacon.Beacon> beacons = getBeacons();
        // Indexes the scanned beacons by MAC; a later entry with the same MAC replaces an earlier
        // one.
        Map<String, net.melvirix.android.location.bluetooth.ble.beacon.Beacon> unknownBeaconMap = new HashMap<>();
        for (net.melvirix.android.location.bluetooth.ble.beacon.Beacon beacon : beacons) {
            unknownBeaconMap.put(beacon.getMacAddress(), beacon);
        }

        // Compute beacons states
        checkedBeacons = new HashMap<>();
        for (Beacon experienceBeacon : experienceBeacons.values()) {
            // Beacons without a location cannot be placed, so they are left off the map and out of
            // checkedBeacons, and a click cannot reach them.
            if (experienceBeacon.location == null) {
                continue;
            }
            CheckedBeacon checkedBeacon = new CheckedBeacon();
            checkedBeacon.macAddress = experienceBeacon.macAddress;
            checkedBeacon.uuid = experienceBeacon.uuid;
            checkedBeacon.name = experienceBeacon.name;
            checkedBeacon.location = experienceBeacon.location;
            checkedBeacon.elevation = experienceBeacon.elevation;
            // The lowercased UUID is read only by toString.
            if (checkedBeacon.uuid != null)
                checkedBeacon.uuid = checkedBeacon.uuid.toLowerCase();
            net.melvirix.android.location.bluetooth.ble.beacon.Beacon unknownBeacon = unknownBeaconMap.get(experienceBeacon.macAddress);
            // A matched scan gives the time of its latest advertising packet and its distance;
            // unmatched experience beacons keep lastSeen 0 and distance Float.MAX_VALUE. Removing
            // each match leaves only scanned beacons absent from the experience in this map, and
            // they are not drawn.
            if (unknownBeacon != null) {
                unknownBeaconMap.remove(experienceBeacon.macAddress);
                AdvertisingPacket lastAdvertisingPacket = unknownBeacon.getLatestAdvertisingPacket();
                checkedBeacon.lastSeen = lastAdvertisingPacket != null ? lastAdvertisingPacket.getTimestamp() : 0;
                checkedBeacon.distance = unknownBeacon.getDistance();
            }
            checkedBeacons.put(checkedBeacon.macAddress, checkedBeacon);
        }
        long now = System.currentTimeMillis();
        Feature feature = null;
        ArrayList<Feature> beaconFeatures = new ArrayList<>();
        for (CheckedBeacon beacon : checkedBeacons.values()) {
            feature = Feature.fromGeometry(Point.fromLngLat(beacon.location.getLongitude(), beacon.location.getLatitude()));
            feature.addStringProperty("beacon", beacon.macAddress);
            // Age drives the step colors of the beacon layer: a beacon last seen 7000 ms ago has
            // age 7000, between the 5000 and 10000 stops, so it takes the second color.
            feature.addNumberProperty("age", now - beacon.lastSeen);
            beaconFeatures.add(feature);
        }
        // Replaces all beacon features at once rather than updating them one by one.
        beaconSource.setGeoJson(FeatureCollection.fromFeatures(beaconFeatures));
    }

    private void updateLocationHistory() {
        if (locationSource == null) {
            return;
        }
        ArrayList<Feature> locationsFeatures = new ArrayList<>();
        Feature feature = null;
        for (Location location : locations) {
            // Each location's opacity is its recency within a 10-second window, scaled to at most
            // 0.8. Locations older than 10 seconds get 0 and are invisible but stay in the list.
            // Opacity is computed only when a new location arrives, so fading advances only with
            // new updates.
            float opacity = getRecencyScore(location.getTime(), TimeUnit.SECONDS.toMillis(10));
            feature = Feature.fromGeometry(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            feature.addNumberProperty("opacity", opacity * 0.8);
            locationsFeatures.add(feature);
        }
        locationSource.setGeoJson(FeatureCollection.fromFeatures(locationsFeatures));
    }

    private void updatePredictedLocation() {
        if (predictedLocationSource == null) {
            return;
        }
        Location predictedLocation = BeaconLocationProvider.getLocationPredictor().getLocation();
        if (predictedLocation == null) {
            // When the predictor has no location, the source is given an empty string instead of a
            // point.
            predictedLocationSource.setGeoJson("");
        } else {
            predictedLocationSource.setGeoJson(Feature.fromGeometry(Point.fromLngLat(predictedLocation.getLongitude(), predictedLocation.getLatitude())));
        }
    }

    /**
     * Maps how recent a timestamp is to a score from 0 to 1 on a logarithmic curve, where
     * timeOffset is how much of the window remains. For a 10000 ms window the score is 1 at age 0.
     * At age 5000 it is log10 5000, or 3.70, divided by ln 10000 over ln 5.5, or 5.40, giving
     * about 0.68; at 10000 or more it is 0. A timestamp in the future leaves more than the whole
     * window and scores above 1.
     */
    private float getRecencyScore(long timeMillis, long offsetMillis) {
        long timeOffset = Math.max(0, offsetMillis - (System.currentTimeMillis() - timeMillis));
        // Zero remaining time or a zero window return 0 early, which keeps the logarithms away
        // from log(0).
        if (timeOffset == 0 || offsetMillis == 0) {
            return 0;
        }
        return (float) (Math.log(timeOffset) / Math.log(10) / (Math.log(offsetMillis) / Math.log((timeOffset / (float) offsetMillis) * 9f + 1f)));
    }

    private void centerOnLocation(Location location) {
        if (map == null) {
            return;
        }
        // Changes only the target and carries over the current zoom, bearing and tilt, then caps
        // the zoom: at zoom 18 the camera zooms out to 16, while at 14 it stays at 14, so
        // following a location never zooms in.
        CameraPosition newCameraPosition = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())).getCameraPosition(map);
        if (newCameraPosition.zoom > MAP_FOCUS_ZOOM) {
            newCameraPosition = new CameraPosition.Builder(newCameraPosition).zoom(MAP_FOCUS_ZOOM).build();
        }
        map.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition), MAP_ANIMATION_DURATION);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_beacon_real_map;
    }

    /**
     * Runs on the handler's thread and reposts itself every 5000 ms; only
     * handler.removeCallbacksAndMessages in onPause, onDetach or onDestroyView ends the loop.
     */
    private Runnable refreshMapRunnable = new Runnable() {
        @Override
        public void run() {
            refreshMap();
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Snapshot of one experience beacon merged with its latest scan, rebuilt in each refreshMap
     * and shown as text by onMapClick.
     */
    private static class CheckedBeacon {
        public String macAddress;
        public String uuid;
        public String name;
        public Location location;
        /**
         * MAX_VALUE marks a beacon with no matched scan, and toString prints "-" for it; lastSeen
         * 0 plays the same role for time.
         */
        public float distance = Float.MAX_VALUE;
        public double elevation;
        public long lastSeen;

        /**
         * Splits milliseconds into days, hours, minutes and seconds and drops leading units that
         * are zero. For example, 3725000 ms is 3725 s, or 62 minutes, which becomes 1 hour 2
         * minutes and prints as 01:02:05, while 45000 ms prints as 45.
         */
        private String formatTime(long timeDeltaMillis) {
            long timeDelta = timeDeltaMillis / 1000;
            long deltaMin = timeDelta / 60;
            long deltaHours = deltaMin / 60;
            deltaMin %= 60;
            long deltaDays = deltaHours / 24;
            deltaHours %= 24;
            timeDelta %= 60;
            if (deltaDays == 0) {
                if (deltaHours == 0) {
                    if (deltaMin == 0) {
                        return String.format("%02d", timeDelta);
                    } else {
                        return String.format("%02d:%02d", deltaMin, timeDelta);
                    }
                } else {
                    return String.format("%02d:%02d:%02d", deltaHours, deltaMin, timeDelta);
                }
            }
            return String.format("%02d:%02d:%02d:%02d", deltaDays, deltaHours, deltaMin, timeDelta);
        }

        @Override
        public String toString() {
            // The lastSeen part shows how long ago the beacon was seen, and the int cast drops the
            // fraction of the distance.
            return new StringBuilder("Beacon(")
                    .append("mac: ").append(macAddress).append(" ")
                    .append("name: ").append(name).append(" ")
                    .append("uuid: ").append(uuid).append(" ")
                    .append("elevation: ").append(elevation).append(" ")
                    .append("lastSeen: ").append(lastSeen > 0 ? formatTime(System.currentTimeMillis() - lastSeen) : "-")
                    .append("distance: ").append(distance != Float.MAX_VALUE ? (int) distance : "-")
                    .toString();
        }
    }
}
