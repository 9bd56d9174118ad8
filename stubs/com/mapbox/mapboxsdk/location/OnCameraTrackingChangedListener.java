/* Stand-in for the Mapbox Maps SDK's OnCameraTrackingChangedListener: changes of the LocationComponent's camera mode. */
package com.mapbox.mapboxsdk.location;

public interface OnCameraTrackingChangedListener {

    void onCameraTrackingDismissed();

    void onCameraTrackingChanged(int currentMode);
}
