/*
 * Checks that DataProvider's static progression holds the current experience, the score with its
 * maximum, and the tracks until resetProgression clears them. The test resets first because this
 * state outlives each test.
 */
package net.melvirix.android.jade.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.check.CodeCheck;
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.provider.gson.ExperienceGsonTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void progressionIsKeptAcrossReads() {
        DataProvider.resetProgression();
        DataProvider.setCurrentExperience(ExperienceGsonTest.readExperience("exp-old-town"));

        Experience experience = DataProvider.getCurrentExperience();
        assertEquals("exp-old-town", experience._id);
        // The first track of this experience must read as a NormalTrack whose first point has a
        // code check.
        NormalTrack track = (NormalTrack) experience.tracks.get(0);
        assertEquals("1642", ((CodeCheck) track.points.get(0).check).getCode());
        assertEquals(45.50425, track.points.get(0).location.getLatitude(), 1e-9);

        // The max score grows by the points that could be won, and never stays below the score
        DataProvider.addToScore(10, 20);
        assertEquals(10, DataProvider.getScore());
        assertEquals(20, DataProvider.getMaxScore());
        DataProvider.addToScore(5, 0);
        // Passing 0 as the second value still raises the max from 20 to 25.
        assertEquals(15, DataProvider.getScore());
        assertEquals(25, DataProvider.getMaxScore());
        DataProvider.setScore(30, 25);
        assertEquals(30, DataProvider.getScore());
        // setScore(30, 25) leaves a max of 30, the score, rather than 25.
        assertEquals(30, DataProvider.getMaxScore());

        // A reset forgets the tracks read before it
        LinkedHashMap<String, Track> tracks = new LinkedHashMap<>();
        tracks.put(track._id, track);
        DataProvider.setTracks(tracks);
        DataProvider.resetProgression();
        // resetProgression also empties the tracks given to setTracks.
        assertNull(DataProvider.getTrack(track._id));
    }
}
