/*
 * Plays the game modules of the sample experiences in a real ScenarioActivity, driving them with
 * touch events, camera frames, microphone samples, accelerometer events and a local automaton
 * server. Each test stores an experience with a number of players, shortens the module's turn,
 * launches the screen, presses start and waits. waitFor advances the main looper's clock and the
 * wall clock together. On every poll it records the last score text shown, and the assertions
 * compare that number with the module's stored score. tearDown closes the screen, clears the audio
 * source and stops the server after each test.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import automatonserver.AutomatonServer;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.ShadowDeviceCamera;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.modules.AutomatonModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.MultiplayerModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.fragments.modules.AutomatonModuleTest;
import net.melvirix.android.jade.ui.fragments.modules.QRCodeHuntLevelModuleFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

/**
 * The game modules played in the scenario screen from the sample experiences' scenarios: a turn from the start
 * button to the module's score, and what the scenario does next. The turns' countdown runs on the wall clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class ScenarioGameModulesTest {

    /**
     * Matches a whole text such as "Score: 12" or "Player 2: -3" and captures the signed number.
     */
    private static final Pattern SCORE = Pattern.compile("(?:Score|Player \\d): (-?\\d+)");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The server is started only by the automaton test, on a port the system picks, but it is
     * stopped after every test.
     */
    private final AutomatonServer device = new AutomatonServer();
    /**
     * This stays null until launch, so tearDown skips closing when a test failed before opening
     * the screen.
     */
    private ActivityController<ScenarioActivity> controller;
    /** The last score the score card showed */
    private int shownScore;

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The screen is run down through pause, stop and destroy in lifecycle order; the idle
            // then runs the work those callbacks posted before the next test.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAudioRecord.clearSource();
        device.stop();
    }

    /** Stores the sample experience as its details screen does when a session starts, for this many players */
    private static void store(String experienceId, int people) {
        Experience experience = ScenarioPlayer.store(experienceId);
        // The player count decides how many turns a pass-and-play module takes.
        SessionProvider.getInstance().people = people;
        // Making the first track current is what lets the tests find the module's score on that
        // track.
        DataProvider.setCurrentTrack(experience.tracks.get(0)._id);
    }

    /** The stored module, its turn cut to three seconds */
    private static <T extends Module> T module(String scenarioId, String moduleId) {
        T module = DataProvider.getModule(scenarioId, moduleId);
        // Only multiplayer modules have a turn limit; 3 s keeps the wall-clock countdown short.
        if (module instanceof MultiplayerModule) {
            ((MultiplayerModule) module).timeLimit = 3;
        }
        return module;
    }

    private ScenarioActivity launch(String scenarioId, String moduleId) {
        controller = Robolectric.buildActivity(ScenarioActivity.class,
                ScenarioActivity.getLaunchIntent(context, scenarioId, moduleId)).setup();
        return controller.get();
    }

    private List<String> texts() {
        // The order of these texts matters: the average test compares the first six of them as a
        // list.
        return Start.texts(controller.get().findViewById(R.id.container));
    }

    /** Runs the main looper, its clock and the wall clock on until the condition holds */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock 50 ms and runs the delayed tasks due; the sleep
            // lets the wall-clock countdown and the worker threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            for (String text : texts()) {
                Matcher matcher = SCORE.matcher(text);
                // matches() needs the whole text to fit, so texts like "Average score: 70" or "100
                // points" leave shownScore as it was.
                if (matcher.matches()) {
                    shownScore = Integer.parseInt(matcher.group(1));
                }
            }
        }
        // On timeout, the failure message lists every text shown, to help tell what the screen was
        // stuck on.
        assertTrue(texts().toString(), condition.getAsBoolean());
    }

    private void waitForText(String text) throws InterruptedException {
        waitFor(() -> texts().contains(text));
    }

    /** Presses start on the prompt and waits for the countdown's end, when the turn shows this text */
    private void startTurn(String prompt, String turn) throws InterruptedException {
        waitForText(prompt);
        controller.get().findViewById(R.id.fab_start).performClick();
        // The prompt must be gone as well as the turn text shown, since both can be on screen
        // during the countdown.
        waitFor(() -> !texts().contains(prompt) && texts().contains(turn));
    }

    /** Waits for the turn's result message */
    private void waitForResult() throws InterruptedException {
        waitFor(() -> texts().stream().anyMatch(Arrays.asList("Perfect!", "Well played!", "Not bad!", "Better luck next time!")::contains));
    }

    /** The camera films the QR code until the condition holds */
    private void filmUntil(String code, BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            try {
                // The code is filmed again on every poll, so a frame that comes before the
                // detector is ready is not the only chance. The checked exception is wrapped
                // because a BooleanSupplier cannot throw one.
                ShadowDeviceCamera.filmQRCode(code);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return condition.getAsBoolean();
        });
    }

    @Test
    public void slasherScoresTheTargetsSlashedThenTheLevelFollows() throws Exception {
        store("exp-harbour", 1);
        Module slasher = module("sc-dock", "m-slasher");
        ScenarioActivity activity = launch("sc-dock", null);
        assertTrue(texts().contains("Chassez les goélands d'un geste !"));

        startTurn("Get ready and press start.", "Score: 0");
        // a finger held where the gulls fly up from, at the bottom's middle, until one is slashed
        View game = activity.findViewById(R.id.game);
        game.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                game.getWidth() / 2f, game.getHeight() - 1, 0));
        waitFor(() -> shownScore > 0);
        game.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                game.getWidth() / 2f, game.getHeight() - 1, 0));
        waitForResult();
        int score = shownScore;

        // the level follows; its loading, which ends by turning its tilt listener on, reports its score to the screen
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QRCodeHuntLevelModuleFragment
                && !shadowOf(sensors).getListeners().isEmpty());
        // A last idle runs the score report that the level posted, before the scores are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, slasher.maxScore);
        // The shown score is scaled to the module's maximum with integer division: for example, 8
        // shown gives 8 * 15 / 20 = 6.
        assertEquals(score * 15 / 20, slasher.score);
    }

    @Test
    public void levelRewardsTheCodeFoundThenTheScenarioEndsOnTheNextTrack() throws Exception {
        store("exp-harbour", 1);
        Module level = module("sc-dock", "m-level");
        ShadowDeviceCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String track = DataProvider.getCurrentTrack();
        ScenarioActivity activity = launch("sc-dock", "m-level");
        ShadowDeviceCamera.surfaceCreated((CameraSourcePreview) activity.findViewById(R.id.camera_preview));

        startTurn("Get ready and press start.", "Score: 0");
        // the code found ends the turn: 10 points of the 60 aimed at
        filmUntil("JADE-LEVEL-1", () -> texts().contains("Better luck next time!"));

        waitFor(activity::isFinishing);
        // The module's score also counts in the total and in the score of the track that was
        // current when the experience was stored.
        assertEquals(2, level.score);
        assertEquals(2, DataProvider.getScore());
        assertEquals(15, DataProvider.getMaxScore());
        assertEquals(2, DataProvider.getTrack(track).score);
        // The scenario's end moves on to the next track, whose screen is a HordeTrackActivity.
        assertEquals(HordeTrackActivity.class.getName(), NormalTrackActivityTest.nextScreen(activity).getComponent().getClassName());
    }

    /** A microphone hearing a square wave of this amplitude */
    private static void hear(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The requested part of the buffer is read as little-endian 16-bit samples and
                // filled with +amplitude and -amplitude in turn; the whole requested size is
                // reported as read.
                ShortBuffer samples = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                for (int sign = 1; samples.hasRemaining(); sign = -sign) {
                    samples.put((short) (sign * amplitude));
                }
                return sizeInBytes;
            }
        });
    }

    @Test
    public void sonometerScoresWhileTheCheerIsLoudEnough() throws Exception {
        store("exp-park", 1);
        Module sonometer = module("sc-sonometer", "m-shout");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The loud source is set before launch, so the first samples the turn reads are already
        // loud.
        hear(10000);
        ScenarioActivity activity = launch("sc-sonometer", null);

        startTurn("Get ready and press start.", "Score: 0");
        waitFor(() -> shownScore >= 20);
        // Dropping to amplitude 100 once 20 points are shown ends the scoring, and the turn then
        // ends with a result.
        hear(100);
        waitForResult();

        waitFor(activity::isFinishing);
        // As in the slasher test, the shown score is scaled with integer division, here against
        // 100: for example, 40 shown gives 40 * 15 / 100 = 6.
        assertEquals(shownScore * 15 / 100, sonometer.score);
        assertEquals(sonometer.score, DataProvider.getScore());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void silenceRewardsTheCodeFoundInTheQuietThenTheSessionEnds() throws Exception {
        store("exp-harbour", 1);
        Module silence = module("sc-crane", "m-silence");
        ShadowDeviceCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Quiet input from the start, so the turn is played in the quiet.
        hear(100);
        ScenarioActivity activity = launch("sc-crane", "m-silence");
        ShadowDeviceCamera.surfaceCreated((CameraSourcePreview) activity.findViewById(R.id.camera_preview));

        startTurn("Get ready and press start.", "Score: 0");
        // the code found ends the turn
        filmUntil("JADE-QUIET", () -> shownScore == 10);

        waitFor(activity::isFinishing);
        assertEquals(1, silence.score);
        // Here the scenario's end closes the session and returns to the experiences list.
        assertTrue(SessionProvider.isSessionEnded());
        assertEquals(ExperiencesActivity.class.getName(), NormalTrackActivityTest.nextScreen(activity).getComponent().getClassName());
    }

    /** Shakes the phone: the accelerometer reads x going from one side to the other, this many times */
    private static void shake(int times) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < times; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{i % 2 == 0 ? 49 : -51, -1, -1}).build());
        }
    }

    private static void addAccelerometer() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void shakeContestScoresTheShakesOfTheTurn() throws Exception {
        store("exp-park", 1);
        Module shakeContest = module("sc-shake", "m-shake");
        addAccelerometer();
        ScenarioActivity activity = launch("sc-shake", null);

        startTurn("Get ready and press start.", "Shake!");
        // 0.5 for the first reading, then 1 a reading
        shake(101);
        waitForResult();
        // 101 readings give 0.5 + 100 = 100.5, shown as 100; the 41 readings below likewise show
        // 40.
        assertEquals(100, shownScore);

        waitFor(activity::isFinishing);
        assertEquals(5, shakeContest.score);
        assertEquals(5, DataProvider.getScore());
        assertEquals(10, DataProvider.getMaxScore());
    }

    @Test
    public void shakeContestPassAndPlayTakesEachPlayerInTurnThenShowsTheirAverage() throws Exception {
        store("exp-park", 2);
        MultiplayerModule shakeContest = module("sc-shake", "m-shake");
        // With two people stored, the multiplayer flag makes each player take a turn in order.
        shakeContest.multiplayer = true;
        addAccelerometer();
        ScenarioActivity activity = launch("sc-shake", null);

        startTurn("Player 1, get ready and press start.", "Shake!");
        shake(101);
        waitForResult();
        assertEquals(100, shownScore);
        startTurn("Player 2, get ready and press start.", "Shake!");
        shake(41);
        waitForResult();
        assertEquals(40, shownScore);

        // The average of the two turns is (100 + 40) / 2 = 70.
        waitForText("Average score: 70");
        waitForText("40 points");
        // The result screen lists the average and the result message first, then each player's
        // name followed by their points.
        assertEquals(Arrays.asList("Average score: 70", "Not bad!", "Player 1", "100 points", "Player 2", "40 points"),
                texts().subList(0, 6));
        assertEquals(3, shakeContest.score);

        // In pass-and-play, continue is pressed to leave the result screen before the scenario
        // goes on.
        activity.findViewById(R.id.fab_continue).performClick();
        waitFor(activity::isFinishing);
        assertEquals(3, DataProvider.getScore());
    }

    @Test
    public void automatonRunsTheCraneThenTheSilenceFollows() throws Exception {
        store("exp-harbour", 1);
        AutomatonModule automaton = DataProvider.getModule("sc-crane", "m-automaton");
        // start(0) returns the port that the server got; the module is pointed at that local port.
        automaton.setHost("localhost:" + device.start(0));
        ScenarioActivity activity = launch("sc-crane", null);
        assertTrue(texts().contains("Pilotez la grue pour charger la caisse."));

        AutomatonModuleTest.joinWifi(automaton);
        waitForText("La grue bouge !");
        // the device state that the module's test card shows
        TextView state = activity.findViewById(R.id.tvState);
        waitFor(() -> "State: done".contentEquals(state.getText()));
        // The server records the recipes it was sent; the test checks that this one arrived.
        assertTrue(device.hasRecipe("b9fc102cbae8335d0c91880e67586e82"));
        // the session's log: the device has confirmed the quit
        AutomatonModuleTest.waitFor("Quitting -> [OnMessageReceived] -> Done");

        activity.findViewById(R.id.fab_continue).performClick();
        waitForText("Silence ! La grue écoute.");
        // After continue, the scenario's next module shows, and the automaton's score stays
        // stored.
        assertEquals(10, automaton.score);
    }
}
