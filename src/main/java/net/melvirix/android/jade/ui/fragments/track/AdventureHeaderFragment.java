/*
 * Shows a header banner with a timer, a score and an objectives count. The setters store values
 * and refresh the matching text only once the views exist, so values set before onViewCreated show
 * up at the next setter call or, for the timer, the next tick. While the fragment is resumed, a
 * Handler runs mUpdateTime every 100 ms; onPause and onDetach remove it. With a time limit the
 * timer counts down to zero; without one it counts up from the start time.
 */
package net.melvirix.android.jade.ui.fragments.track;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;

public class AdventureHeaderFragment extends Fragment {
    /**
     * Equals 864,000,000 ms; an elapsed time above this shows "-" instead of a count.
     */
    private static final long MAX_ELAPSED_TIME = 24 * 3600 * 10000l;

    /**
     * Wall-clock milliseconds compared with System.currentTimeMillis; zero or less means no timer.
     */
    private long startTime;
    /**
     * In seconds; updateTime multiplies it by 1000, and zero or less means the timer counts up.
     */
    private long timeLimit;

    private int objectives;
    private int score;

    private ImageView background;

    private ImageView timerIcon;
    private TextView timerText;

    private ImageView scoreIcon;
    private TextView scoreText;

    private ImageView progressBackground;
    private TextView progressText;

    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_adventure_header, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Created here, not in the constructor, so onResume, onPause and onDetach check it for
        // null in case the view was never created.
        handler = new Handler();

        background = rootView.findViewById(R.id.background);
        timerIcon = rootView.findViewById(R.id.timer_icon);
        timerText = rootView.findViewById(R.id.timer_text);
        scoreIcon = rootView.findViewById(R.id.score_icon);
        scoreText = rootView.findViewById(R.id.score_text);
        progressBackground = rootView.findViewById(R.id.progress_background);
        progressText = rootView.findViewById(R.id.progress_text);

        rootView.findViewById(R.id.banner).setBackgroundColor(Theme.getInstance().colorAdventureBackground);


        Theme.loadPictureResource(getContext(), Theme.getInstance().resAdventureTimerIcon, timerIcon);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resAdventureProgressBackground, progressBackground);
        Theme.loadPictureResource(getContext(), Theme.getInstance().resAdventureScoreIcon, scoreIcon);

    }

    @Override
    public void onResume() {
        super.onResume();
        if(handler != null) {
            handler.post(mUpdateTime);
        }
    }

    @Override
    public void onPause() {
        if(handler != null) {
            // A null token removes every pending callback, which stops the repeating mUpdateTime
            // loop.
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetach();
    }

    /**
     * Empty public constructor, so the framework can recreate the fragment.
     */
    public AdventureHeaderFragment() {

    }

    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            updateTime();
            // Reposting itself keeps the timer updating every 100 ms until the callbacks are
            // removed.
            handler.postDelayed(this, 100);
        }
    };

    public void setStartTime(long s) {
        startTime = s;
        updateTime();
    }

    /**
     * Takes seconds and stores them widened to long.
     */
    public void setTimeLimit(int s) {
        timeLimit = s;
        updateTime();
    }

    public void setScore(int s) {
        score = s;
        updateScore();
    }

    public void setObjectives(int o) {
        objectives = o;
        updateProgress();
    }

    public void setBackground(Resource resource) {
        if(background != null) ResourceLoader.loadPictureResource(getActivity(), resource, background);
    }

    public void setTimerIcon(Resource resource) {
        if(timerIcon != null) ResourceLoader.loadPictureResource(getActivity(), resource, timerIcon);
    }

    public void setScoreIcon(Resource resource) {
        if(timerIcon != null) ResourceLoader.loadPictureResource(getActivity(), resource, scoreIcon);
    }

    public void setProgressBackground(Resource resource) {
        if(progressBackground != null) ResourceLoader.loadPictureResource(getActivity(), resource, progressBackground);
    }

    private void updateScore() {
        if(scoreText == null) return;
        scoreText.setText(getString(R.string.adventure_score_template, score));
    }

    private void updateProgress() {
        if(progressText == null) return;
        progressText.setText(getString(R.string.adventure_objectives_template, objectives));
    }

    private void updateTime() {
        if(timerText == null) return;
        if(startTime <= 0l) {
            timerText.setText(null);
            return;
        }

        long elapsed = System.currentTimeMillis() - startTime;

        // When a time limit has been set, show the remaining time, clamped at zero
        if(timeLimit > 0l) {
            // Remaining time
            long remaining = timeLimit * 1000l - elapsed;
            if(remaining > 0) {
                timerText.setText(formatTime(remaining));
            } else {
                timerText.setText(formatTime(0l));
            }
        } else {
            if(elapsed > MAX_ELAPSED_TIME) {
                timerText.setText("-");
            } else {
                timerText.setText(formatTime(elapsed));
            }
        }
    }

    /**
     * Splits milliseconds into units and drops leading zero units only. Example: 90,061,000 ms
     * gives 90,061 s, 1,501 min and 25 h, which reduce to 1 s, 1 min, 1 day and 1 h, so the days
     * template gets 1, 1, 1, 1. Zero units below the first non-zero one are still passed to the
     * template.
     */
    private String formatTime(long elapsed) {
        long seconds = elapsed / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        seconds %= 60;
        minutes %= 60;
        long days = hours / 24;
        hours %= 24;

        if(days == 0) {
            if(hours == 0) {
                if(minutes == 0) {
                    return getString(R.string.adventure_timer_seconds_template, seconds);
                }
                return getString(R.string.adventure_timer_minutes_seconds_template, minutes, seconds);
            }
            return getString(R.string.adventure_timer_hours_minutes_seconds_template, hours, minutes, seconds);
        }

        return getString(R.string.adventure_timer_days_hours_minutes_seconds_template, days, hours, minutes, seconds);
    }

}
