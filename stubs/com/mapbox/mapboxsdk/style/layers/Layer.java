/*
 * Stand-in for the Mapbox Maps SDK's Layer: an id, the source it draws, its properties by name, its filter and
 * its minimum zoom. Nothing is drawn; MapboxMap.queryRenderedFeatures reads the visibility and the minimum zoom.
 */
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private Expression filter;
    private float minZoom;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(@NonNull PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public PropertyValue<String> getVisibility() {
        PropertyValue<?> visibility = properties.get("visibility");
        return visibility != null ? (PropertyValue<String>) visibility : new PropertyValue<>("visibility", Property.VISIBLE);
    }

    public void setFilter(@NonNull Expression filter) {
        this.filter = filter;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }
}
