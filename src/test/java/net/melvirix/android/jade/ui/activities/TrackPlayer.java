package net.melvirix.android.jade.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.LinkedHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

/**
 * The player of the track and check tests: starts an experience of the sample data as ExperienceDetailsActivity
 * does, on the track that its loadTrack opens, and moves and turns the device.
 */
final class TrackPlayer {

    private static Sensor rotationVector;

    private TrackPlayer() {
    }

    /** A new session of the experience stored as ExperienceDetailsActivity stores it, the track its current one */
    static Experience start(String experienceId, String trackId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Experience experience = ExperienceGsonTest.readExperience(experienceId);
        SessionProvider.resetSession();
        DataProvider.resetProgression();
        SessionProvider.initSession(app, experience, null);
        DataProvider.setCurrentExperience(experience);
        DataProvider.loadResources(experience);
        DataProvider.loadScenarios();
        LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
        for (Track track : experience.tracks) {
            tracks.put(track._id, track);
        }
        DataProvider.setTracks(tracks);
        DataProvider.setCurrentTrack(trackId);
        return experience;
    }

    /** The device's satellites place it here; the main looper runs a second */
    static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(1);
    }

    /** The device gets a rotation vector sensor: call before the screen starts */
    static void installCompass() {
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors()).addSensor(rotationVector);
    }

    /** The device, held flat and accurate, faces the heading (degrees clockwise from north) */
    static void face(double heading) {
        for (SensorEventListener listener : shadowOf(sensors()).getListeners()) {
            listener.onAccuracyChanged(rotationVector, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        double half = Math.toRadians(-heading) / 2;
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The main looper runs for the seconds of the device's clock */
    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The next screen of the app that the activity started (system screens skipped), or null */
    static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }
}
