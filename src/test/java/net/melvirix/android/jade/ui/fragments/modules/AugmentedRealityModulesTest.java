/*
 * Shows the two modules of the sc-statue scenario, augmented reality and then a 3D model, as
 * fragments in a ModuleHostActivity. setUp loads exp-old-town, hands its resources to
 * DataProvider, clears pending actions, grants the camera permission and builds the host. Each
 * test edits its module before calling DataProvider.setScenarios, so the fragment reads the edited
 * values. waitFor polls the main looper for up to 20 seconds. The first test steers which targets
 * the camera sees and checks the pending actions and media players; the second measures the loaded
 * model's vertex bounds.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;

import com.vuforia.CameraDevice;

import games.explor.android.scene.services.Scene;
import games.explor.android.scene.ui.ModelSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.modules.AugmentedRealityModule;
import net.melvirix.android.jade.models.modules.AugmentedRealityTarget;
import net.melvirix.android.jade.models.modules.Object3DModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The statue scenario of exp-old-town: an AR module, then a 3D model */
@RunWith(RobolectricTestRunner.class)
public class AugmentedRealityModulesTest {

    private Experience experience;
    private ModuleHostActivity host;

    @Before
    public void setUp() {
        experience = ExperienceGsonTest.readExperience("exp-old-town");
        DataProvider.setResources(experience.resources);
        // Pending actions start as null, so a test can wait for them to become non-null.
        DataProvider.setPendingActions(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, calling step between runs */
    private static void waitFor(BooleanSupplier condition, Runnable step) throws InterruptedException {
        // The deadline is 20000 ms. Sleeping 10 ms between runs gives background loading threads
        // time. The final assert fails the test on timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            step.run();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void trackedTargetRunsItsActionsOnceAndALostVideoStops() throws Exception {
        // Module 0 is the AR module. Its second target is turned into a video target that plays
        // res-video.
        AugmentedRealityModule module = (AugmentedRealityModule) experience.scenarios.get("sc-statue").modules.get(0);
        AugmentedRealityTarget sign = module.targets.get(1);
        sign.type = AugmentedRealityTarget.TARGET_TYPE_VIDEO;
        sign.resource = "res-video";
        DataProvider.setScenarios(experience.scenarios);
        // Registers the resolved video file with a 60000 ms duration and no preparation delay, so
        // the shadow media player can prepare and play it.
        String video = ResourceLoader.getBestAvailableResourceFile(host, experience.resources.get("res-video")).getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, to check later whether any is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        host.show(AugmentedRealityModuleFragment.newInstance("sc-statue", "m-ar"));
        // the camera sees the plaque and the sign from the moment the AR session starts, for one more frame after
        CameraDevice camera = CameraDevice.getInstance();
        // Both targets are set in view on every polling step, until the tracked target has
        // produced its actions.
        waitFor(() -> DataProvider.getPendingActions() != null, () -> camera.setTargetsInView("statue-plaque", "bank-sign"));
        camera.setTargetsInView("statue-plaque", "bank-sign");
        // The extra frame above does not add the actions again: there is still one.
        assertEquals(1, DataProvider.getPendingActions().size());
        assertEquals("add_score", DataProvider.getPendingActions().get(0).type);
        assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));

        // Once the sign drops out of view, no created player is playing.
        camera.setTargetsInView("statue-plaque");
        assertFalse(players.stream().anyMatch(MediaPlayer::isPlaying));
    }

    @Test
    public void loadedModelIsScaledToItsBoundsAtItsPosition() throws Exception {
        Object3DModule module = (Object3DModule) experience.scenarios.get("sc-statue").modules.get(1);
        // Scale 0.5 and x 1 are set before setScenarios so the fragment reads them.
        module.object.scale = 0.5f;
        module.object.position.x = 1f;
        DataProvider.setScenarios(experience.scenarios);

        host.show(Object3DModuleFragment.newInstance("sc-statue", "m-model"));
        Scene scene = ((ModelSurfaceView) host.findViewById(R.id.glview)).getRenderer().getScene();
        // Polls until the renderer's scene holds the loaded object.
        waitFor(() -> !scene.getObjects().isEmpty(), () -> { });

        // the model's largest side is five times its scale, the centre of its bounds at its position
        float[] vertices = scene.getObjects().get(0).getVertices();
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // The vertices are flat x, y, z triples, so i % 3 picks the axis each value updates.
        for (int i = 0; i < vertices.length; i++) {
            min[i % 3] = Math.min(min[i % 3], vertices[i]);
            max[i % 3] = Math.max(max[i % 3], vertices[i]);
        }
        // The largest side is 5 times the scale, 5 × 0.5 = 2.5. The bounds' centre is x 1 and y 0,
        // matching the position set above.
        assertEquals(2.5f, Math.max(max[0] - min[0], max[1] - min[1]), 1e-5f);
        assertEquals(1f, (min[0] + max[0]) / 2f, 1e-5f);
        assertEquals(0f, (min[1] + max[1]) / 2f, 1e-5f);
    }
}
