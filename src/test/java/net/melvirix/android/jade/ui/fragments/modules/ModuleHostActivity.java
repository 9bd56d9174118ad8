package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.activities.BaseActivity;

/**
 * Test host of a module fragment, in place of the scenario screen: a toolbar as action bar,
 * the module below it, and the scenario's score.
 */
public class ModuleHostActivity extends BaseActivity implements ModuleFragment.Callbacks {

    /**
     * Static: a value set here stays for later tests in the same process until set again.
     */
    static Pair<Integer, Integer> score = new Pair<>(0, 0);
    static Pair<Integer, Integer> totalScore = new Pair<>(0, 0);

    /** The scenario screen's module container, which some modules replace themselves */
    final int containerId = R.id.container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        // A height of 0 with weight 1 gives the module all the space left below the toolbar.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // show reads the title from this toolbar once it is the action bar.
        setSupportActionBar(toolbar);
    }

    /** Makes the module the only one of scenario "s1" */
    static void addToScenario(Module module) {
        // Replaces every scenario, so the module is found only as ("s1", its id).
        Scenario scenario = new Scenario();
        scenario._id = "s1";
        scenario.modules = new ArrayList<>(Arrays.asList(module));
        LinkedHashMap<String, Scenario> scenarios = new LinkedHashMap<>();
        scenarios.put(scenario._id, scenario);
        DataProvider.setScenarios(scenarios);
    }

    /** Shows the module as the scenario screen does and returns the action bar's title */
    String show(ModuleFragment<?> module) {
        // commitNow runs the replacement at once, so the module's view and title exist when show
        // returns. Any module shown before is removed.
        getSupportFragmentManager().beginTransaction().replace(containerId, module).commitNow();
        // A null title comes back as "null".
        return String.valueOf(getSupportActionBar().getTitle());
    }

    /**
     * Left empty: pending actions and the next module are not acted on here.
     */
    @Override
    public void handlePendingActions() {
    }

    @Override
    public void loadNextModule() {
    }

    @Override
    public Pair<Integer, Integer> getScore() {
        return score;
    }

    @Override
    public Pair<Integer, Integer> getTotalScore() {
        return totalScore;
    }
}
