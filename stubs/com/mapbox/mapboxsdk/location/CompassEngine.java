/* Stand-in for the Mapbox Maps SDK's CompassEngine: the heading source of the LocationComponent. */
package com.mapbox.mapboxsdk.location;

import androidx.annotation.NonNull;

public interface CompassEngine {

    void addCompassListener(@NonNull CompassListener compassListener);

    void removeCompassListener(@NonNull CompassListener compassListener);
}
