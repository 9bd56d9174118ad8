/*
 * Runs a timed or untimed spot-the-differences screen where the player taps a picture to place
 * markers and then hands the marks to DifferencesModuleValidationFragment. Once layout gives the
 * picture view a real size, mLoadPicture loads the bitmap and computes the rectangle it fills
 * inside the view. It then posts mInitializeDifferences, which rebuilds a marker view for each
 * stored Difference, whose left and top are fractions of that rectangle. Taps on empty area go
 * through mDetector to handleTap, which adds a marker; taps on a marker go through
 * mDifferencesDetector and remove it. With a time limit, mUpdateTime polls every 25 ms, drives the
 * countdown and ticking, and calls validate at zero; the start time and the marks are kept in the
 * saved state.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Difference;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.DifferenceView;
import net.melvirix.android.jade.util.MarkdownUtils;

public class DifferencesModuleFragment extends ModuleFragment<DifferencesModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "DifferencesModuleFragment";

    private static final String STATE_START_TIME = "start_time";
    private static final String STATE_DIFFERENCES = "differences";
    /**
     * Bounds for the gap between timer ticks in ms; the gap moves from the max toward the min as
     * the time limit runs out.
     */
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;
    /**
     * Wait in ms after starting a marker's shrink animation before its view is taken out of the
     * container.
     */
    private static final int DIFFERENCE_REMOVAL_DELAY = 250;

    /**
     * Stores the ids in the arguments bundle under "scenario" and "module".
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ModuleFragment f = new DifferencesModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("scenario", scenarioId);
        bundle.putString("module", moduleId);
        f.setArguments(bundle);
        return f;
    }

    private FloatingActionButton mFabContinue;
    private ClickMeAnimator mFabContinueAnimator;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    /**
     * Zero means not yet set; once set it is kept across recreation so a countdown continues
     * instead of restarting.
     */
    private long mStartTime = 0;
    /**
     * Zero means no tick has played yet, so the first timer update ticks at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();
    private RelativeLayout mDifferencesContainer;
    private ArrayList<Difference> mDifferences = new ArrayList<>();
    /**
     * The -1 sentinels differ from any real view size, so the first layout pass always triggers a
     * picture load.
     */
    private float mPictureWidth = -1;
    private float mPictureHeight = -1;
    private ImageView mPicture;
    /**
     * Stays null until a bitmap has loaded; handleTap and mInitializeDifferences do nothing while
     * it is null.
     */
    private Rect mPictureDrawableRect = null;
    private ImageView mBackground;
    private CardView mInstructionCard;
    private TextView tvInstruction;
    private GestureDetector mDetector;
    private GestureDetector mDifferencesDetector;
    /**
     * Set by the marker touch listener just before the shared detector runs, so the confirmed tap
     * knows which marker was hit.
     */
    private DifferenceView mCurrentDifferenceView;
    private View mModuleConfirmation;
    private ViewGroup mExtraUI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        // A first creation, or a saved value of 0, starts the clock now.
        if(mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An unset start time is not saved, so restoring never installs 0 over a fresh value.
        if(mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
        if(mDifferences != null) {
            outState.putParcelableArrayList(STATE_DIFFERENCES, mDifferences);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_differences_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(STATE_START_TIME)) {
                mStartTime = savedInstanceState.getLong(STATE_START_TIME);
            }
            // The marks are restored here rather than in onCreate; the null check below covers a
            // list that cannot be read back.
            if(savedInstanceState.containsKey(STATE_DIFFERENCES)) {
                mDifferences = savedInstanceState.getParcelableArrayList(STATE_DIFFERENCES);
            }
        }

        if(mDifferences == null) {
            mDifferences = new ArrayList<>();
        }

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
		tvInstruction = view.findViewById(R.id.instruction);
        mPicture = getView().findViewById(R.id.picture);
        mDifferencesContainer = getView().findViewById(R.id.differences_container);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mExtraUI = view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);

        mFabContinueAnimator = new ClickMeAnimator(mFabContinue);

        mFabContinue.setOnClickListener(this);
        mModuleConfirmation.setOnClickListener(this);

        view.findViewById(R.id.fab_confirm).setOnClickListener(this);

        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module the buttons still work, but no picture, markers or timer are set up.
        if(module == null) {
            return;
        }

        playMusic();

        mFabContinueAnimator.start();

        // Resetting the sentinels makes a recreated view reload the picture on its first layout
        // even if its size is unchanged.
        mPictureWidth = -1;
        mPictureHeight = -1;
        // Loading waits for layout because the drawable rectangle depends on the view's measured
        // width and height.
        mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

        mDetector = new GestureDetector(getActivity(), mGestureListener);
        mDetector.setOnDoubleTapListener(mTapListener);

        // Markers get their own detector with the same gesture listener but a tap listener that
        // removes rather than adds.
        mDifferencesDetector = new GestureDetector(getActivity(), mGestureListener);
        mDifferencesDetector.setOnDoubleTapListener(mDifferenceTapListener);

        // Only the container is wired here; each marker view sets its own listener when it is
        // created.
        mDifferencesContainer.setOnTouchListener(mTouchListener);

        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        mBackground.setImageBitmap(null);
        if(!Strings.isNullOrEmpty(module.background)) {
            Resource backgroundPic = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), backgroundPic, mBackground);

        }

        // timeLimit is in seconds, so it is multiplied by 1000 for the ms-based timer widgets.
        if(module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            // Passing the time already elapsed lets a recreated screen resume the circle
            // mid-interval.
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

            mTimerText.setTime(module.timeLimit * 1000, false, true);
            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);

            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            mExtraUI.setVisibility(View.VISIBLE);

            if(handler != null) {
                // Posted with no delay; mUpdateTime then reschedules itself.
                handler.postDelayed(mUpdateTime, 0);
            }
        }

        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(module != null && module.timeLimit > 0 && handler != null) {
            // Removing first keeps a single update loop when onResume follows onViewCreated, which
            // has already posted it.
            handler.removeCallbacks(mUpdateTime);
            handler.postDelayed(mUpdateTime, 0);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        // The cast requires the extra_ui view to be a CardView.
        Theme.getInstance().apply((CardView) mExtraUI);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);
        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);

    }

    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if(mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long passed = now - mStartTime;
                long left = module.timeLimit * 1000 - passed;

                // Calls the easing with elapsed ms as position, 2000 as start, -1800 as change and
                // the limit in ms as duration, so the tick gap shrinks toward 200 ms as time runs
                // out.
                mBeepInterval = (long) mBeepEasing.easeIn(passed, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

                // Above ten seconds left the text is set with its second flag false; in the last
                // ten seconds it is set with that flag true.
                if(left > 10000) {
                    if(mTimerText != null)
                        mTimerText.setTime(left, false, true);
                } else if(left > 0) {
                    if(mTimerText != null)
                        mTimerText.setTime(left, true, true);
                } else {
                    if(mTimerText != null)
                        mTimerText.setTime(0, false, true);
                    // At or past zero: buzzer, hand off, and return without rescheduling; validate
                    // also clears every pending handler callback.
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                }

                // Ticks once the current gap has passed since the last tick, e.g. last tick at
                // 1000 with a gap of 1500 means the next one comes at 2500 or later.
                if(mLastBeep == 0 || mLastBeep + mBeepInterval <= now) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            if(handler != null) {
                // This runs even when the guard above fails, so the loop keeps polling until
                // validate clears the handler.
                handler.postDelayed(this, 25);
            }
        }
    };

    @Override
    public void onGlobalLayout() {
        float pictureHeight = mPicture.getHeight();
        float pictureWidth = mPicture.getWidth();

        // Global layout fires on every pass; reloading only on a size change stops the bitmap's
        // own relayout from looping the load.
        if(pictureWidth != mPictureWidth || pictureHeight != mPictureHeight) {
            mPictureWidth = pictureWidth;
            mPictureHeight = pictureHeight;

            if(handler != null) {
                handler.post(mLoadPicture);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (Build.VERSION.SDK_INT < 16) {
            // removeGlobalOnLayoutListener is the pre-API-16 name of removeOnGlobalLayoutListener.
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        if(mFabContinueAnimator != null) {
            // Released before the view hierarchy is torn down.
            mFabContinueAnimator.release();
        }

        super.onDestroyView();
    }

    private Runnable mLoadPicture = new Runnable() {
        @Override
        public void run() {
            // Clearing first hides the old bitmap while loading; with no picture configured it
            // stays blank and markers are never drawn.
            mPicture.setImageBitmap(null);
            if(!Strings.isNullOrEmpty(module.picture)) {
                Resource resource = DataProvider.getResource(module.picture);
                String bestResource = ResourceLoader.getBestAvailableResource(getActivity(), resource);
                ResourceLoader.loadBitmap(getActivity(), bestResource)
                        .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        // A failed load gives a null result; the rectangle then keeps its previous
                        // value and no markers are rebuilt.
                        if (result != null) {
                            float originalRatio = (float) result.getWidth() / (float) result.getHeight();
                            mPicture.setImageBitmap(result);
                            float ratio = (float) mPicture.getWidth() / (float) mPicture.getHeight();
                            float newLeft = 0;
                            float newTop = 0;
                            float newWidth = 0;
                            float newHeight = 0;

                            // Need to rebase, picture is wider than view
                            if (originalRatio > ratio) {
                                newHeight = ratio / originalRatio * mPicture.getHeight();
                                newWidth = mPicture.getWidth();
                                newTop = (mPicture.getHeight() - newHeight) / 2.f;
                            // Need to rebase, picture is taller than view
                            } else {
                                newHeight = mPicture.getHeight();
                                newWidth = originalRatio / ratio * mPicture.getWidth();
                                newLeft = (mPicture.getWidth() - newWidth) / 2.f;
                            }

                            // Edges are truncated to ints, so the rectangle can be up to a pixel
                            // smaller than the float sizes.
                            mPictureDrawableRect = new Rect((int) newLeft, (int) newTop, (int) (newLeft + newWidth), (int) (newTop + newHeight));

                            if (handler != null) {
                                // Markers are rebuilt only after the rectangle exists, because
                                // their positions are fractions of it.
                                handler.post(mInitializeDifferences);
                            }
                        }
                    }
                });

            }
        }
    };

    private Runnable mInitializeDifferences = new Runnable() {
        @Override
        public void run() {
            // Clearing first keeps a reload after a resize from stacking duplicate markers.
            mDifferencesContainer.removeAllViews();

            if(mDifferences == null || mPictureDrawableRect == null) {
                return;
            }

            // Marker side is sqrt(area/20), so each marker covers a twentieth of the picture; for
            // 1000x375 this is sqrt(18750) = 136.
            int size = (int) Math.sqrt(mPictureDrawableRect.width() * mPictureDrawableRect.height() / 20);
            // Half the side, e.g. 68 for 136, so the marker is centred on its point; the integer
            // division drops any odd half pixel.
            float offset = size / 2;

            for(Difference difference : mDifferences) {
                DifferenceView view = new DifferenceView(getActivity());
                view.setColor(Theme.getInstance().colorPrimary);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                // Turns fractions back into container pixels, e.g. left 0.5 in Rect(0, 62, 1000,
                // 437) gives margin 0.5*1000+0-68 = 432.
                params.setMargins((int) (difference.left * mPictureDrawableRect.width() + mPictureDrawableRect.left - offset), (int) (difference.top * mPictureDrawableRect.height() + mPictureDrawableRect.top - offset), 0, 0);
                view.setLayoutParams(params);
                // The tag links each view to its Difference so removal can find it by equals.
                view.setTag(difference);
                view.setOnTouchListener(mDifferenceTouchListener);
                mDifferencesContainer.addView(view);
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Continue opens the confirmation overlay, confirm hands off, and cancel or a tap on the
        // overlay closes it.
        if(view.getId() == R.id.fab_continue) {
            if(mFabContinueAnimator != null) {
                mFabContinueAnimator.release();
            }
            showConfirmation();
        } else if(view.getId() == R.id.fab_confirm) {
            validate();
        } else if(view.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if(view.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Converts a tap to fractions of the drawable rectangle; e.g. (250, 250) in Rect(0, 62, 1000,
     * 437) gives left 0.25 and top (250-62)/375 = 0.501.
     */
    public void handleTap(MotionEvent event) {
        if(mPictureDrawableRect == null) {
            return;
        }

        Difference newDifference = new Difference();
        newDifference.left = (event.getX() - mPictureDrawableRect.left) / mPictureDrawableRect.width();
        newDifference.top = (event.getY() - mPictureDrawableRect.top) / mPictureDrawableRect.height();

        // Taps in the bands outside the bitmap are ignored.
        if(newDifference.left < 0 || newDifference.left > 1 || newDifference.top < 0 || newDifference.top > 1) return;

        // Once the module's number of differences is reached, the oldest mark is evicted first; a
        // nonempty list always evicts when the module lists none, so at most one mark is kept
        // then.
        if(mDifferences.size() > 0 && mDifferences.size() >= module.differences.size()) {
            Difference oldDifference = mDifferences.remove(0);
            // Finds the evicted mark's view by its tag, shrinks it and removes it after the delay.
            for(int i = 0; i < mDifferencesContainer.getChildCount(); i++) {
                final DifferenceView view = (DifferenceView) mDifferencesContainer.getChildAt(i);
                if(oldDifference.equals(view.getTag())) {
                    view.startShrinkAnimation();
                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDifferencesContainer.removeView(view);
                            }
                        }, DIFFERENCE_REMOVAL_DELAY);
                    }
                    break;
                }
            }
        }

        // Uses the same size formula as mInitializeDifferences, so new and rebuilt markers match.
        int size = (int) Math.sqrt(mPictureDrawableRect.width() * mPictureDrawableRect.height() / 20);
        float offset = size / 2;

        DifferenceView view = new DifferenceView(getActivity());
        view.setColor(Theme.getInstance().colorPrimary);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        // Unlike rebuilt markers, this one is placed from the raw event position in container
        // coordinates.
        params.setMargins((int) (event.getX() - offset), (int) (event.getY() - offset), 0, 0);

        mDifferences.add(newDifference);
        view.setTag(newDifference);
        view.setLayoutParams(params);
        view.setOnTouchListener(mDifferenceTouchListener);
        mDifferencesContainer.addView(view);
        view.startGrowAnimation();
    }

    /**
     * Stops the timer loop, pending marker removals and any queued load, releases audio, then
     * replaces this screen with the validation fragment carrying the current marks.
     */
    private void validate() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseSoundPlayer();
        releaseAudioPlayer();
        try {
            // commitAllowingStateLoss lets the hand-off run from the timer even after state has
            // been saved; any failure is only logged.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, DifferencesModuleValidationFragment.newInstance(scenarioId, moduleId, mDifferences))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Error loading validation fragment", e);
        }
    }

    private void showConfirmation() {
        mModuleConfirmation.setVisibility(View.VISIBLE);
    }

    private void dismissConfirmation() {
        mModuleConfirmation.setVisibility(View.GONE);
    }

    @Override
    public boolean canGoBack() {
        // A timed module never allows going back; others defer to the base class.
        if(module != null && module.timeLimit > 0) {
            return false;
        } else {
            return super.canGoBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open confirmation overlay, and the event still goes on to the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /* Gesture listeners */

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mDetector.onTouchEvent(event);
        }
    };

    private View.OnTouchListener mDifferenceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mCurrentDifferenceView = (DifferenceView) v;
            return mDifferencesDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }
    };

    private GestureDetector.OnDoubleTapListener mTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDifferenceTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Removes the tapped marker's Difference from the list by equals, shrinks its view and
            // takes it out after the delay.
            if(mCurrentDifferenceView != null) {
                final DifferenceView view= mCurrentDifferenceView;
                Difference difference = (Difference) view.getTag();

                if(difference != null) {
                    mDifferences.remove(difference);
                }

                view.startShrinkAnimation();

                if(handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mDifferencesContainer.removeView(view);
                        }
                    }, DIFFERENCE_REMOVAL_DELAY);
                }
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };
}
