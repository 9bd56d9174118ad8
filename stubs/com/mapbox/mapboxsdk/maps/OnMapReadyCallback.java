/* Stand-in for the Mapbox Maps SDK's OnMapReadyCallback: called by MapView.getMapAsync. */
package com.mapbox.mapboxsdk.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {

    void onMapReady(@NonNull MapboxMap mapboxMap);
}
