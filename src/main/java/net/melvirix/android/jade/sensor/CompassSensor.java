/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees. The owner calls
 * onResume to register for both sensors and onPause to unregister, and nothing is registered when
 * either sensor is absent. Each event refreshes the stored gravity or geomagnetic vector,
 * optionally smoothed, then both vectors go through getRotationMatrix and getOrientation to
 * recompute the heading. A listener, when set, hears about every event with the current heading
 * and that event's accuracy.
 */
package net.melvirix.android.jade.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * This class will use the built in sensors from the Android API to generate a compass heading value for the device on which it is run.
 */
public class CompassSensor implements SensorEventListener {

    private static final String TAG = "CompassSensor";

    /**
     * If a {@link HeadingListener} is set, it will be notified when the heading value changes.
     */
    private HeadingListener mListener;

    /**
     * Smoothing factor of the low-pass filter (weight of each new measure in the exponential moving average)
     */
    private static final float ALPHA = 0.25f;
    /**
     * Keeps onResume and onPause from registering twice or unregistering when nothing is
     * registered.
     */
    private boolean mRegistered = false;
    private boolean mUseLowPassFilter = true;
    /**
     * Events below this accuracy leave both vectors unchanged but still trigger a heading
     * recompute and a listener call.
     */
    private int mMinAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_LOW;

    //current rotation matrix
    private float[] mRotation = new float[16];
    private float[] mInclination = new float[16];
    /**
     * getOrientation writes azimuth, pitch and roll into the leading entries; only index 0, the
     * azimuth in radians, is read.
     */
    private float[] mOrientation = new float[16];
    /**
     * Both vectors start at zero, so with the filter on a steady reading is reached gradually,
     * e.g. a constant 9.8 gives 2.45, then about 4.29.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomag = new float[3];

    //current heading (in degrees)
    private float mHeading;

    public interface HeadingListener {
        void onHeadingChanged(float newHeading, int mostCriticalCompassAccuracy);
    }

    public CompassSensor() {
        this(true);
    }

    public CompassSensor(boolean useLowPassFilter) {
        mUseLowPassFilter = useLowPassFilter;
    }

    public void onResume(Context context) {
        registerSensor(context);
    }

    public void onPause(Context context) {
        unregisterSensor(context);
    }

    public boolean useLowPassFilter() {
        return mUseLowPassFilter;
    }

    public void setUseLowPassFilter(boolean use) {
        this.mUseLowPassFilter = use;
    }

    public float getHeading() {
        return mHeading;
    }

    public void setHeadingListener(HeadingListener l) {
        this.mListener = l;
    }

    private void registerSensor(Context context) {
        if (mRegistered) {
            return;
        }
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor geomagnet = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer == null) {
            Log.e(TAG, "TYPE_ACCELEROMETER sensor not supported!");
            return;
        }
        if (geomagnet == null) {
            Log.e(TAG, "TYPE_MAGNETIC_FIELD sensor not supported!");
            return;
        }
        sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sm.registerListener(this, geomagnet, SensorManager.SENSOR_DELAY_GAME);
        mRegistered = true;
    }

    private void unregisterSensor(Context context) {
        if (!mRegistered) {
            return;
        }
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
        mRegistered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // we only care about sensors with decently accurate values
        if (sensorEvent.accuracy >= mMinAccuracy) {
            switch (sensorEvent.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Cloning stores a private copy, so the filter's in-place writes never touch
                    // the event's own array.
                    mGravity = mUseLowPassFilter ? applyLowPassFilter(sensorEvent.values.clone(), mGravity) : sensorEvent.values.clone();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mGeomag = mUseLowPassFilter ? applyLowPassFilter(sensorEvent.values.clone(), mGeomag) : sensorEvent.values.clone();
                    break;
                default:
                    break;
            }
        }

        // if one of the sensors has not returned 3 axis values yet there's nothing we can do
        if (mGravity == null || mGeomag == null) {
            if (mListener != null) {
                mListener.onHeadingChanged(mHeading, sensorEvent.accuracy);
            }
            return;
        }

        // getRotationMatrix fails when the gravity vector is too weak, as in free fall; the
        // listener then gets the previous heading with accuracy 0.
        if (!SensorManager.getRotationMatrix(mRotation, mInclination, mGravity, mGeomag)) {
            sensorEvent.accuracy = 0;
            if (mListener != null) {
                mListener.onHeadingChanged(mHeading, sensorEvent.accuracy);
            }
            return;
        }
        SensorManager.getOrientation(mRotation, mOrientation);
        // The azimuth lies in -π..π, so the heading runs from -180 to 180, e.g. -π/2 gives -90.
        mHeading = (float) Math.toDegrees(mOrientation[0]);
        if (mListener != null) {
            mListener.onHeadingChanged(mHeading, sensorEvent.accuracy);
        }
    }

    /**
     * Moves output a quarter of the way toward input in place, treating components like angles: a
     * gap of 180 or more is shifted by 360, e.g. output 350 and input 10 give diff 20 and 355.
     * output needs at least input.length entries.
     */
    private float[] applyLowPassFilter(float[] input, float[] output) {
        if (output == null)
            return input;

        for (int i = 0; i < input.length; i++) {
            float diff;
            if (Math.abs(input[i] - output[i]) < 180) {
                diff = input[i] - output[i];
            } else {
                diff = input[i] <= output[i] ? input[i] - output[i] + 360 : input[i] - output[i] - 360;
            }

            diff = diff % 360;
            output[i] = output[i] + ALPHA * diff;
        }

        return output;
    }

    /**
     * The accuracy is read from each event in onSensorChanged instead.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        //nothing to do
    }
}
