/*
 * Shows or hides a card that loops a bundled calibration video and reports the compass sensor's
 * accuracy as colored text. onViewCreated looks up the views and builds the fade animator, so
 * displayCard and updateAccuracy must only be called after it. displayCard remembers the shown
 * state: showing loads the video and fades it in once prepared, while hiding stops playback and
 * removes the container from layout.
 */
package net.melvirix.android.jade.ui.fragments;

import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.FadeAnimator;

public class CompassCalibrationFragment extends Fragment {
	private static final String TAG = CompassCalibrationFragment.class.getSimpleName();

	private View mContainer;
	private VideoView mVideo;
	private FadeAnimator mVideoAnimator;
	private TextView tvAccuracy;
	private boolean mDisplayingCalibrationCard;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_compass_calibration, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContainer = view.findViewById(R.id.container);
		mVideo = view.findViewById(R.id.calibration_video);
		mVideoAnimator = new FadeAnimator(mVideo);
		tvAccuracy = view.findViewById(R.id.accuracy_value);
	}

	public void displayCard(boolean display) {
		// Repeating the current state returns at once, so a second show does not reload the video.
		// The flag starts false, so an initial hide call does nothing.
		if(display == mDisplayingCalibrationCard) return;

		mDisplayingCalibrationCard = display;

		// Any running fade is stopped and alpha zeroed first, keeping the video invisible until
		// preparation fades it in again.
		mVideoAnimator.stop();
		mVideo.setAlpha(0.0f);

		if(display) {
			mContainer.setVisibility(View.VISIBLE);
			// Runs once the URI set below is prepared. It restarts from the beginning, loops, then
			// fades in.
			mVideo.setOnPreparedListener(mp -> {
				mp.seekTo(0);
				mp.start();
				mp.setLooping(true);
				mVideoAnimator.fadeIn();
			});

			try {
				mVideo.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.compass_calibration));
			} catch (Exception e) {
				Log.e(TAG, "Error loading calibration video", e);
			}
		} else {
			try {
				// Clearing the listener means a later prepare does not restart playback or fade
				// the video in.
				mVideo.setOnPreparedListener(null);
				mVideo.pause();
				mVideo.stopPlayback();
			} catch(Exception e) {
				Log.e(TAG, "Error stopping calibration video", e);
			}
			mContainer.setVisibility(View.GONE);
		}
	}

	public void updateAccuracy(int newAccuracy) {
		int message, color;
		// Any value other than high or medium, including unreliable readings, falls through to the
		// low message and color.
		if(newAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
			message = R.string.compass_calibration_card_accuracy_high;
			color = R.color.compass_accuracy_high;
		} else if(newAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
			message = R.string.compass_calibration_card_accuracy_medium;
			color = R.color.compass_accuracy_medium;
		} else {
			message = R.string.compass_calibration_card_accuracy_low;
			color = R.color.compass_accuracy_low;
		}
		tvAccuracy.setText(getString(message));
		tvAccuracy.setTextColor(ContextCompat.getColor(getContext(), color));
	}
}
