package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.fragments.modules.ImagePuzzleModulesTest.drop;
import static net.melvirix.android.jade.ui.fragments.modules.ImagePuzzleModulesTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vuforia.CameraDevice;

import games.explor.android.scene.services.Scene;
import games.explor.android.scene.ui.ModelSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.ShadowDeviceCamera;
import net.melvirix.android.jade.camera.TestMediaStore;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PuzzlePiece;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DifferencesPhotosphereModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.DragDropModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.Object3DModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PhotoModuleConfirmationFragment;
import net.melvirix.android.jade.ui.fragments.modules.PhotosphereModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.PictureSliderModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.SatellitesModuleFragment;
import net.melvirix.android.jade.ui.fragments.modules.ScratchModuleFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The picture, camera, orientation, 360-degree and 3D modules played in the scenario screen, each from where a point
 * of its track opens it, on a sample experience stored as the experience screen stores it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class ScenarioMediaModulesTest {

    private final SensorManager sensorManager =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private ActivityController<ScenarioActivity> controller;
    private ScenarioActivity activity;

    @Before
    public void setUp() {
        // the timers' circles draw on every frame: frames come as the clock goes, without moving it on
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Stores the experience with its first track as the current one, and opens the scenario at the module */
    private void play(String experienceId, String scenarioId, String moduleId) {
        ScenarioPlayer.store(experienceId);
        DataProvider.setPendingActions(null);
        controller = Robolectric.buildActivity(ScenarioActivity.class,
                ScenarioActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), scenarioId, moduleId)).setup();
        activity = controller.get();
        idleFor(100);
    }

    /** Ends the scenario screen, whose camera, sensors and players would outlive the test otherwise */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, while the downloads and the camera work in their threads */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the main looper for the time, frame by frame: with the frames paused, each idle runs one at most */
    private static void idleFor(long millis) {
        for (long idled = 0; idled < millis; idled += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idleFor(100);
    }

    /** The module fragment the scenario shows */
    private Class<?> shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    private Module module(String scenarioId, String moduleId) {
        return DataProvider.getModule(scenarioId, moduleId);
    }

    /** Where the picture is drawn in its view */
    private static RectF drawn(ImageView picture) {
        RectF drawn = new RectF(picture.getDrawable().getBounds());
        picture.getImageMatrix().mapRect(drawn);
        return drawn;
    }

    @Test
    public void differencesTappedOnThePictureAreScoredAndTheNextModuleComes() throws InterruptedException {
        play("exp-park", "sc-workshop", "m-differences");
        ImageView picture = activity.findViewById(R.id.picture);
        waitFor(() -> picture.getDrawable() != null);
        RectF drawn = drawn(picture);

        // a tap on the bird (0.25, 0.4), none on the hat
        View spots = activity.findViewById(R.id.differences_container);
        touch(spots, MotionEvent.ACTION_DOWN, drawn.left + drawn.width() * 0.25f, drawn.top + drawn.height() * 0.4f);
        touch(spots, MotionEvent.ACTION_UP, drawn.left + drawn.width() * 0.25f, drawn.top + drawn.height() * 0.4f);
        idleFor(500);
        click(R.id.fab_continue);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.module_confirmation).getVisibility());
        click(R.id.fab_confirm);

        waitFor(() -> "1 / 2 differences found".equals(text(R.id.message)));
        idleFor(1000);
        assertEquals("5 / 10", text(R.id.big_score));
        assertEquals(5, module("sc-workshop", "m-differences").score);
        click(R.id.fab_continue);
        assertEquals(ScratchModuleFragment.class, shown());
    }

    @Test
    public void dragsDroppedOnTheirZonesAreScoredAndTheNextModuleComes() throws InterruptedException {
        play("exp-park", "sc-workshop", "m-dragdrop");
        ViewGroup drags = activity.findViewById(R.id.drag_container);
        waitFor(() -> drags.getChildCount() > 0);

        drop(activity, false);
        drop(activity, true);
        idleFor(500);
        assertEquals("5 / 10", text(R.id.big_score));
        assertEquals(5, module("sc-workshop", "m-dragdrop").score);
        idleFor(2000);
        assertEquals(DifferencesModuleFragment.class, shown());
    }

    @Test
    public void piecesTurnedAndMovedIntoPlaceCompleteThePuzzle() throws InterruptedException {
        play("exp-park", "sc-workshop", "m-puzzle");
        ViewGroup pieces = activity.findViewById(R.id.piece_container);
        waitFor(() -> pieces.getChildCount() == 4 && pieces.getChildAt(3).getWidth() > 0);
        RectF drawn = drawn(activity.findViewById(R.id.picture));

        List<View> pieceViews = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            pieceViews.add(pieces.getChildAt(i));
        }
        for (View pieceView : pieceViews) {
            PuzzlePiece piece = (PuzzlePiece) pieceView.getTag();
            // two fingers turn the piece back upright: the second one goes round the first by the piece's turn
            double turn = Math.toRadians(-pieceView.getRotation());
            touch(pieceView, MotionEvent.ACTION_DOWN, 50, 50);
            touch(pieceView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 150, 50);
            touch(pieceView, MotionEvent.ACTION_MOVE, 50, 50, 50 + 100 * (float) Math.cos(turn), 50 + 100 * (float) Math.sin(turn));
            touch(pieceView, MotionEvent.ACTION_UP, 50, 50);
            // then one finger moves it to where it belongs
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pieceView.getLayoutParams();
            float x = 10 + drawn.left + drawn.width() * piece.left - params.leftMargin;
            float y = 10 + drawn.top + drawn.height() * piece.top - params.topMargin;
            touch(pieceView, MotionEvent.ACTION_DOWN, 10, 10);
            touch(pieceView, MotionEvent.ACTION_MOVE, x, y);
            touch(pieceView, MotionEvent.ACTION_UP, x, y);
        }
        idleFor(500);
        assertEquals("20 / 20", text(R.id.big_score));
        assertEquals(20, module("sc-workshop", "m-puzzle").score);
        idleFor(2000);
        assertEquals(DragDropModuleFragment.class, shown());
    }

    @Test
    public void scratchingThePictureToItsObjectiveScoresAndEndsTheScenario() throws InterruptedException {
        play("exp-park", "sc-workshop", "m-scratch");
        View scratch = activity.findViewById(R.id.scratch);
        for (int y = 0; y < scratch.getHeight() && !activity.isFinishing(); y += 10) {
            touch(scratch, MotionEvent.ACTION_DOWN, 0, y);
            touch(scratch, MotionEvent.ACTION_MOVE, scratch.getWidth(), y);
            touch(scratch, MotionEvent.ACTION_UP, scratch.getWidth(), y);
        }
        idleFor(500);
        assertEquals("10 / 10", text(R.id.big_score));
        idleFor(2000);

        // the scenario's score goes to the experience
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(10, DataProvider.getScore());
    }

    /** The device's cameras and media store, the camera screen's surface ready */
    private void startCamera() {
        ShadowDeviceCamera.surfaceCreated((CameraSourcePreview) activity.findViewById(R.id.camera_preview));
    }

    @Test
    public void aPhotoTakenIsKeptAndScoredAndEndsTheScenario() {
        ShadowDeviceCamera.install();
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        play("exp-park", "sc-hunt-photo", null);
        startCamera();
        click(R.id.fab_shutter);
        assertEquals(PhotoModuleConfirmationFragment.class, shown());
        click(R.id.fab_continue);
        idleFor(500);
        assertEquals("10 / 10", text(R.id.big_score));
        idleFor(2000);

        assertEquals(1, DataProvider.getPhotos().size());
        assertTrue(new File(DataProvider.getPhotos().get(0)).length() > 0);
        assertTrue(activity.isFinishing());
        assertEquals(10, DataProvider.getScore());
    }

    @Test
    public void aSelfieTakenWithTheFrontCameraCanBeSharedWithItsText() {
        ShadowDeviceCamera.install();
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        play("exp-park", "sc-park-intro", null);
        startCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        click(R.id.fab_shutter);

        // the module lets the picture be shared, with its text
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_share).getVisibility());
        click(R.id.fab_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Our team at Place d'Armes", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theHuntsCodesFilmedAreCountedAndAnotherIsRefused() throws Exception {
        ShadowDeviceCamera.install();
        play("exp-park", "sc-hunt-qr", null);
        startCamera();

        ShadowDeviceCamera.filmQRCode("JADE-OTHER");
        waitFor(() -> "This code is not one of the hunt's codes.".equals(text(R.id.message)));
        ShadowDeviceCamera.filmQRCode("JADE-LAMP-1");
        waitFor(() -> "1 / 2 codes found".equals(text(R.id.instruction)));
        // the detector rests a while after a code, then the second one ends the hunt
        idleFor(3000);
        ShadowDeviceCamera.filmQRCode("JADE-LAMP-2");
        waitFor(() -> "2 / 2 codes found".equals(text(R.id.instruction)));
        idleFor(500);
        assertEquals("10 / 10", text(R.id.big_score));
        idleFor(2000);

        assertTrue(activity.isFinishing());
        assertEquals(10, DataProvider.getScore());
    }

    /** The rotation vector sensor tells the device turned by the angle about the axis */
    private void rotate(double degrees, float x, float y, float z) {
        float sin = (float) Math.sin(Math.toRadians(degrees) / 2);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector)
                .setValues(new float[]{x * sin, y * sin, z * sin, (float) Math.cos(Math.toRadians(degrees) / 2)}).build());
    }

    @Test
    public void theCompassNeedleKeepsNorthAndTheNextModuleComes() {
        shadowOf(sensorManager).addSensor(rotationVector);
        play("exp-park", "sc-orientation", "m-compass");

        // turned 90 degrees clockwise from north: the needle turns back by as much
        rotate(-90, 0, 0, 1);
        assertEquals(270, activity.findViewById(R.id.needle).getRotation(), 0.5);
        click(R.id.fab_continue);
        assertEquals(SatellitesModuleFragment.class, shown());
    }

    @Test
    public void theSatellitesAboveAreShownAndTheScenarioEndsWithItsActions() {
        shadowOf(sensorManager).addSensor(rotationVector);
        play("exp-park", "sc-orientation", "m-satellites");
        // held upright, the camera towards the north: a satellite before it and one behind
        rotate(90, 1, 0, 0);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 15, 10, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 30, 30, 190, true, true, true, false, 0, false, 0)
                .build());
        idleFor(100);
        List<String> labels = new ArrayList<>();
        activity.findViewById(R.id.overlay).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        assertEquals(Arrays.asList("GPS-05"), labels);

        // the scenario's end adds its points
        click(R.id.fab_continue);
        assertTrue(activity.isFinishing());
        assertEquals(5, DataProvider.getScore());
    }

    /** Waits for the sphere's picture and for its camera to come to rest */
    private View sphere() throws InterruptedException {
        View progress = activity.findViewById(android.R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        idleFor(3000);
        return activity.findViewById(R.id.glview);
    }

    /** A tap, or a finger moved through the points */
    private static void swipe(View view, float... xy) {
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    @Test
    public void widgetsOfThePanoramaRunTheirActionsInTheScenario() throws InterruptedException {
        play("exp-old-town", "sc-statue", "m-panorama");
        View sphere = sphere();
        float x = sphere.getWidth() / 2f, y = sphere.getHeight() / 2f;

        // the fountain's widget straight ahead: touched, it scores; looked at, it shows the statue's point
        swipe(sphere, x, y);
        assertEquals(5, DataProvider.getScore());
        swipe(sphere, x, y, x, y * 2);
        swipe(sphere, x, y * 2, x, y);
        assertTrue(((MapPoint) DataProvider.getPoint("pt-statue")).visible);
        assertTrue(DataProvider.getPendingActions().isEmpty());
        click(R.id.fab_continue);
        assertEquals(DifferencesPhotosphereModuleFragment.class, shown());
    }

    /** The point of the view that shows the direction (x, y, z) to an eye looking straight ahead */
    private static float[] onScreen(View view, float x, float y, float z) {
        float half = view.getHeight() / 2f;
        return new float[]{view.getWidth() / 2f + half * x / -z, half - half * y / -z};
    }

    @Test
    public void differencesTappedInThePanoramaAreScoredAndTheScenarioEndsWithItsActions() throws InterruptedException {
        play("exp-old-town", "sc-statue", "m-panorama-diff");
        View sphere = sphere();

        // taps near the lamp (0.5, 0.1, -0.85) and the flag (-0.6, 0.3, -0.7)
        swipe(sphere, onScreen(sphere, 0.45f, 0.15f, -0.85f));
        swipe(sphere, onScreen(sphere, -0.55f, 0.3f, -0.75f));
        click(R.id.fab_continue);
        click(R.id.fab_confirm);
        waitFor(() -> "2 / 2 differences found".equals(text(R.id.message)));
        idleFor(1000);
        assertEquals("10 / 10", text(R.id.big_score));

        // the scenario's end adds its own points, then opens the next scenario
        click(R.id.fab_continue);
        assertTrue(activity.isFinishing());
        assertEquals(20, DataProvider.getScore());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScenarioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sc-finale", next.getStringExtra(ScenarioActivity.EXTRA_SCENARIO));
    }

    @Test
    public void theVideosphereFilmPlaysUntilTheNextModule() throws InterruptedException {
        // the film and the next module's sound each last a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        play("exp-old-town", "sc-media", "m-videosphere");
        View progress = activity.findViewById(android.R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertTrue(players.get(0).isPlaying());

        // the next module ends the film
        click(R.id.fab_continue);
        assertEquals(PictureSliderModuleFragment.class, shown());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** Opens the module on a screen started but not in front, as after a pause, until its sound or film is loaded */
    private MediaPlayer loadAway(String scenarioId, String moduleId, int progressId, List<MediaPlayer> players) throws InterruptedException {
        ScenarioPlayer.store("exp-old-town");
        controller = Robolectric.buildActivity(ScenarioActivity.class,
                ScenarioActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), scenarioId, moduleId)).create().start();
        activity = controller.get();
        View progress = activity.findViewById(progressId);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return players.get(players.size() - 1);
    }

    @Test
    public void soundsLoadedWhileTheScreenIsAwayWaitForItsReturn() throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the slider's sound and the videosphere's film play when the screen comes back
        for (String moduleId : Arrays.asList("m-slider", "m-videosphere")) {
            MediaPlayer player = loadAway("sc-media", moduleId, "m-slider".equals(moduleId) ? R.id.progress : android.R.id.progress, players);
            assertFalse(player.isPlaying());
            controller.resume();
            assertTrue(player.isPlaying());
            close();
        }
        // the diaporama's sound waits for its play button, as after any pause
        MediaPlayer sound = loadAway("sc-basilica", "m-history", R.id.progress, players);
        controller.resume();
        assertFalse(sound.isPlaying());
        activity.findViewById(R.id.fab_play).performClick();
        assertTrue(sound.isPlaying());
    }

    @Test
    public void aTargetFilmedInAugmentedRealityScoresAndTheNextModuleComes() throws InterruptedException {
        play("exp-old-town", "sc-statue", "m-ar");
        // the camera sees the plaque from the moment the AR session starts
        CameraDevice camera = CameraDevice.getInstance();
        waitFor(() -> {
            camera.setTargetsInView("statue-plaque");
            return DataProvider.getScore() == 5;
        });
        assertTrue(DataProvider.getPendingActions().isEmpty());
        click(R.id.fab_continue);
        assertEquals(Object3DModuleFragment.class, shown());
    }

    @Test
    public void theModelTurnsAsAllowedUnderTheFingerAndTheNextModuleComes() throws InterruptedException {
        play("exp-old-town", "sc-statue", "m-model");
        ModelSurfaceView model = activity.findViewById(R.id.glview);
        Scene scene = model.getRenderer().getScene();
        waitFor(() -> !scene.getObjects().isEmpty());
        assertEquals("Placeholder model", text(R.id.credits));

        // a finger across turns the camera a quarter round the model; up and down are not allowed
        swipe(model, 0, 0, 360, 0);
        swipe(model, 0, 0, 0, 360);
        games.explor.android.scene.entities.Camera eye = model.getRenderer().getCamera();
        assertEquals(6, Math.abs(eye.xPos), 1e-3);
        assertEquals(0, eye.yPos, 1e-3);
        click(R.id.fab_reset);
        assertEquals(6, eye.zPos, 1e-3);
        click(R.id.fab_continue);
        assertEquals(PhotosphereModuleFragment.class, shown());
    }
}
