/*
 * Drives the compass and satellites module fragments of the orientation scenario through
 * Robolectric's sensor and location manager shadows. setUp loads the scenarios, registers a
 * rotation vector sensor, grants fine location and builds the host. rotate() then sends that
 * sensor readings for a turn about an axis. The tests read back the needle's rotation, the
 * calibration card and the accuracy text, or what the satellite overlay draws on a recording
 * Canvas.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The compass and satellites modules of the sample park's orientation scenario */
@RunWith(RobolectricTestRunner.class)
public class OrientationModulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Made through the shadow and added to the sensor manager in setUp before the host is built,
     * so the fragments can find a rotation vector sensor.
     */
    private final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private ModuleHostActivity host;

    @Before
    public void setUp() {
        DataProvider.setScenarios(ExperienceGsonTest.readExperience("exp-park").scenarios);
        shadowOf(sensorManager).addSensor(rotationVector);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    /** The rotation vector sensor's reading for the device turned by the angle about the axis */
    private void rotate(double degrees, float x, float y, float z) {
        // A turn by an angle about a unit axis is the quaternion axis·sin(angle/2) followed by
        // cos(angle/2), the order the rotation vector sensor reports. For example, -120 degrees
        // about z gives 0, 0, -0.866, 0.5. The axis must have length 1.
        float sin = (float) Math.sin(Math.toRadians(degrees) / 2);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                .setValues(new float[]{x * sin, y * sin, z * sin, (float) Math.cos(Math.toRadians(degrees) / 2)}).build());
    }

    @Test
    public void compassNeedleKeepsNorthAndCalibrationCardShowsWhileInaccurate() throws InterruptedException {
        ModuleFragment<?> fragment = CompassModuleFragment.newInstance("sc-orientation", "m-compass");
        host.show(fragment);
        // Looked up in the fragment's own view, since R.id.container is also the host's fragment
        // container.
        View card = fragment.requireView().findViewById(R.id.container);
        TextView accuracy = host.findViewById(R.id.accuracy_value);

        // turned 120 degrees clockwise from north: the needle turns back by as much; the accuracy is not known yet
        rotate(-120, 0, 0, 1);
        // A turn of -120 about z is 120 clockwise seen from above. The needle turns back by 120,
        // which reads as 240 within 0..360.
        assertEquals(240, host.findViewById(R.id.needle).getRotation(), 0.5);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Before any accuracy report, the text reads low and the card shows.
        assertEquals("Compass accuracy: low", accuracy.getText().toString());

        // the sensors tell they are accurate, as Android does with their first reading: the card goes a second on
        for (SensorEventListener listener : shadowOf(sensorManager).getListeners()) {
            // Every listener registered with the sensor manager is told that the accuracy is high.
            listener.onAccuracyChanged(rotationVector, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        rotate(-90, 0, 0, 1);
        // Right after the accuracy turns high the card stays, because it waits a second.
        assertEquals(View.VISIBLE, card.getVisibility());
        // Idling the looper would not move the clock the module reads, so the test really waits.
        Thread.sleep(1000); // the module reads the wall clock
        rotate(-90, 0, 0, 1);
        // -90 gives 270 by the same rule as above.
        assertEquals(270, host.findViewById(R.id.needle).getRotation(), 0.5);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("Compass accuracy: high", accuracy.getText().toString());
    }

    @Test
    public void satelliteLandsWhereThePerspectiveOfTheCameraShowsIt() {
        // The overlay's drawing is recorded to check where the one satellite in view is placed and
        // that the one behind is left out.
        host.show(SatellitesModuleFragment.newInstance("sc-orientation", "m-satellites"));

        // held upright, the camera towards the north: turned 90 degrees about the east axis
        rotate(90, 1, 0, 0);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The arguments after the constellation are svid, C/N0, elevation and azimuth in degrees,
        // then flags and carrier data: GPS 5 sits 15 up at azimuth 10.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 15, 10, true, true, true, false, 0, false, 0)
                // behind the camera
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 30, 30, 190, true, true, true, false, 0, false, 0)
                .build());
        // Runs the update that the status change posted to the main thread.
        ShadowLooper.idleMainLooper();

        List<String> labels = new ArrayList<>();
        List<float[]> dots = new ArrayList<>();
        View overlay = host.findViewById(R.id.overlay);
        // Records only circle centres and text strings; other drawing calls keep Canvas's own
        // behaviour.
        overlay.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(new float[]{cx, cy});
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // Only GPS 5 is labelled; GLONASS 7 at azimuth 190 lies behind the camera and draws
        // nothing.
        assertEquals(Arrays.asList("GPS-05"), labels);
        // 40 degrees across the longer side, 10 degrees right of and 15 above the centre
        double focal = Math.max(overlay.getWidth(), overlay.getHeight()) / 2.0 / Math.tan(Math.toRadians(20));
        // Azimuth 10 from north puts the dot focal·tan 10 right of the centre.
        assertEquals(overlay.getWidth() / 2.0 + focal * Math.tan(Math.toRadians(10)), dots.get(0)[0], 0.5);
        // The ray's forward part is cos 10 of its horizontal length, so elevation 15 lies
        // focal·tan 15 / cos 10 up, subtracted because screen y grows downward.
        assertEquals(overlay.getHeight() / 2.0 - focal * Math.tan(Math.toRadians(15)) / Math.cos(Math.toRadians(10)),
                dots.get(0)[1], 0.5);
    }
}
