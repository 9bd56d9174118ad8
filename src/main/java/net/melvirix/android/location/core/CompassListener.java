package net.melvirix.android.location.core;

/**
 * Receives the compass heading, in degrees clockwise from north, and the accuracy of the sensors
 * (SensorManager.SENSOR_STATUS_*).
 */
public interface CompassListener {

    /**
     * Called for each new heading; accuracy changes arrive separately.
     */
    void onCompassChanged(float userHeading);

    void onCompassAccuracyChange(int compassStatus);
}
