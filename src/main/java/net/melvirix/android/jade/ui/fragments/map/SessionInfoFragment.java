/*
 * Shows one session's name, elapsed time, distance, speed, calories and average speed in text
 * views inflated from a layout. Each setter stores its value and redraws every field through
 * reloadInfo, which does nothing until the view exists; onViewCreated then finds the views and
 * draws whatever was stored, so setters may be called before or after the view is created.
 */
package net.melvirix.android.jade.ui.fragments.map;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.melvirix.android.jade.R;

public class SessionInfoFragment extends Fragment {

    private TextView mNameTextView;
    private TextView mTimeTextView;
    private TextView mDistanceTextView;
    private TextView mSpeedTextView;
    private TextView mCaloriesTextView;
    private TextView mAvgSpeedTextView;

    /**
     * Values live in fields so they outlast calls made before the views exist and are redrawn
     * together.
     */
    private String mName;
    private long mTime;
    private float mDistance;
    private float mSpeed;
    private float mCalories;
    private float mAvgSpeed;

    public SessionInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_session_info, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNameTextView = view.findViewById(R.id.session_name);
        mTimeTextView = view.findViewById(R.id.session_time);
        mDistanceTextView = view.findViewById(R.id.session_distance);
        mSpeedTextView = view.findViewById(R.id.session_speed);
        mCaloriesTextView = view.findViewById(R.id.session_calories);
        mAvgSpeedTextView = view.findViewById(R.id.session_avg_speed);

        // Draws any values set before the view was created.
        reloadInfo();
    }

    public void setName(String name) {
        mName = name;
        reloadInfo();
    }

    public void setTime(long time) {
        mTime = time;
        reloadInfo();
    }

    public void setDistance(float distance) {
        mDistance = distance;
        reloadInfo();
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        reloadInfo();
    }

    public void setCalories(float calories) {
        mCalories = calories;
        reloadInfo();
    }

    public void setAvgSpeed(float avgSpeed) {
        mAvgSpeed = avgSpeed;
        reloadInfo();
    }

    private String formatTime(long timeMs) {
        // Splits milliseconds into whole hours, minutes and seconds, dropping the remainder; for
        // example 3725000 gives 3725 seconds and "01 : 02 : 05". Hours are not wrapped at 24.
        int timeSec = (int)timeMs / 1000;
        int hours = timeSec / 3600;
        int minutes = (timeSec % 3600) / 60;
        int seconds = timeSec % 60;

        return String.format("%02d : %02d : %02d", hours, minutes, seconds);
    }

    private void reloadInfo() {
        // Before onViewCreated or after the view is gone, getView is null and the text view fields
        // cannot be used, so nothing is drawn.
        if (getView() == null) return;
        Resources res = getResources();
        mNameTextView.setText(mName);
        mTimeTextView.setText(formatTime(mTime));
        // Distance is divided by 1000 and both speeds multiplied by 3.6 before filling the
        // templates, so a speed of 10 is passed as 36.0; calories are truncated, so 99.9 shows as
        // 99.
        mDistanceTextView.setText(res.getString(R.string.distance_template_kilometers, (mDistance/1000)));
        mSpeedTextView.setText(res.getString(R.string.speed_template_kilometers_hour, mSpeed*3.6));
        mCaloriesTextView.setText(res.getString(R.string.calories_template_cal, (int) mCalories));
        mAvgSpeedTextView.setText(res.getString(R.string.avg_speed_template_kilometers_hour, mAvgSpeed*3.6));
    }
}
