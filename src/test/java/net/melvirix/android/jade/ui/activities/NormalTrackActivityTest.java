/*
 * Tests the ordinary track screen and provides the helpers that the other track tests import.
 * startTrack walks a player from the experience details screen, through the terms and the welcome
 * scenario, to the track intent. open builds that screen, registers it for closeOpened and waits
 * for its map style. moveTo, tap and the beacon scan feed the screen input, while markers, opened
 * and nextScreen read back what it drew or started. The tests share static DataProvider state,
 * whose progression startTrack resets first.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.beacon.BluetoothClient;
import net.melvirix.android.jade.models.Action;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NormalTrackActivityTest {

    /** Runs the main looper until the condition holds (server data comes on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of real time. When it passes the method simply returns, so callers
        // check the condition themselves afterwards.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each round advances the looper's clock by 100 ms so delayed messages run, then
            // sleeps 20 ms of real time so background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The next screen of the app that the activity started; the system's screens are skipped. */
    static Intent nextScreen(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /**
     * Starts a new session of the experience from its details screen as a player does (the terms accepted, the
     * welcome scenario played to its end, ending with a load_track action when trackId is not the start track) and
     * returns the intent of the track screen that ExperienceDetailsActivity.loadTrack started.
     */
    static Intent startTrack(String experienceId, String trackId) throws InterruptedException {
        DataProvider.resetProgression(); // a first visit: no session of an earlier test to continue
        LinkedHashMap<String, DownloadProgress> downloads = new LinkedHashMap<>();
        DownloadProgress downloaded = new DownloadProgress();
        downloaded._id = experienceId;
        // Only this experience is listed, marked DOWNLOADED, which replaces whatever downloads an
        // earlier test stored.
        downloaded.state = DownloadProgress.State.DOWNLOADED;
        downloads.put(experienceId, downloaded);
        DataProvider.setDownloads(downloads);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        ExperienceDetailsActivity details = Robolectric.buildActivity(ExperienceDetailsActivity.class,
                ExperienceDetailsActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), experienceId)).setup().get();
        View play = details.findViewById(R.id.fab_continue);
        // If the button never becomes fully opaque, waitFor gives up after 10 s and the click
        // still goes ahead.
        waitFor(() -> play.getAlpha() == 1f);
        play.performClick();
        Intent terms = nextScreen(details);
        // When play starts any screen other than the terms, that intent is returned as the track
        // screen and trackId is ignored.
        if (!ExperienceTOSActivity.class.getName().equals(terms.getComponent().getClassName())) {
            return terms; // no terms nor welcome: the start track opens
        }
        // The terms are accepted by returning OK with the single checkbox "tos" ticked.
        shadowOf(details).receiveResult(terms, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("checkboxes", new ArrayList<>(Arrays.asList("tos"))));
        Intent welcome = nextScreen(details);
        assertEquals(ScenarioActivity.class.getName(), welcome.getComponent().getClassName());
        // The load_track action is queued before the welcome scenario's result is delivered, so it
        // is already pending when the details screen handles that result. With a null trackId
        // nothing is queued and the start track opens.
        if (trackId != null) {
            Action loadTrack = new Action();
            loadTrack.type = Action.ACTION_LOAD_TRACK;
            loadTrack.track = trackId;
            DataProvider.addPendingActions(new ArrayList<>(Arrays.asList(loadTrack)));
        }
        shadowOf(details).receiveResult(welcome, Activity.RESULT_OK, null);
        Intent track = nextScreen(details);
        assertNotNull(track);
        return track;
    }

    /** The map stand-in of the track screen. */
    static MapboxMap map(Activity activity) {
        // A one-element array lets the lambda store the map. Idling the looper delivers the
        // callback, and the method returns null if the callback never came.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A finger's tap on the map where the place is shown. */
    static void tap(Activity activity, double latitude, double longitude) {
        PointF point = map(activity).getProjection().toScreenLocation(new LatLng(latitude, longitude));
        View mapView = activity.findViewById(R.id.map);
        // A down at 0 ms and an up at 10 ms on the same pixel, with no move between them, make a
        // tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The points of the markers on the map. */
    static List<String> markers(Activity activity) {
        List<String> points = new ArrayList<>();
        GeoJsonSource source = map(activity).getStyle().getSourceAs("marker-source");
        for (Feature feature : source.querySourceFeatures(null)) {
            points.add(feature.getStringProperty("point"));
        }
        return points;
    }

    /** The player's position, as the device's GPS gives it a few seconds after the last one. */
    static void moveTo(double latitude, double longitude) {
        // Advancing the looper 2 s first gives the fix a later time than the previous one; its
        // wall and elapsed-realtime clocks are read after that advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5 m accuracy makes the fix a precise one.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The test classes that open screens through open share this list, which is why each of them
     * calls closeOpened after every test.
     */
    private static final List<ActivityController<?>> openScreens = new ArrayList<>();

    /** Opens a track screen and waits for its map, if any; close() ends it after the test. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The screen is registered before the wait, so it is destroyed after the test even when
        // its map never gets a style.
        openScreens.add(controller);
        // Screens without a map view pass at once; the others wait until their map's style has
        // loaded.
        waitFor(() -> controller.get().findViewById(R.id.map) == null || map(controller.get()).getStyle() != null);
        return controller;
    }

    static ActivityController<NormalTrackActivity> open(Intent intent) throws InterruptedException {
        return open(NormalTrackActivity.class, intent);
    }

    /** Ends the opened track screens, whose beacon scan and location listeners would outlive the test otherwise. */
    @After
    public void close() {
        closeOpened();
    }

    static void closeOpened() {
        for (ActivityController<?> controller : openScreens) {
            controller.destroy();
        }
        // Cleared so the next test starts with no screens left over from this one.
        openScreens.clear();
    }

    /** The scenario or point check screen that was started last, as "Class:id". */
    static String opened(Activity activity) {
        String opened = null;
        // Every started intent is consumed and only the last one is kept, so a later call sees
        // only newer screens; null means nothing was started.
        for (Intent intent = nextScreen(activity); intent != null; intent = nextScreen(activity)) {
            // The scenario extra takes precedence, then the point-check state extra; with neither,
            // the result is just the class name.
            String id = intent.hasExtra(ScenarioActivity.EXTRA_SCENARIO) ? intent.getStringExtra(ScenarioActivity.EXTRA_SCENARIO)
                    : intent.getStringExtra(PointCheckActivity.STATE_POINT);
            // For example, ".ui.activities.ScenarioActivity" with scenario "sc-help" gives
            // "ScenarioActivity:sc-help".
            opened = intent.getComponent().getShortClassName().replace(".ui.activities.", "") + (id != null ? ":" + id : "");
        }
        return opened;
    }

    @Test
    public void aTappedPointShowsItsCardAndOpensItsCheckOnASecondTapOrFromTheCard() throws InterruptedException {
        NormalTrackActivity activity = open(startTrack("exp-old-town", null)).get();
        assertEquals(Arrays.asList("pt-fountain", "pt-basilica"), markers(activity));

        // The first tap only selects the fountain and shows its card; nothing is started.
        tap(activity, 45.50425, -73.5574);
        List<String> texts = Start.texts(activity.findViewById(R.id.normal_footer));
        assertTrue(texts.toString(), texts.contains("Fountain") && texts.contains("Look for a year carved in stone."));
        assertNull(opened(activity));

        // A second tap on the same point starts its check.
        tap(activity, 45.50425, -73.5574);
        assertEquals("PointCheckActivity:pt-fountain", opened(activity));
        RecyclerView cards = activity.findViewById(android.R.id.list);
        // The card's own button starts the same check again.
        cards.getChildAt(0).findViewById(R.id.fab_continue).performClick();
        assertEquals("PointCheckActivity:pt-fountain", opened(activity));
    }

    @Test
    public void aPointReachedByThePlayerLetsItsCardOpenItsCheck() throws InterruptedException {
        NormalTrackActivity activity = open(startTrack("exp-old-town", null)).get();
        // At this position the basilica is not yet triggered; the next position, closer to it,
        // triggers it.
        moveTo(45.50425, -73.5569);
        assertFalse(((MapPoint) DataProvider.getPoint("pt-basilica")).triggered);

        moveTo(45.50480, -73.5566);
        assertTrue(((MapPoint) DataProvider.getPoint("pt-basilica")).triggered);
        // Reaching the point starts no screen by itself. The check is opened from the basilica's
        // card, the last one in the list.
        assertNull(opened(activity));
        RecyclerView cards = activity.findViewById(android.R.id.list);
        View basilica = cards.getChildAt(cards.getChildCount() - 1);
        assertTrue(Start.texts(basilica).contains("Scan the code by the door."));
        basilica.findViewById(R.id.fab_continue).performClick();
        assertEquals("PointCheckActivity:pt-basilica", opened(activity));
    }

    @Test
    public void twoCheckedPointsRevealTheStatueWhoseBeaconOpensItsCheck() throws InterruptedException {
        ActivityController<NormalTrackActivity> controller = open(startTrack("exp-old-town", null));
        // The scan is stopped and the adapter switched on while the screen is open, so the pause
        // and resume that follow run the screen's lifecycle with Bluetooth enabled.
        BluetoothClient.stopScanning();
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both checks are recorded while the screen is paused. After the resume the markers
        // include the statue.
        controller.pause();
        // the fountain's and the basilica's checks passed
        DataProvider.checkPoint((MapPoint) DataProvider.getPoint("pt-fountain"));
        DataProvider.checkPoint((MapPoint) DataProvider.getPoint("pt-basilica"));
        controller.resume();
        NormalTrackActivity activity = controller.get();
        waitFor(() -> map(activity).getStyle() != null);
        assertEquals(Arrays.asList("pt-fountain", "pt-basilica", "pt-statue"), markers(activity));

        // the statue's beacon (-59 dBm at one metre) heard 1.4 m away
        byte[] advertisement = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, advertisement, 0, head.length);
        // Only the header and this last byte are set; the rest of the 30-byte frame stays zero.
        advertisement[29] = -59;
        ScanResult result = new ScanResult(adapter.getRemoteDevice("D0:2B:1C:4A:10:01"), ScanRecord.parseFromBytes(advertisement), -62, 0);
        // The result goes to every callback registered on the adapter's scanner, as a scan would
        // deliver it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PointCheckActivity:pt-statue", opened(activity));
    }

    @Test
    public void theTagFilterShowsOnlyThePointsOfTheChosenTags() throws InterruptedException {
        NormalTrackActivity activity = open(startTrack("exp-old-town", null)).get();
        ViewGroup tags = activity.findViewById(R.id.tag_container);
        // The old town's points carry two tags in all; clicking the chip whose text is Art leaves
        // only the basilica.
        assertEquals(2, tags.getChildCount());
        for (int i = 0; i < tags.getChildCount(); i++) {
            if ("Art".contentEquals(((TextView) tags.getChildAt(i)).getText())) {
                tags.getChildAt(i).performClick();
            }
        }
        // The markers are read only once the map has a style again.
        waitFor(() -> map(activity).getStyle() != null);
        assertEquals(Arrays.asList("pt-basilica"), markers(activity));
    }

    @Test
    public void theMenuButtonOpensTheHelpScenario() throws InterruptedException {
        NormalTrackActivity activity = open(startTrack("exp-old-town", null)).get();
        activity.findViewById(R.id.fab_menu_item).performClick();
        assertEquals("ScenarioActivity:sc-help", opened(activity));
    }

    @Test
    public void qrTrailPointOpensItsScenarioAndTheQRButtonTheScenarioOfTheScannedCode() throws InterruptedException {
        Intent track = startTrack("exp-old-town", "tr-qr");
        // Loading tr-qr still opens the NormalTrackActivity screen.
        assertEquals(NormalTrackActivity.class.getName(), track.getComponent().getClassName());
        NormalTrackActivity activity = open(track).get();
        // Unlike the first tap on an ordinary point, a tap on the bank plays its scenario at once
        // and marks the point checked.
        tap(activity, 45.50435, -73.5565);
        assertEquals("ScenarioActivity:sc-media", opened(activity));
        assertTrue(((MapPoint) DataProvider.getPoint("pt-bank")).checked);

        activity.findViewById(R.id.fab_qrcode).performClick();
        Intent scan = nextScreen(activity);
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner gets the trail's valid codes. They are compared as a set because their order
        // is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("JADE-BANK", "JADE-COURT")),
                new HashSet<>(scan.getStringArrayListExtra(QRCodeActivity.EXTRA_VALIDE_CODES)));
        // Returning a scanned code opens the scenario tied to that code.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QRCodeActivity.EXTRA_RESULT_CODE, "JADE-COURT"));
        assertEquals("ScenarioActivity:sc-finale", opened(activity));
    }

    @Test
    public void theQRTrailLoadedFromTheOpenTrackKeepsTheTrackScreen() throws InterruptedException {
        ActivityController<NormalTrackActivity> controller = open(startTrack("exp-old-town", null));
        // The load_track action is queued while the screen is paused. The resume handles it and
        // switches the current track without finishing the screen.
        controller.pause();
        Action load = new Action();
        load.type = "load_track";
        load.track = "tr-qr";
        DataProvider.setPendingActions(new LinkedList<>(Collections.singletonList(load)));
        controller.resume();
        assertEquals("tr-qr", DataProvider.getCurrentTrack());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void theVisitTimerOpensTheFinaleWhenItRunsOut() throws InterruptedException {
        ActivityController<NormalTrackActivity> controller = open(startTrack("exp-old-town", null));
        // the fountain's scenario, played over the open track, ends by starting the 30-minute visit timer
        controller.pause();
        // The scenario is played while the track is paused, and clicking its shown view finishes
        // it.
        ScenarioActivity fountain = ScenarioPlayer.play("sc-fountain", "m-fountain-score");
        ScenarioPlayer.shown(fountain).requireView().performClick();
        assertTrue(fountain.isFinishing());
        // back on the track 29 minutes 59 seconds later (the timers run on the wall clock): it runs out a second after
        Experience experience = DataProvider.getCurrentExperience();
        // Moving the start back by 1799 s leaves one second of the 1800 s in 30 minutes.
        experience.timers.get("tm-visit").startTime -= 1799 * 1000;
        DataProvider.setCurrentExperience(experience);
        controller.resume();
        NormalTrackActivity activity = controller.get();
        assertNull(opened(activity));
        // One real second lets the wall clock pass the 30 minutes, and the 5 s of looper time that
        // follow let the screen act on it.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("ScenarioActivity:sc-finale", opened(activity));
    }

    @Test
    public void exitLeavesTheSessionToContinueAndAnEndedSessionGoesBackToTheList() throws InterruptedException {
        ActivityController<NormalTrackActivity> controller = open(startTrack("exp-old-town", null));
        NormalTrackActivity activity = controller.get();
        // Back opens a confirmation dialog, and its positive button exits.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ExperiencesActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        // Exiting leaves the session neither marked to continue nor ended.
        assertFalse(DataProvider.shouldContinue());
        assertFalse(SessionProvider.isSessionEnded());

        // back from a scenario that ended the session
        controller.pause();
        Action end = new Action();
        end.type = Action.ACTION_END_SESSION;
        // An end_session action, queued while paused as a scenario would leave it, is handled on
        // resume.
        DataProvider.addPendingActions(new ArrayList<>(Arrays.asList(end)));
        controller.resume();
        assertEquals(ExperiencesActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(SessionProvider.isSessionEnded());
    }
}
