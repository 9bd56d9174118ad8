/*
 * Shows a compass screen for one module: it fills a background, banner and instruction card from
 * the module's data, applies theme images to the compass, and moves to the next module when the
 * continue button is pressed. A compass engine built from the window and sensor services feeds
 * heading and accuracy to a listener. That listener rotates the needle and shows or hides a
 * calibration card. The listener is attached in onResume and detached in onPause and
 * onDestroyView, so updates only arrive while the fragment is resumed.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.CompassModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.fragments.CompassCalibrationFragment;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.location.core.CompassEngine;
import net.melvirix.android.location.core.CompassListener;
import net.melvirix.android.location.core.GameComponentCompassEngine;

public class CompassModuleFragment extends ModuleFragment<CompassModule> implements View.OnClickListener{
    private static final String TAG = "CompassModuleFragment";
    /**
     * How long the calibration warning stays up after the last low-accuracy reading.
     */
    private static final int INACCURATE_WARNING_DELAY = 1000;//milliseconds
    private CompassEngine mCompassEngine;

    private float mCurrentHeading;
    private int mCompassAccuracy;
    /**
     * Accuracy is only stored by onCompassAccuracyChange and acted on at the next heading update,
     * so an accuracy change alone does not change the card.
     */
    private CompassListener mCompassListener  = new CompassListener() {
        @Override
        public void onCompassChanged(float heading) {
            long now =  System.currentTimeMillis();
            mCurrentHeading = heading;

            if (mNeedle != null) {
                // The needle turns against the device heading, so a heading of 90 gives a rotation
                // of 270.
                mNeedle.setRotation(360-mCurrentHeading);
            }

            // Unreliable (0) and low (1) readings, and anything lower, restart the warning window.
            if(mCompassAccuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                mLastInaccurateTime = now;
            }

            // The card stays shown until 1000 ms pass without a low reading. For example, with a
            // low reading at t=0 and high readings after it, the card is still shown at t=600 and
            // hidden at t=1100. Because the timestamp starts at 0, good readings at start-up hide
            // the card at once.
            if(now - mLastInaccurateTime < INACCURATE_WARNING_DELAY) {
                if(mCompassCalibrationFragment != null){
                    // Inside the window, any accuracy above 0, including one that has already
                    // recovered, reports level 2, while 0 or below reports level 1.
                    if(mCompassAccuracy > 0){
                        mCompassCalibrationFragment.updateAccuracy(2);
                    } else  {
                        mCompassCalibrationFragment.updateAccuracy(1);
                    }
                    mCompassCalibrationFragment.displayCard(true);
                }
            } else {
                if(mCompassCalibrationFragment != null){
                    mCompassCalibrationFragment.updateAccuracy(3);
                    mCompassCalibrationFragment.displayCard(false);
                }
            }
        }

        @Override
        public void onCompassAccuracyChange(int accuracy) {
            mCompassAccuracy = accuracy;
        }
    };

    private ImageView mBackground;
    private ImageView mBanner;
    private FloatingActionButton mFabContinue;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    /**
     * Time in milliseconds of the last heading update that arrived while accuracy was low; 0 until
     * one occurs.
     */
    private long mLastInaccurateTime;
    private CompassCalibrationFragment mCompassCalibrationFragment;
    private ImageView mNeedle;
    private ClickMeAnimator mFabContinueAnimator;

    /**
     * The ids are stored as fragment arguments, which Android keeps when it recreates the
     * fragment.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ModuleFragment fragment = new CompassModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compass_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        SensorManager sensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        // If either service is missing, no engine is made and the listener is never registered, so
        // the needle stays still.
        if(windowManager != null && sensorManager != null) {
            mCompassEngine = new GameComponentCompassEngine(windowManager, sensorManager);
        }

        mBackground     = (ImageView)view
                .findViewById(R.id.background);
        mBanner         = (ImageView)view
                .findViewById(R.id.banner);
        mInstructionCard = (CardView)view
                .findViewById(R.id.instruction_card);
        tvInstruction   = (TextView)view
                .findViewById(R.id.instruction);
        mFabContinue    = (FloatingActionButton)view
                .findViewById(R.id.fab_continue);
        // The calibration card is a child fragment from the layout; it may be null, which the
        // listener checks before each use.
        mCompassCalibrationFragment    = (CompassCalibrationFragment)getChildFragmentManager()
                .findFragmentById(R.id.compass_calibration_fragment);
        mNeedle = (ImageView)view.findViewById(R.id.needle);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        // The click listener is set before the module check, so the button works even when there
        // is no module.
        mFabContinue.setOnClickListener(this);

        // Without a module, no music, animation, images, instruction or theme are applied.
        if(module == null) return;
        playMusic();
        if(mFabContinueAnimator != null) mFabContinueAnimator.start();
        // Clears any earlier picture so a module without a background shows none.
        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            Resource r = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), r, mBackground);
        }
        if(!Strings.isNullOrEmpty(module.banner)) {
            Resource r = DataProvider.getResource(module.banner);
            ResourceLoader.loadPictureResource(getActivity(), r, mBanner);
        }
        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            // The card is only made visible when there is instruction text; otherwise it keeps the
            // visibility set in the layout.
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mCompassEngine != null) {
            mCompassEngine.addCompassListener(mCompassListener);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        // This relies on getView() being non-null, as it is when called from onViewCreated.
        Theme.loadPictureResource(getContext(),
                Theme.getInstance().resCompassBackground,
                (ImageView) getView().findViewById(R.id.compass_background));
        Theme.loadPictureResource(getContext(),
                Theme.getInstance().resCompassNeedle,
                mNeedle);
        Theme.loadPictureResource(getContext(),
                Theme.getInstance().resCompassCover,
                (ImageView) getView().findViewById(R.id.compass_cover));
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause so no heading updates reach a paused
        // fragment.
        if(mCompassEngine != null) {
            mCompassEngine.removeCompassListener(mCompassListener);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The listener is removed here as well, so it is detached even if the view is torn down
        // without passing through onPause here.
        if(mCompassEngine != null) {
            mCompassEngine.removeCompassListener(mCompassListener);
        }
        if(mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) {
                // Stops the click-me animation before leaving; onDestroyView releases it again
                // later.
                mFabContinueAnimator.release();
            }
            loadNextModule();
        }
    }
}
