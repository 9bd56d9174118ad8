/* Stand-in for the Mapbox Maps SDK's RasterLayer: see Layer. */
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
