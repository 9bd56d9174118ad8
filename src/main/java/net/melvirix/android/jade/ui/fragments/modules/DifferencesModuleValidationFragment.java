/*
 * Shows the outcome of a spot-the-differences module by comparing the player's picked points,
 * passed in as a parcelable list, with the module's expected differences and drawing them as
 * markers over the picture. onViewCreated starts the continue-button animation, loads the
 * background and registers a layout listener. Each change in the picture view's size reloads the
 * bitmap, works out the rectangle the image fills, and then rebuilds the markers and the score.
 * Markers appear one by one through the inherited handler, each a fixed delay after the last, with
 * a running counter and then the score. Tapping the continue button reports the module score and
 * loads the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Iterator;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.DifferenceView;

/**
 * Acts as the click listener for the continue button and as the global layout listener used to
 * wait for the picture view's measured size.
 */
public class DifferencesModuleValidationFragment extends ModuleFragment<DifferencesModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "DifferencesModuleValidationFragment";

    /**
     * The same key holds the picked list both in the creation arguments and in the saved instance
     * state.
     */
    private static final String STATE_DIFFERENCES = "differences";

    private ImageView mBackground;
    private ImageView mPicture;
    private RelativeLayout mDifferencesContainer;

    private FloatingActionButton mFabContinue;
    private TextView tvMessage;

    /**
     * The player's picked points. left and top are multiplied by the drawn image's width and
     * height, so they are read as fractions of the image, not as pixels.
     */
    private ArrayList<Difference> mDifferences = new ArrayList<>();
    /**
     * The -1 sentinel never equals a real view size, so the first layout pass always triggers a
     * picture load.
     */
    private float mPictureWidth = -1, mPictureHeight = -1;
    /**
     * The part of the picture view's bounds where the bitmap is drawn. It stays null until a
     * bitmap has loaded, and initializeDifferences returns early while it is null.
     */
    private Rect mPictureDrawableRect;

    private ClickMeAnimator mFabContinueAnimator;

    /**
     * Step in milliseconds between marker reveals; the n-th marker appears after n steps.
     */
    private static final int DIFFERENCE_ADDITION_DELAY =  250;

    /**
     * Packs the scenario and module identifiers with the picked list into the arguments bundle;
     * onCreate reads the list back under STATE_DIFFERENCES.
     */
    public static ModuleFragment newInstance(final String scenario, final String module, final ArrayList<Difference> differences) {
        final DifferencesModuleValidationFragment fragment = new DifferencesModuleValidationFragment();

        final Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        args.putParcelableArrayList(STATE_DIFFERENCES, differences);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the creation arguments, so a recreated fragment keeps
        // the list it saved rather than the original one.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        } else if (getArguments() != null && getArguments().containsKey(STATE_DIFFERENCES)) {
            mDifferences = getArguments().getParcelableArrayList(STATE_DIFFERENCES);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mDifferences != null) {
            outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_module_validation, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the saved list again, so the list from saved state wins even if it changed after
        // onCreate.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DIFFERENCES)) {
            mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
        }

        mBackground = (ImageView) view.findViewById(R.id.background);
        mPicture = (ImageView) getView().findViewById(R.id.picture);
        mDifferencesContainer = (RelativeLayout) getView().findViewById(R.id.differences_container);
        tvMessage = (TextView) view.findViewById(R.id.message);

        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);
        mFabContinue.setOnClickListener(this);

        // With no module only the button is wired: no counter, no layout listener and so no
        // picture or markers.
        if (module == null) {
            return;
        }

        // An empty list stands in for null so the size() calls below and in initializeDifferences
        // cannot fail.
        if (module.differences == null) {
            module.differences = new ArrayList<>();
        }

        mFabContinueAnimator.start();
        tvMessage.setText(getString(R.string.difference_counter_template, 0, module.differences.size()));

        // Initialize picture display
        // We have to wait until picture is laid out to receive display size.
        // It will trigger onGlobalLayout() which will load picture.
        mPictureWidth = mPictureHeight = -1;
        // The listener stays registered, so every later size change of the picture view can reload
        // the picture.
        mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Clears the old image first so it does not linger while the new background loads
        // asynchronously or when there is none.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            final Resource backgroundResource = DataProvider.getResource(this.module.background);
            ResourceLoader.loadPictureResource(getActivity(), backgroundResource, mBackground);
        }

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply((CardView) getView().findViewById(R.id.message_card));
        Theme.getInstance().applyForCardviewText(tvMessage);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onGlobalLayout() {
        float height = mPicture.getHeight(), width = mPicture.getWidth();
        // Reloads only when the measured size differs from the last one, so repeated layout passes
        // with the same size do no work.
        if (width != mPictureWidth || height != mPictureHeight) {
            mPictureWidth = width;
            mPictureHeight = height;

            loadPicture();
        }
    }

    private void loadPicture() {
        // Cleared before the asynchronous load, so a picture with no resource id stays blank and
        // no markers are built.
        mPicture.setImageBitmap(null);

        if (!Strings.isNullOrEmpty(module.picture)) {
            final Resource pictureResource = DataProvider.getResource(this.module.picture);

            String url = ResourceLoader.getBestAvailableResource(getActivity(), pictureResource);

            ResourceLoader.loadBitmap(getActivity(), url).setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(final Exception e,
                                        final Bitmap result) {
                    // The load may finish after the fragment has left its activity; in that case
                    // the result is dropped before any view or getString call. A null bitmap also
                    // skips the markers.
                    if (getActivity() == null) return;
                    if (result != null) {
                        float imageRatio = (float) result.getWidth() / (float) result.getHeight();

                        // Display picture first to evaluate its display size
                        mPicture.setImageBitmap(result);

                        // Compute ratio between image and display to overlay differences after dimension adjustment
                        float viewRatio = (float) mPicture.getWidth() / (float) mPicture.getHeight();
                        float width, height;

                        float offsetX = 0, offsetY = 0;
                        // For example, a 1000x500 image (ratio 2) in an 800x800 view (ratio 1)
                        // takes this branch: height = 1/2 * 800 = 400, width = 800, offsetY = (800
                        // - 400) / 2 = 200.
                        if (imageRatio > viewRatio) {
                            // Blank margin above and below the picture itself
                            // Ratio width/height of the picture view / width/height of the image
                            height = viewRatio / imageRatio * mPicture.getHeight();
                            width = mPicture.getWidth();
                            offsetY = (mPicture.getHeight() - height) / 2;
                        } else {
                            // Blank margin on the left and right of the picture itself
                            height = mPicture.getHeight();
                            width = imageRatio / viewRatio * mPicture.getWidth();
                            offsetX = (mPicture.getWidth() - width) / 2;
                        }

                        // For the example above this gives Rect(0, 200, 800, 600); every marker
                        // position below is mapped through it.
                        mPictureDrawableRect = new Rect((int) offsetX, (int) offsetY, (int) (offsetX + width), (int) (offsetY + height));
                        initializeDifferences();
                    }
                }
            });
        }
    }

    private void initializeDifferences() {
        // Also runs again on each reload, so old markers are removed and the score is rebuilt from
        // zero below.
        mDifferencesContainer.removeAllViews();

        if (mDifferences == null || mPictureDrawableRect == null) {
            return;
        }

        // The marker side is the square root of a twentieth of the image area, using integer
        // division first. An 800x600 area gives 480000 / 20 = 24000, sqrt ≈ 154.9, so 154 px, and
        // the hit margin is 77 px.
        int diffSize = (int) (Math.sqrt(mPictureDrawableRect.width() * mPictureDrawableRect.height() / 20));
        int hit_margin = (diffSize / 2);

        // A working copy of the module's expected differences; each one that matches is removed,
        // so it can be credited to at most one pick, and what is left gets shown after the picks.
        ArrayList<Difference> foundDifferences = (ArrayList<Difference>) module.differences.clone();
        int differencesCount = module.differences.size();

        // Reset because this method can run more than once for the same module.
        module.score = 0;
        module.maxScore = 0;
        tvMessage.setText(getString(R.string.difference_counter_template, 0, differencesCount));

        int angleCount = 0;
        int foundCount = 0;

        // angleCount keeps counting across both loops, so each marker gets the next delay slot.
        for (int i = 0; i < mDifferences.size(); i++) {
            final Difference difference = mDifferences.get(i);
            angleCount ++;

            // A square of side diffSize centred on the pick. Rect.contains includes the left and
            // top edges but excludes the right and bottom.
            Rect expectedHit = new Rect((int) (difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left - hit_margin),
                    (int) (difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top - hit_margin),
                    (int) (difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left + hit_margin),
                    (int) (difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top + hit_margin));
            DifferenceView diff = createDifference(diffSize,
                    (int) (difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
                    (int) (difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
                    Theme.getInstance().colorError);

            // Takes the first remaining expected difference whose position falls in the pick's
            // square. Without a match, the error-coloured marker at the pick is kept.
            Iterator<Difference> iterator = foundDifferences.iterator();
            do {
                if (iterator.hasNext()) {
                    Difference foundDifference = iterator.next();
                    Point foundPosition = new Point(
                            (int) (foundDifference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
                            (int) (foundDifference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top));
                    if (expectedHit.contains(foundPosition.x, foundPosition.y)) {
                        foundCount ++;
                        module.score += foundDifference.points;
                        module.maxScore += foundDifference.points;

                        // Matched: show the expected difference position instead
                        diff = createDifference(diffSize,
                                (int) (foundDifference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
                                (int) (foundDifference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
                                Theme.getInstance().colorConfirm);

                        // Removing it means a later pick cannot match the same expected difference
                        // again.
                        iterator.remove();
                        break;
                    }
                } else {
                    break;
                }
            } while(true);

            // Copies made for the delayed runnable. The counter shows how many matches had been
            // found up to this pick, so the text climbs as the markers appear.
            final DifferenceView finalDiff = diff;
            final int finalFoundCount = foundCount;
            // If the inherited handler is null, nothing is posted and this marker is never shown,
            // though the score is still counted.
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDifferencesContainer.addView(finalDiff);
                        finalDiff.startGrowAnimation();
                        tvMessage.setText(
                                getString(R.string.difference_counter_template,
                                        finalFoundCount, differencesCount));
                    }
                }, angleCount * DIFFERENCE_ADDITION_DELAY);
            }
        }

        // Expected differences that no pick reached. They add to the maximum score only and are
        // shown in the confirm colour after all picks.
        for (int i = 0; i < foundDifferences.size(); i++) {
            final Difference difference = foundDifferences.get(i);
            angleCount ++;

            module.maxScore += difference.points;
            final DifferenceView diff = createDifference(diffSize,
                    (int) (difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left),
                    (int) (difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top),
                    Theme.getInstance().colorConfirm);

            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDifferencesContainer.addView(diff);
                        diff.startGrowAnimation();
                    }
                }, angleCount * DIFFERENCE_ADDITION_DELAY);
            }
        }

        // Scheduled one step after the last marker. For example, 3 picks and 2 missed differences
        // give angleCount = 5, markers at 250 to 1250 ms and the score at 1500 ms.
        showScore(module.score, module.maxScore, (angleCount + 1) * DIFFERENCE_ADDITION_DELAY);
    }

    /**
     * Builds a square marker of side pSize. The margins below place its top-left corner so that
     * the marker is centred on (pX, pY) in the differences container.
     */
    public DifferenceView createDifference(final int pSize, final int pX, final int pY, int pColor) {
        final DifferenceView result = new DifferenceView(getActivity());
        result.setColor(Theme.getInstance().colorPrimary);

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pSize, pSize);
        layoutParams.setMargins(pX - pSize / 2, pY - pSize / 2, 0, 0);
        result.setLayoutParams(layoutParams);
        result.setColor(pColor);

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Below API 16 the older method name removeGlobalOnLayoutListener is the one that exists.
        // The listener is removed from the observer of the activity's decor view.
        if(Build.VERSION.SDK_INT < 16)
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        else
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onDestroyView() {
        if (mFabContinueAnimator != null) {
            mFabContinueAnimator.release();
        }

        super.onDestroyView();
    }

    // Fragment as listener implementation

    @Override
    public void onClick(View v) {
        // The animator is released before the score report and the move to the next module, so it
        // does not keep running.
        if (v.getId() == R.id.fab_continue) {
            if (mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }

            SessionProvider.reportModuleScoreEvent(module);
            loadNextModule();
        }
    }

    @Override
    public boolean canGoBack() {
        // Always returns false, whatever the state of this screen.
        return false;
    }
}
