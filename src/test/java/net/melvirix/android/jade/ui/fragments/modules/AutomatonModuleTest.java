/*
 * Runs the exp-harbour crane's automaton module inside ModuleHostActivity against an
 * AutomatonServer on localhost, and checks the state transitions the module saves as session
 * events in Firestore. setUp builds a fresh session and adds the module to the scenario before the
 * host activity is created. Each test then shows AutomatonModuleFragment, makes the module's Wi-Fi
 * available through the Robolectric shadows when the test needs it, and calls waitFor with an
 * ordered list of transitions. joinWifi and waitFor are public and static and use no instance
 * state.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import automatonserver.AutomatonServer;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.modules.AutomatonModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

/** The crane of exp-harbour: the automaton module's state machine against the automaton device stand-in */
@RunWith(RobolectricTestRunner.class)
public class AutomatonModuleTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets its own server. It is started
     * in setUp and stopped in tearDown.
     */
    private final AutomatonServer device = new AutomatonServer();
    private AutomatonModule module;
    private ActivityController<ModuleHostActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Progression is reset and the session rebuilt before the module is taken, so every test
        // starts from the same state.
        Experience experience = ExperienceGsonTest.readExperience("exp-harbour");
        DataProvider.resetProgression();
        DataProvider.setResources(experience.resources);
        SessionProvider.initSession(context, experience, new ArrayList<>(Arrays.asList("tos1")));
        module = (AutomatonModule) experience.scenarios.get("sc-crane").modules.get(0);
        // The value start(0) returns is used as the port on localhost, so the module talks to this
        // test's server.
        module.setHost("localhost:" + device.start(0));
        // The module is added before setup() builds the host activity, so it is in place when the
        // activity is created.
        ModuleHostActivity.addToScenario(module);
        controller = Robolectric.buildActivity(ModuleHostActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is taken down first and the main looper drained, so work the module posted
        // runs before the server it talks to is stopped.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        device.stop();
    }

    /** Shows the module, then the Wi-Fi network it asks for comes up */
    private void showAndJoinWifi() {
        controller.get().show(AutomatonModuleFragment.newInstance("s1", module._id));
        joinWifi(module);
    }

    /** The Wi-Fi network that the module asks for comes up */
    public static void joinWifi(AutomatonModule module) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info reports the module's SSID, so the module finds the phone on the
        // network it asked for.
        shadowOf(info).setSSID(module.getWifi().getSsid());
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Walks a copy of the registered callbacks, so a callback that registers or unregisters
        // one inside onAvailable does not change the list being iterated. Each callback is told
        // that the same network is available.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** The state transitions that the module saved to the session, in order */
    private static List<String> transitions() {
        List<String> transitions = new ArrayList<>();
        String sessionId = SessionProvider.getInstance().id;
        // An event counts only if it has this session's id, type automaton_log, an inner type of
        // state_transition and a message containing the " -> [" arrow; other log messages are left
        // out.
        for (DocumentSnapshot event : FirebaseFirestore.getInstance().collection("prod_events").get().getResult().getDocuments()) {
            Map<String, Object> data = event.getData();
            Map<?, ?> values = (Map<?, ?>) data.get("values");
            if (sessionId.equals(data.get("sessionId")) && "automaton_log".equals(data.get("type"))
                    && "state_transition".equals(values.get("type")) && ((String) values.get("message")).contains(" -> [")) {
                transitions.add((String) values.get("message"));
            }
        }
        return transitions;
    }

    /** Runs the main looper until these transitions are saved in this order; returns all that are saved */
    public static List<String> waitFor(String... expected) throws InterruptedException {
        // The deadline is 30 s of wall-clock time, while each pass moves the main looper on by 100
        // ms. The 10 ms sleep gives threads other than this one time to run.
        long end = System.currentTimeMillis() + 30000;
        while (!inOrder(transitions(), expected) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The message lists the expected transitions and all saved ones, so a timeout shows where
        // the sequence stopped.
        assertTrue(Arrays.toString(expected) + " in " + transitions(), inOrder(transitions(), expected));
        return transitions();
    }

    /**
     * Checks that expected is a subsequence of transitions: each entry is searched for only after
     * the match of the one before, so repeats must match distinct entries. For [A, B, A, C] with
     * expected [A, C], A is found at 0 (from becomes 1) and C at index 2 of [B, A, C] (from
     * becomes 4), giving true. Expected [C, A] finds C but no A after it, giving false, and an
     * empty expected gives true.
     */
    private static boolean inOrder(List<String> transitions, String... expected) {
        int from = 0;
        for (String transition : expected) {
            int index = transitions.subList(from, transitions.size()).indexOf(transition);
            if (index < 0) {
                return false;
            }
            from += index + 1;
        }
        return true;
    }

    @Test
    public void connectHandshakeRecipeCommandsAndQuitEndDone() throws Exception {
        showAndJoinWifi();

        List<String> transitions = waitFor(
                "Disconnected -> [OnConnected] -> Connected",
                "Connected -> [OnAppairing] -> Appairing",
                // the handshake's success: the device lacks the recipe, which is uploaded
                "Appairing -> [OnMessageReceived] -> Appaired",
                "Appaired -> [OnRecipeSent] -> Ready",
                "Ready -> [OnMessageReceived] -> RunningCommand",
                "RunningCommand -> [OnMessageReceived] -> Ready",
                "Ready -> [OnDone] -> Quitting",
                "Quitting -> [OnMessageReceived] -> Done");
        // After the upload, the server holds the recipe under this id.
        assertTrue(device.hasRecipe("b9fc102cbae8335d0c91880e67586e82"));
        // lift once, swing twice (one repeat)
        assertEquals(3, Collections.frequency(transitions, "RunningCommand -> [OnMessageReceived] -> Ready"));
        assertEquals(1, module.getCommands().get(1).getRepeat()); // the module keeps its repeat for the next play
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.fab_continue).getVisibility());
    }

    @Test
    public void handshakeErrorWaitsThenRetries() throws Exception {
        // With both recipe fields null, the handshake reply sends the module to
        // WaitingToRetryAppairing, from which it returns to Appairing without any further step
        // from the test.
        module.setRecipeId(null);
        module.setRecipe(null);
        // the phone is already on the module's Wi-Fi when the module shows
        joinWifi(module);
        controller.get().show(AutomatonModuleFragment.newInstance("s1", module._id));

        waitFor("Appairing -> [OnMessageReceived] -> WaitingToRetryAppairing",
                "WaitingToRetryAppairing -> [OnAppairing] -> Appairing");
    }

    @Test
    public void aModuleWithoutWifiConnectsOnTheNetworkThePhoneIsOn() throws Exception {
        // With no Wi-Fi set, joinWifi is never called, yet the module still reaches Connected.
        module.setWifi(null);
        controller.get().show(AutomatonModuleFragment.newInstance("s1", module._id));
        waitFor("Disconnected -> [OnConnected] -> Connected");
    }
}
