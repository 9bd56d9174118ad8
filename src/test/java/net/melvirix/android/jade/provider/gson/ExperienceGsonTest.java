/*
 * Checks that the app's Gson turns the sample experience JSON into the right subclasses and
 * values. readExperience, which other tests also use to load the same data, parses one file from a
 * path relative to the working directory. The main test walks three experiences, mapping each
 * track's type string and each check's CheckTypes value to the class that must result, and
 * requires every module to be a subclass of Module. It then checks single fields of the old-town
 * experience and the first modules of scenarios in all three.
 */
package net.melvirix.android.jade.provider.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.Scenario;
import net.melvirix.android.jade.models.check.CheckTypes;
import net.melvirix.android.jade.models.check.CodeCheck;
import net.melvirix.android.jade.models.check.ImageCheck;
import net.melvirix.android.jade.models.check.QRCodeCheck;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.models.tracks.AdventureTrack;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
import net.melvirix.android.jade.models.tracks.FitnessTrack;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.models.tracks.MapTrack;
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;
import net.melvirix.android.jade.models.tracks.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperienceGsonTest {

    /** An experience of the sample data that the experience server stand-in serves, read with the app's Gson. */
    public static Experience readExperience(String experienceId) {
        // The path is relative, so the tests must run from the directory that holds stubs.
        File file = new File("stubs/experienceserver/data/prod/" + experienceId + ".json");
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Reading with the app's Gson rather than a plain one is what the subclass checks
            // below exercise.
            return JADEApplication.getGson().fromJson(reader, Experience.class);
        } catch (IOException e) {
            // Wrapping the IOException, including the one for an absent file, lets callers use
            // this without a throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void experiencesReadIntoTheClassesTheirTypesName() {
        Map<String, Class<? extends Track>> trackClasses = new HashMap<>();
        trackClasses.put("normal", NormalTrack.class);
        // Two type names read into the same class.
        trackClasses.put("qrcode_visit", NormalTrack.class);
        trackClasses.put("fitness", FitnessTrack.class);
        trackClasses.put("adventure", AdventureTrack.class);
        trackClasses.put("photo_hunt", PhotoHuntTrack.class);
        trackClasses.put("chase", ChaseTrack.class);
        trackClasses.put("horde", HordeTrack.class);
        Map<CheckTypes, Class<?>> checkClasses = new HashMap<>();
        checkClasses.put(CheckTypes.CODE, CodeCheck.class);
        checkClasses.put(CheckTypes.QRCODE, QRCodeCheck.class);
        checkClasses.put(CheckTypes.IMAGE, ImageCheck.class);

        for (String id : new String[]{"exp-old-town", "exp-park", "exp-harbour"}) {
            Experience experience = readExperience(id);
            for (Track track : experience.tracks) {
                // A type absent from the map gives null and fails; the type string serves as the
                // failure message.
                assertSame(track.type, trackClasses.get(track.type), track.getClass());
                // Only map tracks with a points list are searched for checks, and points without a
                // check are skipped.
                if (track instanceof MapTrack && ((MapTrack) track).points != null) {
                    for (MapPoint point : ((MapTrack) track).points) {
                        if (point.check != null) {
                            assertSame(checkClasses.get(point.check.getType()), point.check.getClass());
                        }
                    }
                }
            }
            for (Scenario scenario : experience.scenarios.values()) {
                for (Module module : scenario.modules) {
                    // A module read as the plain Module class fails, with its type as the message.
                    assertNotSame(module.type, Module.class, module.getClass());
                }
            }
        }

        Experience experience = readExperience("exp-old-town");
        assertEquals(45.50455, experience.location.getLatitude(), 1e-9);
        // updatedAt is read into a Date and compared by its exact millisecond count.
        assertEquals(1796032800000L, experience.updatedAt.getTime());
        NormalTrack track = (NormalTrack) experience.tracks.get(0);
        assertEquals(-73.5574, track.points.get(0).location.getLongitude(), 1e-9);
        assertEquals("sc-fountain", track.points.get(0).check.getScenario());
        assertSame(MarkdownModule.class, experience.scenarios.get("sc-welcome").modules.get(1).getClass());
        assertSame(MCQModule.class, experience.scenarios.get("sc-fountain").modules.get(0).getClass());
        // values().iterator().next() takes the first scenario in the map's iteration order.
        assertSame(PhotoModule.class, readExperience("exp-park").scenarios.values().iterator().next().modules.get(0).getClass());
        assertSame(SlasherModule.class, readExperience("exp-harbour").scenarios.values().iterator().next().modules.get(0).getClass());
    }
}
