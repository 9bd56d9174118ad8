/*
 * Drives the settings screen, opened through the experience list's settings button, and checks
 * what each setting changes elsewhere. The settings cover the data path, environment and language
 * filter (which experiences are listed), test mode, reporting and device name (what a new session
 * carries), and the two beacon views (scan results in a list and on a map). tap finds a preference
 * by its title in the PreferenceFragment's list and clicks it. type fills the dialog that tap
 * opened and presses OK. Both run the main looper so dialogs and started activities appear before
 * the test goes on.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, opened from the experience list, and what the app does with each setting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp") // a screen tall enough for every card and setting
public class SettingsActivityTest {

    /**
     * The Robolectric application, used for intents, system services and new sessions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void passTheGates() {
        // Reuses the experience list test's setup so the list can open without its entry gates.
        new ExperiencesActivityTest().passTheGates();
    }

    /** The settings screen as the list's settings button opens it. */
    private SettingsActivity openSettings() throws InterruptedException {
        // Builds SettingsActivity from the intent the list actually started, so it gets the same
        // extras as a real tap.
        ExperiencesActivity list = ExperiencesActivityTest.launch(ExperiencesActivity.getLaunchIntent(app));
        list.findViewById(R.id.fab_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Taps the setting with this title. */
    private static void tap(SettingsActivity settings, String title) {
        // The preference fragment sits in android.R.id.content, and its preferences are the items
        // of its ListView.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A linear search by title. getTitle returns a CharSequence, so String.valueOf is used
        // before comparing. Clicking through performItemClick runs the preference's own click
        // handling; idling the looper lets any dialog or activity start. With no match the test
        // fails.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(String.valueOf(((android.preference.Preference) adapter.getItem(i)).getTitle()))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    /** Types the text into the open text setting's dialog and presses OK. */
    private static void type(SettingsActivity settings, String key, String text) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataPathEnvironmentAndLocaleFilterSetTheExperiencesListed() throws Exception {
        SettingsActivity settings = openSettings();
        // Pointing the data path at one site leaves a single experience listed.
        tap(settings, "Data path");
        type(settings, "data_path", "site/site-old-port");
        assertEquals(Collections.singletonList("Alerte au port"),
                ExperiencesActivityTest.cards(ExperiencesActivityTest.launch(ExperiencesActivity.getLaunchIntent(app)), 1));

        ExperiencesActivityTest.serveTestEnvironment();
        tap(settings, "Data path");
        // The data path is cleared so the environment chosen next decides the data.
        type(settings, "data_path", "");
        tap(settings, "Environment");
        // Picks the first environment in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tap(settings, "Filter the experiences by the device's language");
        // all ten of the test environment, French ones too
        assertEquals(10, ExperiencesActivityTest.cards(ExperiencesActivityTest.launch(ExperiencesActivity.getLaunchIntent(app)), 10).size());
    }

    @Test
    public void testModeReportingAndDeviceNameGoIntoTheSession() throws Exception {
        SettingsActivity settings = openSettings();
        // Each tap toggles a checkbox setting. The assertions below show test mode ends up on and
        // reporting off.
        tap(settings, "Test mode");
        tap(settings, "Session reporting");
        tap(settings, "Device name");
        type(settings, "device_name", "Kiosk 3");

        SessionProvider.initSession(app, ExperienceGsonTest.readExperience("exp-park"), new ArrayList<>());
        assertTrue(SessionProvider.getInstance().test);
        assertFalse(SessionProvider.getInstance().report);
        assertFalse(SessionProvider.isSessionAlive());
        assertEquals("Kiosk 3", SessionProvider.getInstance().metadata.deviceName);
        // Clears the session this test created.
        SessionProvider.resetSession();
    }

    /** An iBeacon advertisement: flags, then Apple's structure with the UUID, major 1, minor 2, -59 dBm at 1 m. */
    private static byte[] iBeacon(String uuid) {
        byte[] data = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00, 0x01, 0x00, 0x02, (byte) -59};
        // Removing the dashes leaves 32 hex digits. Each pair is parsed in base 16 into one of the
        // 16 bytes from index 9 on, replacing the zeros there. For example "f7" parses to 247,
        // which the byte cast turns into -9. A UUID with fewer digits makes substring throw.
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            data[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    @Test
    public void beaconViewsListTheBeaconsInRangeAndShowTheExperiencesOnTheMap() throws Exception {
        SettingsActivity settings = openSettings();
        // a started experience with the beacon "Basilica door"; the scanner hears it and another one
        DataProvider.setCurrentExperience(ExperienceGsonTest.readExperience("exp-old-town"));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both scan results below need a Bluetooth adapter that reports itself as enabled.
        shadowOf(adapter).setEnabled(true);
        for (String mac : new String[]{"D0:2B:1C:4A:10:01", "D0:2B:1C:4A:10:99"}) {
            // Both devices advertise the same UUID, with RSSI -59 and timestamp 0; only their
            // addresses differ.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(mac),
                    ScanRecord.parseFromBytes(iBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e")), -59, 0));
        }

        tap(settings, "Beacons");
        // Tapping Beacons starts another SettingsActivity, built here from the started intent.
        ActivityController<SettingsActivity> beaconList = Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Start.texts(beaconList.get().getWindow().getDecorView());
        // The experience names its beacon at the first address, so that one is listed by name. The
        // unknown one is listed by its address.
        assertTrue(texts.toString(), texts.contains("Basilica door - 1") && texts.contains("D0:2B:1C:4A:10:99 - 1"));
        beaconList.pause();

        tap(settings, "Beacon map");
        ActivityController<SettingsActivity> beaconMap = Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> mapped = new ArrayList<>();
        ((MapView) beaconMap.get().findViewById(R.id.map)).getMapAsync(map -> {
            for (Feature feature : map.getStyle().<GeoJsonSource>getSourceAs("beacon-source").querySourceFeatures(null)) {
                // heard in the last minute
                mapped.add(feature.getStringProperty("beacon") + (feature.getNumberProperty("age").longValue() < 60000 ? " heard" : ""));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Only the experience's own beacon is mapped, and its age is under 60000 ms.
        assertEquals(Collections.singletonList("D0:2B:1C:4A:10:01 heard"), mapped);
        beaconMap.pause();
        // Once the map screen is paused, no scan callback is left registered on the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Clears the current experience set for this test.
        DataProvider.setCurrentExperience(null);
    }
}
