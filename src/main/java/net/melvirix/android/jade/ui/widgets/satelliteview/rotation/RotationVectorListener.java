/*
 * Turns each rotation vector event into a 4x4 row-major matrix and hands it to the delegate. The
 * same array is overwritten on every event, so the delegate must copy it to keep it.
 */
package net.melvirix.android.jade.ui.widgets.satelliteview.rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the rotation of the rotation vector sensor to its delegate.
 */
public class RotationVectorListener implements SensorEventListener {

    private final RotationUpdateDelegate mDelegate;
    private final float[] mRotation = new float[16];

    public RotationVectorListener(RotationUpdateDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A 16-element array makes SensorManager write the 4x4 form that Matrix4 expects.
        SensorManager.getRotationMatrixFromVector(mRotation, event.values);
        mDelegate.onRotationUpdate(mRotation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
