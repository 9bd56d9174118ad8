/*
 * Tests the experience list screen against the data that the server serves from files under
 * TestJADEApplication.dataFolder(), one folder per environment. Before each test, passTheGates
 * sets the terms, download-warning, permission, continue and download state, so the list opens
 * directly. Helpers launch the screen, poll the main looper until a condition holds, read the card
 * names on the shown tab, build a ten-experience "test" environment and drag range-bar thumbs. The
 * tests cover ordering, empty states, the map tab, filters, the test-mode shake switch and deep
 * links that narrow the data path.
 */
package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.TestJADEApplication;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.service.download.DownloadProgress;
import net.melvirix.android.jade.ui.fragments.experience.ExperienceMapFragment;
import net.melvirix.android.jade.ui.widgets.rangebar.RangeBar;
import net.melvirix.android.jade.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The experience list screen from its launch helper, on the experience server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp") // a screen tall enough for every card
public class ExperiencesActivityTest {

    /**
     * The Robolectric application, used for preferences, permissions and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void passTheGates() {
        // Marks terms version 2 as accepted and the download warning as shown, so neither prompt
        // stands between launch and the list.
        PrefUtils.setAcceptedTOSVersion(app, 2);
        PrefUtils.setDisplayedDownloadWarning(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DataProvider.markShouldContinue(false);
        // No stored download progress, so progress left by another test cannot reorder the cards.
        DataProvider.setDownloads(null);
    }

    static ExperiencesActivity launch(Intent intent) {
        // setup takes the screen through create, start, resume and becoming visible.
        return Robolectric.buildActivity(ExperiencesActivity.class, intent).setup().get();
    }

    /** Runs the main looper, waiting for the server, until done (at most 15 seconds). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 15 seconds of real time. The body runs at least once, so even a
        // condition that already holds idles the looper once. Each round advances the looper 500
        // ms, then sleeps 50 ms so that background work, such as server replies, can post its
        // results. On timeout it returns quietly and the caller's assertion reports the state.
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The view of the shown tab. */
    static View tab(ExperiencesActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The pager adapter keeps track of the current fragment, and that fragment's view is the
        // visible tab.
        Fragment fragment = ((ExperiencesActivity.SectionsPagerAdapter) pager.getAdapter()).getCurrentFragment();
        return fragment.getView();
    }

    /** The names on the shown tab's cards, in their order. */
    static List<String> cards(ExperiencesActivity activity) {
        RecyclerView list = tab(activity).findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Counts only the children laid out on screen, which is why the class asks for a screen
        // tall enough for every card.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.experience_name)).getText().toString());
        }
        return names;
    }

    static boolean refreshing(ExperiencesActivity activity) {
        return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
    }

    /** The cards once the list shows the given number of them. */
    static List<String> cards(ExperiencesActivity activity, int count) throws InterruptedException {
        // Waits until exactly count cards are laid out; on timeout it returns whatever is shown,
        // so the assertion can print it.
        await(() -> cards(activity).size() == count);
        return cards(activity);
    }

    /**
     * The server's "test" environment: ten experiences "Park run 0".."City quest 9" (even: park, odd: city), the
     * first seven in English and the last three in French, experience i being i + 1 km long and lasting 30 (i + 1) min.
     */
    static void serveTestEnvironment() throws IOException {
        // Each "test" experience is a copy of prod/exp-park.json, written into a folder named
        // after the environment.
        File folder = new File(TestJADEApplication.dataFolder(), "test");
        folder.mkdirs();
        String park = new String(Files.readAllBytes(new File(TestJADEApplication.dataFolder(), "prod/exp-park.json").toPath()),
                StandardCharsets.UTF_8);
        for (int i = 0; i < 10; i++) {
            JsonObject experience = JsonParser.parseString(park).getAsJsonObject();
            experience.addProperty("_id", "exp-" + i);
            experience.addProperty("name", (i % 2 == 0 ? "Park run " : "City quest ") + i);
            // Only these fields change. For example, i = 3 gives exp-3, "City quest 3", en, 4 km,
            // 120 min and order 3.
            experience.remove("description");
            experience.addProperty("locale", i < 7 ? "en" : "fr");
            experience.addProperty("length", i + 1);
            experience.addProperty("duration", 30 * (i + 1));
            experience.addProperty("order", i);
            Files.write(new File(folder, "exp-" + i + ".json").toPath(), experience.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Drags a range bar's thumb from one tick to another. */
    static void drag(RangeBar bar, int from, int to) {
        // The thumb sits within a 10 dp margin at each end, and a tick's x is radius plus the
        // inner width times tick / tickEnd. With a width of 400 px, density 1 and tickEnd 10, tick
        // 5 lands at 10 + 380 × 5 / 10 = 200.
        float radius = 10 * bar.getResources().getDisplayMetrics().density;
        float[] x = new float[2];
        int[] ticks = {from, to};
        for (int i = 0; i < 2; i++) {
            x[i] = radius + (bar.getWidth() - 2 * radius) * ticks[i] / bar.getTickEnd();
        }
        long now = SystemClock.uptimeMillis();
        // Down at the start tick, then a move and an up at the target 100 ms apart, all at y = 10
        // px.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x[0], 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x[1], 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x[1], 10, 0));
    }

    @Test
    public void listShowsTheServersExperiencesDownloadsFirstThenByOrderAndPullToRefreshSyncsFirestore() throws InterruptedException {
        DownloadProgress download = new DownloadProgress();
        download._id = "exp-harbour";
        download.downloadedFiles = 1;
        download.totalFiles = 4;
        // The harbour has a download under way (1 of 4 files, 25 percent), which puts it first
        // although the others come by order.
        DataProvider.setDownloads(new LinkedHashMap<>(Collections.singletonMap(download._id, download)));
        ExperiencesActivity activity = launch(ExperiencesActivity.getLaunchIntent(app));

        assertEquals(Arrays.asList("Alerte au port", "Old Town Walk", "Garden Games"), cards(activity, 3));
        // its download's progress on its card
        RecyclerView list = tab(activity).findViewById(android.R.id.list);
        assertEquals(25, ((ProgressBar) list.getChildAt(0).findViewById(android.R.id.progress)).getProgress());

        // a write made offline is sent when the list is pulled
        FirebaseFirestore.getInstance().disableNetwork();
        Task<Void> write = FirebaseFirestore.getInstance().collection("prod_events").document().set(
                Collections.singletonMap("type", "test"), SetOptions.merge());
        activity.onRefresh();
        await(() -> write.isComplete() && activity.findViewById(R.id.firestore_sync_progress).getVisibility() != View.VISIBLE);
        assertTrue(write.isSuccessful());
        // The refresh keeps the same three cards.
        assertEquals(3, cards(activity).size());
    }

    @Test
    public void emptyViewWhenTheServerHasNoExperience() throws InterruptedException {
        // The "staging" environment serves no experiences.
        PrefUtils.setEnvironment(app, "staging");
        ExperiencesActivity activity = launch(ExperiencesActivity.getLaunchIntent(app));
        await(() -> !refreshing(activity));
        assertTrue(tab(activity).findViewById(android.R.id.empty).isShown());
        assertEquals(0, cards(activity).size());
    }

    @Test
    public void emptyViewWhenTheServerIsUnreachable() throws InterruptedException {
        // Nothing listens on port 1, so loading fails and the list must fall back to its empty
        // view.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PrefUtils.PREF_API_BASE_URL, "http://localhost:1/api/").apply();
        ExperiencesActivity activity = launch(ExperiencesActivity.getLaunchIntent(app));
        await(() -> !refreshing(activity));
        assertTrue(tab(activity).findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void mapTabShowsTheExperiencesAsMarkersAndACardOpensItsDetails() throws InterruptedException {
        ExperiencesActivity activity = launch(ExperiencesActivity.getLaunchIntent(app));
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView list = tab(activity).findViewById(android.R.id.list);
        await(() -> list.getAdapter().getItemCount() == 3);

        MapView map = tab(activity).findViewById(R.id.map);
        List<String> markers = new ArrayList<>();
        // The callback collects each marker's experience id; idle lets it run, and the ids are
        // sorted because the order of the source's features is not checked.
        map.getMapAsync(mapboxMap -> {
            GeoJsonSource source = mapboxMap.getStyle().getSourceAs(ExperienceMapFragment.MARKER_SOURCE);
            for (Feature feature : source.querySourceFeatures(null)) {
                markers.add(feature.getStringProperty(ExperienceMapFragment.PROPERTY_EXPERIENCE));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Collections.sort(markers);
        assertEquals(Arrays.asList("exp-harbour", "exp-old-town", "exp-park"), markers);

        // the cards scroll sideways: the first one is shown
        assertEquals(Collections.singletonList("Old Town Walk"), cards(activity));
        list.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExperienceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("exp-old-town", details.getStringExtra("experience"));
    }

    @Test
    public void filterShowsFromItsMinimumItemsAndFiltersByTextLocaleLengthAndDuration() throws Exception {
        ExperiencesActivity three = launch(ExperiencesActivity.getLaunchIntent(app));
        cards(three, 3);
        // With three experiences the filter stays hidden; with seven it is shown.
        assertTrue(three.getSupportFragmentManager().findFragmentById(R.id.filter_fragment).isHidden());

        serveTestEnvironment();
        PrefUtils.setEnvironment(app, "test");
        ExperiencesActivity activity = launch(ExperiencesActivity.getLaunchIntent(app));
        // the device's language is the default filter
        assertEquals(Arrays.asList("Park run 0", "City quest 1", "Park run 2", "City quest 3", "Park run 4",
                "City quest 5", "Park run 6"), cards(activity, 7));
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.filter_fragment).isHidden());

        activity.findViewById(R.id.fab_expand).performClick();
        ((TextView) activity.findViewById(R.id.text_input)).setText("RUN");
        assertEquals(Arrays.asList("Park run 0", "Park run 2", "Park run 4", "Park run 6"), cards(activity, 4));

        ViewGroup locales = activity.findViewById(R.id.locale_container);
        // Adding French brings in experiences 7 to 9, of which only 8 is a park run.
        locales.findViewWithTag("fr").performClick();
        assertEquals(Arrays.asList("Park run 0", "Park run 2", "Park run 4", "Park run 6", "Park run 8"), cards(activity, 5));

        // The upper length thumb moves from 10 to 5 km, keeping experiences up to 5 km long (i ≤
        // 4): park runs 0, 2 and 4.
        drag(activity.findViewById(R.id.rangebar_length), 10, 5);
        assertEquals(Arrays.asList("Park run 0", "Park run 2", "Park run 4"), cards(activity, 3));

        // The lower duration thumb moves to 1 h, dropping park run 0 (30 min); 2 lasts 90 min and
        // 4 lasts 150 min.
        drag(activity.findViewById(R.id.rangebar_duration), 0, 1);
        assertEquals(Arrays.asList("Park run 2", "Park run 4"), cards(activity, 2));
        // The filter summary restates each setting: the text, both locales, 0 to 5 km and 1 to 5
        // h.
        assertEquals(Arrays.asList("Filters", "RUN", "EN|FR", "0 - 5 km", "1 - 5 h"),
                Start.texts(activity.findViewById(R.id.filter_container)));
    }

    @Test
    public void inTestModeAShakeSwitchesTheEnvironment() throws Exception {
        serveTestEnvironment();
        // Test mode turns on shake detection, and the registered accelerometer gives the screen a
        // sensor to listen to.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PrefUtils.PREF_TEST_MODE, true).apply();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ExperiencesActivity activity = launch(ExperiencesActivity.getLaunchIntent(app));
        cards(activity, 3);

        // shaken back and forth until the dialog shows
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    new float[]{i % 2 == 0 ? 100 : -100, 0, 9.8f}).build();
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        // Item 0 picks the Test environment, as the toast confirms, and the list reloads to its
        // seven English experiences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Environment: Test", ShadowToast.getTextOfLatestToast());
        assertEquals(7, cards(activity, 7).size());
    }

    @Test
    public void siteAndBundleDeepLinksLoadThatDataPath() throws InterruptedException {
        // A site link narrows the list to that site's one experience, and a bundle link to its
        // two, in the bundle's order.
        assertEquals(Collections.singletonList("Alerte au port"), cards(launch(deepLink("jade://site/site-old-port")), 1));
        assertEquals(Arrays.asList("Garden Games", "Alerte au port"), cards(launch(deepLink("jade://bundle/bundle-family")), 2));
        // the data path stays for the next starts, until a link without an id
        assertEquals(2, cards(launch(ExperiencesActivity.getLaunchIntent(app)), 2).size());
        assertEquals(3, cards(launch(deepLink("jade://site/")), 3).size());
    }

    /** The app's screen that opens a link, with the link. */
    private Intent deepLink(String uri) {
        // Resolves the screen whose intent filter accepts the link, then names it explicitly so
        // that Robolectric builds that screen.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo screen = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(app, screen.activityInfo.name);
    }
}
