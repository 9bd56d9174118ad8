/*
 * Tests the rules of three games through their models, reading scores and sounds from the events
 * the models post on the shared EventBus. The marble test tilts the QR code hunt level's marble to
 * the edge of its zone and checks that the penalty is charged only while playing. The slasher test
 * touches a target, checks its points and sound, and checks that negative points never take the
 * score below zero. The shake test feeds accelerometer readings through Robolectric's sensor
 * manager and checks they count only between activate and deactivate.
 */
package net.melvirix.android.jade.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.qrcodeHuntLevel.QRCodeHuntLevelModel;
import net.melvirix.android.jade.game.slasher.SlasherModel;
import net.melvirix.android.jade.game.slasher.TargetActor;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.models.modules.SlasherEntity;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.ui.fragments.modules.ShakeContestModuleFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The rules of the level (marble), slasher and shake contest games */
@RunWith(RobolectricTestRunner.class)
public class GameModelsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** Scores (event 1) and sounds (event 8) the model sends */
    private final List<Object> scores = new ArrayList<>();
    private final List<Object> sounds = new ArrayList<>();

    @Before
    public void setUp() {
        // The bus comes from getInstance and outlives a test, so earlier listeners are cleared
        // before this test's listener is registered.
        EventBus.getInstance().clearListeners();
        // Events of any other type go to a fresh list that nobody keeps.
        EventBus.getInstance().register((type, data) -> (type == 1 ? scores : type == 8 ? sounds : new ArrayList<>()).add(data));
    }

    private Object lastScore() {
        // Throws if no score has been posted yet.
        return scores.get(scores.size() - 1);
    }

    @Test
    public void theMarbleAtTheEdgeOfItsZoneCostsThePenaltyOnceASecondWhilePlaying() {
        QRCodeHuntLevelModule module = new QRCodeHuntLevelModule();
        module.penalty = 2;
        QRCodeHuntLevelModel model = new QRCodeHuntLevelModel(context, module);

        // tilted to the right, the marble rolls to the edge of its zone, which costs nothing before the turn
        model.tilt.set(9.81f, 0);
        // Before PLAYING, the score stays 0 even after 200 ms at the edge.
        model.update(200);
        assertEquals(0, lastScore());

        model.setState(QRCodeHuntLevelModel.State.PLAYING);
        model.update(100);
        // 600 ms of play at the edge (100 then 500) costs one penalty of 2; another 600 ms makes
        // it two penalties, or -4.
        model.update(500);
        assertEquals(-2, lastScore());
        assertEquals(Arrays.asList(R.raw.penalty_buzzer), sounds);
        model.update(600);
        assertEquals(-4, lastScore());

        // rolled back inside its zone, it costs nothing; a code found adds the reward
        model.tilt.set(-9.81f, 0);
        // A short tilt the other way brings the marble back inside, and the flat 1500 ms that
        // follow cost nothing.
        model.update(50);
        model.tilt.set(0, 0);
        model.update(1500);
        assertEquals(-4, lastScore());
        // -4 plus the module's reward must give 6, so this relies on the default reward being 10.
        model.addPoints(module.reward);
        assertEquals(6, lastScore());
    }

    private static SlasherModule slasherOf(int points) {
        SlasherEntity entity = new SlasherEntity();
        entity.normalFrames = new String[0];
        entity.slashedFrames = new String[0];
        entity.sounds = new String[]{"res-sound"};
        entity.points = points;
        SlasherModule module = new SlasherModule();
        module.entities = new ArrayList<>(Arrays.asList(entity));
        return module;
    }

    /** A finger on the target, on a view of the scene's size */
    private static void slash(SlasherModel model, TargetActor target) {
        View view = new View(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(SlasherModel.WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SlasherModel.HEIGHT, View.MeasureSpec.EXACTLY));
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, target.position.x, target.position.y, 0);
        model.touch(view, down);
        model.update(0);
    }

    @Test
    public void aSlashOnATargetScoresItsPointsWithItsSoundButNeverBelowZero() {
        SlasherModel model = new SlasherModel(context, slasherOf(2));
        model.update(16);
        TargetActor target = model.targets.get(0);

        slash(model, target);
        // Before PLAYING, a touch slashes nothing.
        assertFalse(target.slashed);

        model.setState(SlasherModel.State.PLAYING);
        slash(model, target);
        assertTrue(target.slashed);
        // One touch may slash every target under the finger, so the expected score is the entity's
        // 2 points times the number slashed.
        int slashed = 0;
        for (TargetActor t : model.targets) {
            slashed += t.slashed ? 1 : 0;
        }
        assertEquals(2 * slashed, lastScore());
        // The entity's only sound is the first sound event posted.
        assertEquals("res-sound", sounds.get(0));

        SlasherModel malus = new SlasherModel(context, slasherOf(-3));
        malus.update(16);
        malus.setState(SlasherModel.State.PLAYING);
        slash(malus, malus.targets.get(0));
        assertTrue(malus.targets.get(0).slashed);
        // A slash worth -3 from a score of 0 leaves the score at 0.
        assertEquals(0, lastScore());
    }

    @Test
    public void shakesAddUpTheAccelerometerChangesWhileListening() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // An array, so the lambda can add to it.
        float[] total = {0};
        ShakeContestModuleFragment.ShakeListener listener = new ShakeContestModuleFragment.ShakeListener(context);
        listener.setOnShakeListener(strength -> total[0] += strength);

        listener.activate();
        // Three readings whose x goes -1, 10, -10, with y and z at -1; the strengths reported add
        // up to 0.31.
        for (float x : new float[]{-1, 10, -10}) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{x, -1, -1}).build());
        }
        assertEquals(0.31f, total[0], 1e-5f);

        // After deactivate, a further reading leaves the total unchanged.
        listener.deactivate();
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{10, -1, -1}).build());
        assertEquals(0.31f, total[0], 1e-5f);
    }
}
