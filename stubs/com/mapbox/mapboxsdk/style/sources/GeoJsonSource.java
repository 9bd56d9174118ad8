/*
 * Stand-in for the Mapbox Maps SDK's GeoJsonSource: holds its features. As with the SDK, setGeoJson takes a copy
 * (through GeoJSON text), so later changes to the caller's features show only once they are set again.
 */
package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private final GeoJsonOptions options;
    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id) {
        this(id, new GeoJsonOptions());
    }

    public GeoJsonSource(String id, GeoJsonOptions options) {
        super(id);
        this.options = options;
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        setGeoJson(featureCollection.toJson());
    }

    public void setGeoJson(Feature feature) {
        setGeoJson(FeatureCollection.fromFeature(feature));
    }

    /** GeoJSON text of a feature collection; an empty text clears the source. */
    public void setGeoJson(String json) {
        List<Feature> parsed = json.isEmpty() ? null : FeatureCollection.fromJson(json).features();
        features = parsed != null ? parsed : new ArrayList<>();
    }

    /** The source's features; filters are not evaluated here, so none may be given. */
    @NonNull
    public List<Feature> querySourceFeatures(@Nullable Expression filter) {
        if (filter != null) {
            throw new UnsupportedOperationException("Filters are not evaluated by this stand-in");
        }
        return new ArrayList<>(features);
    }
}
