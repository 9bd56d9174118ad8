/*
 * Combines the latest accelerometer and magnetometer readings into a rotation matrix. Each event
 * replaces its sensor's reading, and once both readings exist every event recomputes the matrix
 * into the same array and hands that array to the delegate, which must copy it to keep it.
 */
package net.melvirix.android.jade.ui.widgets.satelliteview.rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the rotation that the accelerometer and the magnetometer give together to its delegate,
 * for devices without a rotation vector sensor.
 */
public class MagAccelListener implements SensorEventListener {

    private final RotationUpdateDelegate mDelegate;
    private final float[] mRotation = new float[16];
    private float[] mGravity;
    private float[] mGeomagnetic;

    public MagAccelListener(RotationUpdateDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The readings are cloned because the event's values array can be reused by the
            // system.
            mGravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values.clone();
        }
        // No update is sent when getRotationMatrix reports failure, for example when the readings
        // cannot give a usable orientation.
        if (mGravity != null && mGeomagnetic != null
                && SensorManager.getRotationMatrix(mRotation, null, mGravity, mGeomagnetic)) {
            mDelegate.onRotationUpdate(mRotation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
