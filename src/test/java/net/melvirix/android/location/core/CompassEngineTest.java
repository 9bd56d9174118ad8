/*
 * Robolectric tests that feed synthetic sensor events through the shadow SensorManager into a
 * GameComponentCompassEngine and record each heading its listener receives. Each test adds its
 * sensors to the shadow manager before startEngine builds the engine. The first test covers the
 * accelerometer and magnetometer pair and the second the rotation vector.
 */
package net.melvirix.android.location.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassEngineTest {

    /**
     * JUnit makes a new instance for each test, so these fields, and the headings list above all,
     * start fresh every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final List<Float> headings = new ArrayList<>();
    /**
     * Records headings only; accuracy changes are ignored.
     */
    private final CompassListener listener = new CompassListener() {
        @Override
        public void onCompassChanged(float userHeading) {
            headings.add(userHeading);
        }

        @Override
        public void onCompassAccuracyChange(int compassStatus) {
        }
    };

    /**
     * Adding the listener is what the tests rely on for the engine to listen; removing it is
     * checked to unregister the engine from the SensorManager.
     */
    private CompassEngine startEngine() {
        CompassEngine engine = new GameComponentCompassEngine((WindowManager) context.getSystemService(Context.WINDOW_SERVICE), sensorManager);
        engine.addCompassListener(listener);
        return engine;
    }

    @Test
    public void headingFromAccelerometerAndMagnetometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetometer);
        CompassEngine engine = startEngine();

        // Lying flat, the top of the device towards the east: the field's north lies to the left (-x) and down
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{-20, 0, -40}).build());
        assertEquals(1, headings.size());
        assertEquals(90, headings.get(0), 0.5);

        // The engine itself is the registered sensor listener, hence the cast in the check that
        // follows.
        engine.removeCompassListener(listener);
        assertEquals(false, shadowOf(sensorManager).hasListener((GameComponentCompassEngine) engine));
    }

    @Test
    public void headingFromRotationVector() {
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotationVector);
        startEngine();

        // Turned 120 degrees clockwise from north about the vertical: a rotation of -120 degrees about z
        double half = Math.toRadians(-120) / 2;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotationVector).setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
        assertEquals(120, headings.get(0), 0.5);
    }
}
