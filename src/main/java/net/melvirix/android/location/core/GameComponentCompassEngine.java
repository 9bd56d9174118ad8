/*
 * Turns sensor readings into a compass heading in degrees for the registered CompassListeners. The
 * sensors are registered when the first listener is added and unregistered when the last is
 * removed. Each event yields a rotation matrix, from the rotation vector or from smoothed
 * accelerometer and magnetometer readings, which is remapped to the display rotation before the
 * azimuth is taken; accuracy is forwarded only when it changes.
 */
package net.melvirix.android.location.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Compass heading of the device from the rotation vector sensor, or from the accelerometer and the magnetometer
 * where there is none, seen from the display as it is rotated. The sensors are listened to while there are
 * listeners.
 */
public class GameComponentCompassEngine implements CompassEngine, SensorEventListener {

    /** Weight of a new accelerometer or magnetometer reading in the smoothed one. */
    private static final float ALPHA = 0.45f;

    private final WindowManager windowManager;
    private final SensorManager sensorManager;
    private final List<CompassListener> compassListeners = new ArrayList<>();
    private final Sensor rotationVectorSensor;
    private final Sensor gravitySensor;
    private final Sensor magneticFieldSensor;
    private final float[] rotationMatrix = new float[9];
    private final float[] displayRotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Smoothed readings; each stays null until its sensor's first event, and no heading is
     * computed until both are set.
     */
    private float[] gravityValues;
    private float[] magneticValues;
    private int lastAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public GameComponentCompassEngine(@NonNull WindowManager windowManager, @NonNull SensorManager sensorManager) {
        this.windowManager = windowManager;
        this.sensorManager = sensorManager;
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    public void addCompassListener(@NonNull CompassListener compassListener) {
        // Sensors are registered only on the first listener; the list has no duplicate check, so a
        // listener added twice gets each heading twice and must be removed twice before the
        // sensors stop.
        if (compassListeners.isEmpty()) {
            if (rotationVectorSensor != null) {
                sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, magneticFieldSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        compassListeners.add(compassListener);
    }

    @Override
    public void removeCompassListener(@NonNull CompassListener compassListener) {
        compassListeners.remove(compassListener);
        if (compassListeners.isEmpty()) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravityValues = lowPass(event.values, gravityValues);
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = lowPass(event.values, magneticValues);
            }
            // getRotationMatrix returns false when the readings give no usable rotation, for
            // example in free fall, and that event is dropped.
            if (gravityValues == null || magneticValues == null
                    || !SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues)) {
                return;
            }
        }
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        // The axes are remapped so the azimuth is measured from the top edge of the display as the
        // user sees it; with the display turned 90 degrees the device's Y axis serves as X and its
        // negative X as Y.
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Y;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Y;
                axisY = SensorManager.AXIS_X;
                break;
            default:
                break;
        }
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, displayRotationMatrix);
        SensorManager.getOrientation(displayRotationMatrix, orientation);
        // The azimuth comes in radians from -π to π; adding 360 and taking the remainder maps it
        // to 0 up to 360, e.g. -90 becomes 270 and 90 stays 90.
        float heading = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
        // A copy is iterated so a listener can add or remove listeners during the callback.
        for (CompassListener listener : new ArrayList<>(compassListeners)) {
            listener.onCompassChanged(heading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // lastAccuracy starts as unreliable, so a first report of unreliable is not forwarded.
        if (accuracy != lastAccuracy) {
            lastAccuracy = accuracy;
            for (CompassListener listener : new ArrayList<>(compassListeners)) {
                listener.onCompassAccuracyChange(accuracy);
            }
        }
    }

    private static float[] lowPass(float[] input, float[] output) {
        if (output == null) {
            // The first reading is copied rather than kept, because later ones are blended into
            // this array in place.
            return input.clone();
        }
        for (int i = 0; i < input.length; i++) {
            // Each component moves 45% of the way to the new reading, e.g. old 10 and new 20 give
            // 14.5.
            output[i] += ALPHA * (input[i] - output[i]);
        }
        return output;
    }
}
