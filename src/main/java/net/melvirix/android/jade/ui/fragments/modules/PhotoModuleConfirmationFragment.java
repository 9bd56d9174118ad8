/*
 * Shows a just-taken photo for a photo module and lets the user share it or confirm it. The
 * picture URI comes in through the arguments set by newInstance, survives recreation through saved
 * state, and is loaded into the image view once the view exists. Confirming reports the photo to
 * the data and session providers once, may show a score, then moves on to the next module at once
 * or after a delay. Pressing back deletes the stored image.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.camera.CameraStorageUtils;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;

public class PhotoModuleConfirmationFragment extends ModuleFragment<PhotoModule> implements View.OnClickListener {

    private final static String TAG = PhotoModuleConfirmationFragment.class.getSimpleName();

    private final static String STATE_PICTURE = "picture";

    /**
     * Pause in milliseconds between showing the score and loading the next module.
     */
    private final static int TRANSITION_DELAY = 1750; // ms

    /**
     * Set on the first confirm. A later tap on continue skips all reporting and goes straight to
     * loadNextModule, so the photo is reported once per fragment instance.
     */
    private boolean mValidated;
    private Uri mPicture;
    private ImageView mPictureView;
    private FloatingActionButton mFabShare;
    private FloatingActionButton mFabContinue;

    private ClickMeAnimator mFabContinueAnimator;


    public static ModuleFragment newInstance(String scenario, String module, Uri pictureUri) {
        ModuleFragment fragment = new PhotoModuleConfirmationFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        // The URI is stored under the same key used for saved state, so onCreate reads it with one
        // key from either bundle.
        args.putParcelable(STATE_PICTURE, pictureUri);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first, and arguments only when there is none. If neither bundle
        // holds the key, mPicture stays null and no image is loaded.
        if(savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_PICTURE)) {
                mPicture = savedInstanceState.getParcelable(STATE_PICTURE);
            }
        } else if(getArguments() != null) {
            if(getArguments().containsKey(STATE_PICTURE)) {
                mPicture = getArguments().getParcelable(STATE_PICTURE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PICTURE, mPicture);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_module_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPictureView = view.findViewById(R.id.picture);
        mFabShare = view.findViewById(R.id.fab_share);
        mFabContinue = view.findViewById(R.id.fab_continue);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabShare.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Listeners are attached before this check, but without a module there is no animation, no
        // share button, no image and no theming.
        if(module == null) return;

        if(mFabContinueAnimator != null) mFabContinueAnimator.start();

        // The share button is only shown when the module allows sharing.
        if(module.allowSharing) mFabShare.show();

        if(mPicture != null) {
            try {
                // The content URI is turned into a file path for Ion. Any failure here is logged
                // and leaves the image view empty instead of crashing the screen.
                String pictureAbsolutePath = CameraStorageUtils.getRealPath(getActivity().getContentResolver(), mPicture);
                Ion.with(mPictureView)
                    .load(pictureAbsolutePath);
            } catch(Exception e) {
                Log.e(TAG, "Error occurred loading photo", e);
            }
        }

        applyTheme();
    }

    @Override
    protected  void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mFabShare);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onDestroyView() {
        if(mFabContinueAnimator != null) mFabContinueAnimator.release();
        super.onDestroyView();
    }

    @Override
    public boolean canGoBack() { return true; }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.fab_continue) {
            // Stops the pulsing animation once the user confirms, before validation starts.
            if(mFabContinueAnimator != null) mFabContinueAnimator.release();
            validate();
       } else if(view.getId() == R.id.fab_share) {
           startActivity(Intent.createChooser(generateShareIntent(mPicture, module.shareText), getResources().getText(R.string.photo_share_label)));
       }
    }

    /**
     * Builds a send intent for the image. The text extra is added only when it is non-empty. The
     * read-permission flag lets the chosen app open the URI.
     */
    private Intent generateShareIntent(Uri shareUri, String text) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        if (!Strings.isNullOrEmpty(text)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return shareIntent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false so the back key is not consumed and normal back handling still runs;
        // deleting the image is only a side effect.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            CameraStorageUtils.removeImage(getActivity().getContentResolver(), mPicture);
        }
        return false;
    }


    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            CameraStorageUtils.removeImage(getActivity().getContentResolver(), mPicture);
        }
        return false;
    }

    private void validate() {
        // Clearing pending callbacks cancels the delayed transition. A tap during the score pause
        // then takes the mValidated branch and loads the next module at once, without a second
        // load later.
        if(handler != null) handler.removeCallbacksAndMessages(null);

        if(mValidated) {
            loadNextModule();
            return;
        } else {
            mValidated = true;

            String pictureAbsolutePath = CameraStorageUtils.getRealPath(getActivity().getContentResolver(), mPicture);
            // Reporting failures are logged and sent as exception events but never stop
            // validation. The picture event is reported on its own, so it still runs if this
            // fails.
            try {
                DataProvider.addPhoto(pictureAbsolutePath);
                SessionProvider.reportPicture(pictureAbsolutePath);
            } catch(Exception e) {
                Log.e(TAG, "Error reporting photo picture", e);
                SessionProvider.reportExceptionEvent("Error reporting photo: "+e.getMessage(), e, false);
            }

            try {
                SessionProvider.reportPictureEvent(module._id);
            } catch(Exception e) {
                Log.e(TAG, "Error reporting picture event", e);
            }

            // For example, points of 10 set score and maxScore to 10, show 10 of 10, and load the
            // next module after 1750 ms. Zero or negative points move on immediately with no
            // score.
            if(module.points > 0) {
                module.score = module.points;
                module.maxScore = module.points;
                SessionProvider.reportModuleScoreEvent(module);
                showScore(module.score, module.maxScore);
                if(handler != null) handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadNextModule();
                    }
                }, TRANSITION_DELAY);
            } else {
                loadNextModule();
            }
        }
    }


}
