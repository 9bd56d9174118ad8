/*
 * Checks how ModuleFragment.loadNextModule picks one of the module's onNext logics from score
 * conditions. The test sets the experience score and a current track in DataProvider, and gives
 * the scenario score through a callbacks stub. next() clears the pending actions, runs a bare
 * fragment on the module and returns the types of the actions it queued. Three sets of logics and
 * scores then show which logic's action comes out.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Condition;
import net.melvirix.android.jade.models.ConditionRange;
import net.melvirix.android.jade.models.Logic;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleFragmentTest {

    /** The scenario's score so far and its maximum, as the scenario screen reports them */
    private static ModuleFragment.Callbacks scenarioScore(final int score, final int max) {
        // Only getScore carries data here: the total score is 0 of 0, and the other two callbacks
        // do nothing.
        return new ModuleFragment.Callbacks() {
            public void handlePendingActions() { }
            public void loadNextModule() { }
            public Pair<Integer, Integer> getScore() { return new Pair<>(score, max); }
            public Pair<Integer, Integer> getTotalScore() { return new Pair<>(0, 0); }
        };
    }

    /**
     * Each logic holds one action of the given type, guarded by all the given conditions; given
     * none, it gets an empty condition list.
     */
    private static Logic logic(String actionType, Condition... conditions) {
        Action action = new Action();
        action.type = actionType;
        return new Logic(Arrays.asList(conditions), Arrays.asList(action));
    }

    /**
     * The test uses the range with both ends inclusive: 4..4 must hold for a module score of 4.
     */
    private static Condition condition(String variable, int min, int max) {
        return new Condition(variable, new ConditionRange(min, max));
    }

    /** Ends the module and returns the types of the actions it left for the scenario screen */
    private static List<String> next(Module module, ModuleFragment.Callbacks callbacks) {
        // Cleared first, so that only this call's actions are read back.
        DataProvider.setPendingActions(null);
        ModuleFragment<Module> fragment = new ModuleFragment<>();
        fragment.module = module;
        fragment.callbacks = callbacks;
        fragment.loadNextModule();
        List<String> types = new ArrayList<>();
        for (Action action : DataProvider.getPendingActions()) {
            types.add(action.type);
        }
        return types;
    }

    @Test
    public void onNextRunsTheFirstLogicWhoseConditionsAllHold() {
        DataProvider.resetProgression();
        // The experience score is 30 of 60, read by experience.score and experience.scorePercent.
        DataProvider.setScore(30, 60);
        Track track = new Track();
        track._id = "t1";
        // Per the comment below, track.score adds the scenario's score to the track's: 12 + 3 =
        // 15.
        track.score = 12;
        LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
        tracks.put(track._id, track);
        DataProvider.setTracks(tracks);
        DataProvider.setCurrentTrack("t1");

        Module module = new Module();
        module.score = 4;
        module.maxScore = 8;
        module.onNext = new ArrayList<>(Arrays.asList(
                // experience score 30 holds, scenario score 3 does not
                logic(Action.ACTION_END_SESSION, condition("experience.score", 20, 40), condition("scenario.score", 5, 10)),
                // track score is the track's 12 and the scenario's 3
                logic(Action.ACTION_LOAD_TRACK, condition("module.score", 4, 4), condition("track.score", 15, 15)),
                logic(Action.ACTION_STOP_ALL_TIMERS)));
        // The first logic fails on a scenario score of 3, outside 5..10. The second holds with a
        // module score of 4 and a track score of 15, so the third is never reached.
        assertEquals(Arrays.asList(Action.ACTION_LOAD_TRACK), next(module, scenarioScore(3, 10)));

        // percentages: experience 50 %, module 50 %, scenario 30 %; an unknown variable never holds
        module.onNext = new ArrayList<>(Arrays.asList(
                logic(Action.ACTION_END_SESSION, condition("experience.scorePercent", 50, 50), condition("unknown", 0, 100)),
                logic(Action.ACTION_LOAD_SCENARIO, condition("experience.scorePercent", 50, 50),
                        condition("module.scorePercent", 50, 50), condition("scenario.scorePercent", 0, 29)),
                logic(Action.ACTION_LOAD_MODULE, condition("scenario.scorePercent", 30, 30)),
                logic(Action.ACTION_STOP_ALL_TIMERS)));
        // The percentages are experience 30 / 60 = 50, module 4 / 8 = 50 and scenario 3 / 10 = 30.
        // The first logic fails on the unknown variable, the second on 30 lying outside 0..29, and
        // the third holds.
        assertEquals(Arrays.asList(Action.ACTION_LOAD_MODULE), next(module, scenarioScore(3, 10)));

        // none holds: a logic without conditions is the fallback
        assertEquals(Arrays.asList(Action.ACTION_STOP_ALL_TIMERS), next(module, scenarioScore(9, 10)));
    }
}
