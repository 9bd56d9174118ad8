package net.melvirix.android.jade.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;
import net.melvirix.android.jade.ui.fragments.modules.ModuleFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays a scenario of a sample experience in ScenarioActivity, the experience stored as ExperienceDetailsActivity
 * stores the one it starts.
 */
final class ScenarioPlayer {

    private ScenarioPlayer() {
    }

    /** Starts a session on the sample experience and stores it, with its scenarios, tracks and first track. */
    static Experience store(String experienceId) {
        Experience experience = ExperienceGsonTest.readExperience(experienceId);
        // The previous test's session and progress are cleared before the new session starts.
        SessionProvider.resetSession();
        DataProvider.resetProgression();
        SessionProvider.initSession(RuntimeEnvironment.getApplication(), experience, new ArrayList<>());
        // The experience must be current before its resources and scenarios are loaded.
        DataProvider.setCurrentExperience(experience);
        DataProvider.loadResources(experience);
        DataProvider.loadScenarios();
        // The tracks are kept in the experience's order. A repeated _id keeps the last track.
        LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
        for (Track track : experience.tracks) {
            tracks.put(track._id, track);
        }
        DataProvider.setTracks(tracks);
        DataProvider.setCurrentTrack(experience.startTrack);
        return experience;
    }

    /** Launches the scenario, at the module when one is given, as the app does. */
    static ScenarioActivity play(String scenarioId, String moduleId) {
        // the device's decoder: every sound and video of the sample data lasts 4 seconds
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ScenarioActivity activity = Robolectric.buildActivity(ScenarioActivity.class,
                ScenarioActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), scenarioId, moduleId)).setup().get();
        // This runs what is due now without moving the clock.
        idle(0);
        return activity;
    }

    /** Lets the time pass on the main looper's clock, running what is due. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The module fragment that the scenario shows. */
    static ModuleFragment<?> shown(ScenarioActivity activity) {
        return (ModuleFragment<?>) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a view of the shown module and lets the tap's work run. */
    static void tap(ScenarioActivity activity, int viewId) {
        // The view is looked up in the module's own view, and the call throws when it is absent.
        shown(activity).requireView().findViewById(viewId).performClick();
        idle(0);
    }

    /** Continues, and confirms on the confirmation sheet that the module shows. */
    static void confirm(ScenarioActivity activity) {
        tap(activity, R.id.fab_continue);
        // The confirm button is the one inside the module's confirmation sheet.
        shown(activity).requireView().findViewById(R.id.module_confirmation).findViewById(R.id.fab_confirm).performClick();
        idle(0);
    }

    /** The texts that the scenario screen shows. */
    static List<String> texts(ScenarioActivity activity) {
        return Start.texts(activity.getWindow().getDecorView());
    }
}
