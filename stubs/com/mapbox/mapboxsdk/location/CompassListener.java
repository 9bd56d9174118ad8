/* Stand-in for the Mapbox Maps SDK's CompassListener: headings from a CompassEngine. */
package com.mapbox.mapboxsdk.location;

public interface CompassListener {

    void onCompassChanged(float userHeading);

    void onCompassAccuracyChange(int compassStatus);
}
