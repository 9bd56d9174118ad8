package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The compass module of the sample park's orientation scenario */
@RunWith(RobolectricTestRunner.class)
public class OrientationModulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private ModuleHostActivity host;

    @Before
    public void setUp() {
        DataProvider.setScenarios(ExperienceGsonTest.readExperience("exp-park").scenarios);
        shadowOf(sensorManager).addSensor(rotationVector);
        host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    /** The rotation vector sensor's reading for the device turned by the angle about the axis */
    private void rotate(double degrees, float x, float y, float z) {
        float sin = (float) Math.sin(Math.toRadians(degrees) / 2);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                .setValues(new float[]{x * sin, y * sin, z * sin, (float) Math.cos(Math.toRadians(degrees) / 2)}).build());
    }

    @Test
    public void compassNeedleKeepsNorthAndCalibrationCardShowsWhileInaccurate() throws InterruptedException {
        host.show(CompassModuleFragment.newInstance("sc-orientation", "m-compass"));
        View card = host.findViewById(R.id.container);
        TextView accuracy = host.findViewById(R.id.accuracy_value);

        // turned 120 degrees clockwise from north: the needle turns back by as much; the accuracy is not known yet
        rotate(-120, 0, 0, 1);
        assertEquals(240, host.findViewById(R.id.needle).getRotation(), 0.5);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Compass accuracy: low", accuracy.getText().toString());

        // the sensors tell they are accurate, as Android does with their first reading: the card goes a second on
        for (SensorEventListener listener : shadowOf(sensorManager).getListeners()) {
            listener.onAccuracyChanged(rotationVector, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        rotate(-90, 0, 0, 1);
        assertEquals(View.VISIBLE, card.getVisibility());
        Thread.sleep(1000); // the module reads the wall clock
        rotate(-90, 0, 0, 1);
        assertEquals(270, host.findViewById(R.id.needle).getRotation(), 0.5);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("Compass accuracy: high", accuracy.getText().toString());
    }
}
