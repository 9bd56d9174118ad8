package net.melvirix.android.jade.ui.widgets.satelliteview.rotation;

/**
 * Receives the device's rotation: a 4x4 row-major matrix, from device to world coordinates (SensorManager's).
 */
public interface RotationUpdateDelegate {

    void onRotationUpdate(float[] values);
}
