/* Stand-in for the Mapbox Maps SDK's BackgroundLayer: a layer with no source, see Layer. */
package com.mapbox.mapboxsdk.style.layers;

public class BackgroundLayer extends Layer {

    public BackgroundLayer(String layerId) {
        super(layerId, null);
    }
}
