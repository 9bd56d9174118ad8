/*
 * Shows the back camera preview with satellite positions drawn on an overlay, turned to match how
 * the device is held. onViewCreated fetches the system services and the overlay view and picks the
 * back-facing camera. onResume registers the rotation-vector sensor, opens the camera, requests
 * GPS updates and adds a satellite-status listener: GnssStatus where supported, otherwise the
 * legacy GpsStatus. onPause undoes each of these. Rotation callbacks adjust the sensor values for
 * the display rotation and rotate the overlay, satellite callbacks rebuild its list of labelled
 * satellites, and the camera preview reports the field of view the overlay should use.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.SatellitesModule;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.satelliteview.OverlayView;
import net.melvirix.android.jade.ui.widgets.satelliteview.camera.CameraPreviewLayer;
import net.melvirix.android.jade.ui.widgets.satelliteview.camera.CameraUtil;
import net.melvirix.android.jade.ui.widgets.satelliteview.drawing.SatelliteComponent;
import net.melvirix.android.jade.ui.widgets.satelliteview.gps.GPSUtils;
import net.melvirix.android.jade.ui.widgets.satelliteview.math.Matrix4;
import net.melvirix.android.jade.ui.widgets.satelliteview.rotation.MagAccelListener;
import net.melvirix.android.jade.ui.widgets.satelliteview.rotation.RotationUpdateDelegate;
import net.melvirix.android.jade.ui.widgets.satelliteview.rotation.RotationVectorListener;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Acts as its own click handler for the continue button, as the rotation delegate for both sensor
 * listeners, and as the FOV delegate for the camera preview layer it creates.
 */
public class SatellitesModuleFragment extends ModuleFragment<SatellitesModule> implements View.OnClickListener, RotationUpdateDelegate, CameraPreviewLayer.FOVUpdateDelegate {

	private final static String TAG = SatellitesModuleFragment.class.getSimpleName();

	private MagAccelListener mMagAccel;
	private RotationVectorListener mRotationVector;
	private SensorManager mSensorManager;
	private Matrix4 mRotationMatrix = new Matrix4();
	/**
	 * Display rotation (a Surface.ROTATION_* value) read once in onViewCreated; onRotationUpdate
	 * uses it to choose an axis remap.
	 */
	private int mDisplayRotation;

	private FrameLayout mCameraViewHolder;
	private FrameLayout.LayoutParams mCameraViewLayoutParams;
	private CameraPreviewLayer mPreview;
	private Camera mCamera;
	/**
	 * Index of the chosen back-facing camera, or -1 when there is none, in which case startCamera
	 * does nothing.
	 */
	private int mDefaultCameraID;
	private int mNumCameras;

	private LocationListener mLocationListener;
	private LocationManager mLocationManager;
	private GnssStatus.Callback mGnssStatusListener;
	private GpsStatus.Listener mGpsStatusListener;
	/**
	 * Last status from the GNSS callback; stored but not read elsewhere in this class.
	 */
	GnssStatus mGnssStatus = null;
	/**
	 * Reused as the buffer that getGpsStatus refills on each legacy status event.
	 */
	GpsStatus mGpsstatus = null;
	private OverlayView mOverlayView;
	/**
	 * Field of view in degrees, starting at DEFAULT_FOV and replaced from the preview size in
	 * onFOVUpdate.
	 */
	private float mFOV = DEFAULT_FOV;

	private CardView instructionCard;
	private TextView tvInstruction;

	private FloatingActionButton mFabContinue;

	private final static float DEFAULT_FOV = 40.0f;

	public SatellitesModuleFragment() {
		super();
		mFOV = DEFAULT_FOV;
		mDefaultCameraID = -1;
	}

	/**
	 * Stores the scenario and module ids in the argument bundle under the keys "scenario" and
	 * "module".
	 */
	public static ModuleFragment newInstance(String scenarioId, String moduleId ) {
		ModuleFragment fragment = new SatellitesModuleFragment();
		Bundle args = new Bundle();
		args.putString("scenario", scenarioId);
		args.putString("module", moduleId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View
	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_satellites_module, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		instructionCard = view.findViewById(R.id.instruction_card);
		tvInstruction = view.findViewById(R.id.instruction);

		mFabContinue = view.findViewById(R.id.fab_continue);
		mFabContinue.setOnClickListener(this);

		// Returning here leaves the sensor and location managers null and the camera ID at -1, so
		// onResume and onPause then skip sensors, camera and location work.
		if (module == null) {
			return;
		}

		playMusic();
		
		if (!Strings.isNullOrEmpty(module.instruction)) {
			MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
			instructionCard.setVisibility(View.VISIBLE);
		} else {
			instructionCard.setVisibility(View.GONE);
		}

		applyTheme();

		// Read only once, so remapping in onRotationUpdate depends on the orientation at view
		// creation.
		mDisplayRotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		mMagAccel = new MagAccelListener(this);
		mRotationVector = new RotationVectorListener(this);
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		mOverlayView = view.findViewById(R.id.overlay);
		mOverlayView.setPerspectiveProjection(true);
		mOverlayView.setFOV(DEFAULT_FOV);

		mNumCameras = Camera.getNumberOfCameras();
		CameraInfo info = new CameraInfo();
		// The loop does not break, so with several back-facing cameras the last index wins; it
		// stays -1 if none face back.
		for (int i = 0; i < mNumCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				mDefaultCameraID = i;
			}
		}

		mCameraViewHolder = view.findViewById(R.id.cameraPreviewHolder);
	}

	@Override
	protected void applyTheme() {
		super.applyTheme();
		Theme.getInstance().apply(instructionCard);
		Theme.getInstance().applyForCardviewText(tvInstruction);
		Theme.getInstance().apply(mFabContinue);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.fab_continue:
				// Pending handler callbacks are cleared before moving on, so none of them run
				// after the next module is loaded.
				handler.removeCallbacksAndMessages(null);
				loadNextModule();
				break;
		}
	}

	private void applySensors() {
		if (mSensorManager == null) {
			return;
		}
		// Both listeners are removed first so that a second onResume does not register the
		// rotation listener twice.
		mSensorManager.unregisterListener(mMagAccel);
		mSensorManager.unregisterListener(mRotationVector);

		// Only the rotation-vector sensor is registered, at game rate, and it drives
		// onRotationUpdate.
		mSensorManager.registerListener(mRotationVector, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void updateViews() {
		mOverlayView.rotateView(mRotationMatrix);
	}

	private void stopCamera() {
		if (mCamera != null) {
			// The preview is detached before the camera is released, so it no longer holds a
			// released camera; the view is then removed so the next startCamera can add a fresh
			// preview layer.
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
			mCameraViewHolder.removeView(mPreview);
			mPreview = null;
		}
	}

	private void startCamera() {
		// Guards against opening the camera a second time while it is already open.
		if (mCamera != null) {
			return;
		}
		try {
			if (mDefaultCameraID != -1) {
				mCameraViewLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);

				mPreview = new CameraPreviewLayer(getContext(), this);
				mPreview.setCanAutoFocus(true);
				mCameraViewHolder.addView(mPreview, mCameraViewLayoutParams);
				// The preview is added to the holder before the camera is opened, and the camera
				// is handed to the preview only after its display orientation is set.
				mCamera = Camera.open();

				CameraUtil.setCameraDisplayOrientation(getActivity(), mDefaultCameraID, mCamera);
				mPreview.setCamera(mCamera);
			}
		} catch (Exception e) {
			Log.e(TAG, "startCamera(): exception caught: " + e);
		}
	}

	@Override
	public void onRotationUpdate(float[] values) {
		// At 90 and 270 degrees the device axes are swapped so that the overlay matches the
		// landscape screen; at 0 and 180 the values pass through unchanged.
		switch (mDisplayRotation) {
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(values,
						SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, values);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(values,
						SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, values);
				break;
			default:
				break;
		}
		// The possibly remapped values are loaded into the shared matrix, which updateViews hands
		// to the overlay.
		mRotationMatrix.set(values);
		updateViews();
	}

	@Override
	public void onFOVUpdate(int previewWidth, int previewHeight, float horizontalFOV, float verticalFOV,
	                        float adjustedHorizontalFOV, float adjustedVerticalFOV) {
		Log.e(TAG, "adjusted FOV for " + previewWidth + " x " + previewHeight
				+ " h: " + horizontalFOV + " v: " + verticalFOV + " adjH: " + adjustedHorizontalFOV
				+ " adjV: " + adjustedVerticalFOV);
		// The FOV along the longer side is used: a 1920 x 1080 preview takes
		// adjustedHorizontalFOV, while 1080 x 1920 or a square preview takes adjustedVerticalFOV.
		if (previewWidth > previewHeight) {
			mFOV = adjustedHorizontalFOV;
		} else {
			mFOV = adjustedVerticalFOV;
		}
		mOverlayView.setFOV(mFOV);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mMagAccel);
			mSensorManager.unregisterListener(mRotationVector);
		}
		stopCamera();

		// Remove the locationListener/GPSListener
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			// The same support check as in onResume is used, so the kind of listener removed
			// matches the one that was added.
			if (GPSUtils.isGnssStatusListenerSupported()) {
				removeGnssStatusListener();
			} else {
				removeGpsStatusListener();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		applySensors();
		startCamera();

		if (mLocationManager != null) {
			addLocationListener();
			if (GPSUtils.isGnssStatusListenerSupported()) {
				addGnssStatusListener();
			} else {
				addGpsStatusListener();
			}
		}
	}

	private void addGnssStatusListener() {
		mGnssStatusListener = new GnssStatus.Callback() {

			@Override
			public void onStarted() {
			}

			@Override
			public void onStopped() {
			}

			@Override
			public void onFirstFix(int ttffMillis) {
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				mGnssStatus = status;
				int satCount = status.getSatelliteCount();
				ArrayList<SatelliteComponent> satellites = new ArrayList<>();
				for (int i = 0; i < satCount; i++) {
					int svid = status.getSvid(i);
					// The constellation is found from both the reported constellation type and the
					// svid.
					GPSUtils.GnssType constellation = GPSUtils.getGnssConstellationType(status.getConstellationType(i), svid);
					float azimuth = status.getAzimuthDegrees(i);
					float elevation = status.getElevationDegrees(i);
					satellites.add(generateSatellite(svid, constellation, azimuth, elevation));
				}
				mOverlayView.setSatellites(satellites);
			}
		};
		mLocationManager.registerGnssStatusCallback(mGnssStatusListener);
	}

	private void addLocationListener() {
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};

		// Updates come from the GPS provider every 5000 ms with no minimum distance; the listener
		// ignores them, but the request keeps the GPS provider active, which is what produces the
		// satellite status callbacks.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0f,
				mLocationListener);
	}

	private void addGpsStatusListener() {
		mGpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				// Passing the previous object lets LocationManager refill it; on the first event
				// it is null and a new status is returned.
				mGpsstatus = mLocationManager.getGpsStatus(mGpsstatus);
				switch (event) {
					// Only satellite-status events rebuild the list; other events just refresh
					// mGpsstatus.
					case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
						Iterable<GpsSatellite> satellites = mGpsstatus.getSatellites();
						Iterator<GpsSatellite> sat = satellites.iterator();
						ArrayList<SatelliteComponent> satList = new ArrayList<>();
						while (sat.hasNext()) {
							GpsSatellite satellite = sat.next();
							// The legacy API gives only a PRN, so the constellation is inferred
							// from that number alone.
							GPSUtils.GnssType constellation = GPSUtils.getGnssType(satellite.getPrn());
							int svid = satellite.getPrn();
							float azimuth = satellite.getAzimuth();
							float elevation = satellite.getElevation();
							satList.add(generateSatellite(svid, constellation, azimuth, elevation));
						}
						mOverlayView.setSatellites(satList);
						break;
				}
			}
		};
		mLocationManager.addGpsStatusListener(mGpsStatusListener);
	}

	private void removeGnssStatusListener() {
		mLocationManager.unregisterGnssStatusCallback(mGnssStatusListener);
	}

	private void removeGpsStatusListener() {
		if (mLocationManager != null && mGpsStatusListener != null) {
			mLocationManager.removeGpsStatusListener(mGpsStatusListener);
		}
	}

	/**
	 * Maps each constellation to a fixed colour and a three-letter code, with dark grey and "UNK"
	 * for any other type, then builds the drawable component.
	 */
	private SatelliteComponent generateSatellite(int svid, GPSUtils.GnssType constellation, float azimuth, float elevation) {
		int color;
		String constellationLabel;
		switch (constellation) {
			case NAVSTAR:
				color = Color.parseColor("#0098a6");
				constellationLabel = "GPS";
				break;
			case GLONASS:
				color = Color.parseColor("#e51c24");
				constellationLabel = "GLO";
				break;
			case BEIDOU:
				color = Color.parseColor("#616161");
				constellationLabel = "BEI";
				break;
			case GALILEO:
				color = Color.parseColor("#303e9f");
				constellationLabel = "GAL";
				break;
			case QZSS:
				color = Color.parseColor("#509f0e");
				constellationLabel = "QZS";
				break;
			default:
				color = Color.DKGRAY;
				constellationLabel = "UNK";
				break;
		}
		// %02d pads to at least two digits: GPS svid 7 gives "GPS-07", and GLONASS svid 123 gives
		// "GLO-123".
		String label = (String.format("%s-%02d", constellationLabel, svid)).trim();
		return new SatelliteComponent(label, color, azimuth, elevation);
	}

}
