package net.melvirix.android.jade.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;

import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FitnessSessionActivityTest {

    private static final long START = 1_600_000_000_000L;

    /** What the device's sensors recorded: one point a minute into the session, one value each. */
    private static DataSet recorded(DataType dataType, Field field, float... values) {
        DataSet dataSet = new DataSet(dataType);
        for (int i = 0; i < values.length; i++) {
            DataPoint point = new DataPoint(dataType, START + (i + 1) * 60000L, TimeUnit.MILLISECONDS);
            point.getValue(field).setFloat(values[i]);
            dataSet.add(point);
        }
        return dataSet;
    }

    @Test
    public void sessionDataPointsShowAsItsFigures() throws InterruptedException {
        DataProvider.setFitnessSession(new Session.Builder().setName("Harbour run").setIdentifier("harbour-run")
                .setActivity(FitnessActivities.RUNNING).setStartTime(START, TimeUnit.MILLISECONDS)
                .setEndTime(START + TimeUnit.MINUTES.toMillis(30), TimeUnit.MILLISECONDS).build());
        Fitness.HistoryApi.insertData(recorded(DataType.TYPE_DISTANCE_DELTA, Field.FIELD_DISTANCE, 600, 900));
        Fitness.HistoryApi.insertData(recorded(DataType.TYPE_CALORIES_EXPENDED, Field.FIELD_CALORIES, 80, 40));
        Fitness.HistoryApi.insertData(recorded(DataType.TYPE_SPEED, Field.FIELD_SPEED, 2.5f, 3.5f));
        Fitness.HistoryApi.insertData(recorded(DataType.TYPE_STEP_COUNT_DELTA, Field.FIELD_STEPS, 1000, 1200));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        FitnessSessionActivity activity = Robolectric.buildActivity(FitnessSessionActivity.class).setup().get();
        ViewGroup info = activity.findViewById(R.id.info_container);
        // the Fit client connects, then the figures are read
        for (int i = 0; i < 100 && !Start.texts(info).contains("1.50 km"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals("Harbour run", ((TextView) activity.findViewById(R.id.session_name)).getText().toString());
        String[] figures = {"0:30:00", "1.50 km", "120 cal", "10.8 km/h", "2200"};
        assertEquals(figures.length, info.getChildCount());
        for (int i = 0; i < figures.length; i++) {
            assertEquals(figures[i], ((TextView) info.getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
        }
    }
}
