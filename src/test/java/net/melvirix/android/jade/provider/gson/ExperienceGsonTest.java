package net.melvirix.android.jade.provider.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.check.CheckTypes;
import net.melvirix.android.jade.models.check.CodeCheck;
import net.melvirix.android.jade.models.check.ImageCheck;
import net.melvirix.android.jade.models.check.QRCodeCheck;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExperienceGsonTest {

    public static Experience readExperience() {
        return JADEApplication.getGson().fromJson(new InputStreamReader(
                ExperienceGsonTest.class.getResourceAsStream("/experience.json"), StandardCharsets.UTF_8), Experience.class);
    }

    @Test
    public void experienceReadsIntoTheClassesItsTypesName() {
        Experience experience = readExperience();

        assertEquals(45.5, experience.location.getLatitude(), 1e-9);
        assertEquals(1796032800000L, experience.updatedAt.getTime());

        List<Module> modules = experience.scenarios.get("s1").modules;
        assertSame(MarkdownModule.class, modules.get(0).getClass());
        assertEquals(10, ((MCQModule) modules.get(1)).points);
        assertSame(PhotoModule.class, modules.get(2).getClass());
        assertSame(Module.class, modules.get(3).getClass());

        assertSame(NormalTrack.class, experience.tracks.get(0).getClass());
        assertSame(NormalTrack.class, experience.tracks.get(1).getClass());
        assertEquals(600, ((ChaseTrack) experience.tracks.get(2)).timeLimit);
        assertEquals("h1", ((PhotoHuntTrack) experience.tracks.get(3)).points.get(0)._id);

        NormalTrack track = (NormalTrack) experience.tracks.get(0);
        assertEquals(-73.5, track.northEastBound.getLongitude(), 1e-9);
        List<MapPoint> points = track.points;
        CodeCheck code = (CodeCheck) points.get(0).check;
        assertEquals(CheckTypes.CODE, code.getType());
        assertEquals("1234", code.getCode());
        assertEquals("s1", code.getScenario());
        assertEquals(CheckTypes.QRCODE, ((QRCodeCheck) points.get(1).check).getType());
        assertEquals("door", ((ImageCheck) points.get(2).check).getTarget().getName());
    }
}
