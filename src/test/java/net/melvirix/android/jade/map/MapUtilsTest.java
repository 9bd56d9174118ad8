/*
 * Checks the map helpers: converting map points to Android Locations for distances, building a geo
 * view intent for a labelled place, and drawing a view into a symbol bitmap sized by its
 * measurement.
 */
package net.melvirix.android.jade.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

    @Test
    public void locationsOfMapPointsGiveDistancesAndTheMapIntentShowsThePlace() {
        Location start = MapUtils.createLocation(new LatLng(45.0, 4.8));
        Location end = MapUtils.createLocation(new LatLng(45.01, 4.8));
        // 0.01 degree of latitude at the same longitude comes to about 1111.5 m, within 2 m.
        assertEquals(1111.5, start.distanceTo(end), 2);

        Intent intent = MapUtils.generateMapIntent(new LatLng(45.5, 4.8), "Old town");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("geo", intent.getData().getScheme());
        // Coordinates are written with six decimals, once as the place and once in the query, with
        // the label in parentheses after them.
        assertEquals("45.500000,4.800000?q=45.500000,4.800000(Old town)", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void symbolBitmapHasTheSizeOfTheView() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Point");
        view.setPadding(10, 20, 10, 20);

        Bitmap bitmap = SymbolGenerator.generate(view);
        // The view was never laid out, so these measured sizes are only nonzero because generate
        // measured it.
        assertEquals(view.getMeasuredWidth(), bitmap.getWidth());
        assertEquals(view.getMeasuredHeight(), bitmap.getHeight());
        // 20 px of padding above and below make 40, so a larger height shows the text's line was
        // measured in.
        assertTrue(bitmap.getHeight() > 40);
    }
}
