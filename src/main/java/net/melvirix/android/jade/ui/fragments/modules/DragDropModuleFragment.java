/*
 * Runs a drag-and-drop module: a picture is shown with drop zones laid over it, the user drags
 * items onto the zones, and the result is scored, reported and followed by the next module.
 * onViewCreated wires the views and optional countdown, then watches the picture's layout. A size
 * change posts mLoadPicture, which loads the bitmap, measures where it is drawn and posts
 * mLoadDrops to build the zones and place drags according to module.dropType. The drag listeners
 * move item views between the zones, the drag container and the mDrags queue, whose head is the
 * item offered in the container. validate() computes the score once, shows it and schedules
 * loadNextModule through the shared handler.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.anim.ClickMeAnimator;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.Drag;
import net.melvirix.android.jade.models.modules.DragDropModule;
import net.melvirix.android.jade.models.modules.Drop;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.VibrationUtil;

public class DragDropModuleFragment extends ModuleFragment<DragDropModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private final static String TAG = "DragDropModuleFragment";

    /**
     * Bundle key for mStartTime, so a recreated fragment keeps counting from the original start
     * rather than restarting the countdown.
     */
    private final static String STATE_START_TIME = "start_time";

    /**
     * Delay in ms between showing answer and loading next module.
     */
    private static final int TRANSITION_DELAY = 1750;

    /**
     * Bounds in ms for the gap between timer ticks; mUpdateTime moves the gap from
     * BEEP_INTERVAL_MAX toward BEEP_INTERVAL_MIN as time runs out.
     */
    private static final int BEEP_INTERVAL_MIN = 200;
    private static final int BEEP_INTERVAL_MAX = 2000;

    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;

    /**
     * Wall-clock ms at which the module started; 0 means not yet set, which is also why
     * onSaveInstanceState skips saving it.
     */
    private long mStartTime = 0;
    /**
     * Time of the last tick sound; 0 makes the first timer update tick at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;

    private CardView mInstructionCard;
    private TextView tvInstruction;

    private ImageView mBackground;
    private ImageView mPicture;
    private RelativeLayout mDropContainer;
    private RelativeLayout mDragContainer;
    private ViewGroup mExtraUI;

    /**
     * Easing used by mUpdateTime to derive mBeepInterval from elapsed time.
     */
    private Easing mBeepEasing = new Linear();

    private FloatingActionButton mFabContinue; // Hidden in "validated" drop mode

    private View mModuleConfirmation;

    /**
     * Last measured picture size; -1 never equals a real size, so the first layout pass always
     * triggers a picture load.
     */
    private float mPictureWidth = -1;
    private float mPictureHeight = -1;
    /**
     * Area inside mPicture where the bitmap is drawn, in view pixels, computed in mLoadPicture as
     * a scale-to-fit centred image; drop zones are placed as fractions of this rectangle.
     */
    private Rect mPictureDrawableRect = null;

    // Fixed height of the drag shadow; the shadow builder scales the dragged view to it.
    private int mShadowHeight;

    /**
     * Pulsing animators keyed by drag id; the stored one is released before it is replaced or when
     * its item is picked up.
     */
    private HashMap<String,ClickMeAnimator> mDragAnimators;
    /**
     * Drop zone views keyed by drop id, each tagged with its Drop; validate() reads the item
     * sitting in each zone from here.
     */
    private HashMap<String,ViewGroup> mDropViews;

    /**
     * Drags not yet placed in a zone; the first element is the one shown in the drag container.
     * Rebuilt and shuffled by mLoadDrops, shrunk by drops from the container and grown at the
     * front when items come back.
     */
    private LinkedList<Drag> mDrags;

    /**
     * Set by the first validate(); later calls skip scoring and go straight to the next module.
     */
    private boolean mValidated;

    public static ModuleFragment newInstance(String scenarioId, String moduleId) {
        ModuleFragment fragment = new DragDropModuleFragment();

        Bundle args = new Bundle();
        args.putString("scenario", scenarioId);
        args.putString("module", moduleId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the start time after recreation; with no saved value the module starts timing
        // now.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }

        // Score is reset here because "validated" mode adds points one drop at a time on top of
        // this value.
        module.score = 0;
        module.maxScore = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mStartTime != 0){
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dragdrop_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reapplies the saved start time so the timer set up below resumes from it.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mDragAnimators = new HashMap<>();
        mDropViews = new HashMap<>();

        mBackground = view.findViewById(R.id.background);
        mInstructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        mPicture = getView().findViewById(R.id.picture);
        mDropContainer = getView().findViewById(R.id.drop_container);
        mDragContainer = getView().findViewById(R.id.drag_container);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mTimerText = view.findViewById(R.id.timer_text);
        mTimerCircle = view.findViewById(R.id.timer_circle);
        mExtraUI = view.findViewById(R.id.extra_ui);

        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        // Every clickable control is routed through onClick, which dispatches on the view id.
        mModuleConfirmation.setOnClickListener(this);

        mFabContinue.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Without a module only the click listeners are wired; no content, timer or layout
        // listener is set up.
        if (module == null) {
            return;
        }

        playMusic();

        // Cleared first so a previous image never shows while the new background loads.
        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            Resource bgPicture = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), bgPicture, mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction,module.instruction);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // timeLimit is in seconds and converted to ms; the circle is given the time already passed
        // so a restored fragment continues partway through rather than from full.
        if (module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);

            mTimerText.setTime(module.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);
            // Starts the mUpdateTime loop at once; it then reposts itself every 25 ms.
            if (handler != null) {
                handler.postDelayed(mUpdateTime, 0);
            }
            mExtraUI.setVisibility(View.VISIBLE);
        }

        // In "validated" mode there is nothing to confirm: scoring happens per drop and validate()
        // runs when the last item is dropped.
        if ("validated".equals(module.dropType)) {
            mFabContinue.hide();
        }

        mShadowHeight = (int) getResources().getDimension(R.dimen.drag_shadow_size);

        mDragContainer.setOnDragListener(new ContainerDragListener());

        // Forces the next onGlobalLayout to see a change, so the picture and zones are rebuilt for
        // this view.
        mPictureWidth = -1;
        mPictureHeight = -1;

        // The listener stays registered, so later size changes (such as rotation) rebuild the
        // picture and zones too.
        mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply((CardView)mExtraUI);

        Theme.getInstance().apply(mFabContinue);

        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        if (mDragContainer != null) {
            Theme.getInstance().applyTint(mDragContainer.getBackground());
        }

        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    /**
     * Runs on every layout pass but only reloads when the picture size differs from the last one
     * seen, since zone positions depend on that size; posting defers the reload out of the layout
     * callback.
     */
    @Override
    public void onGlobalLayout() {
        float pictureHeight = mPicture.getHeight();
        float pictureWidth = mPicture.getWidth();
        if (pictureWidth != mPictureWidth || pictureHeight != mPictureHeight) {
            mPictureWidth = pictureWidth;
            mPictureHeight = pictureHeight;

            if (handler != null) {
                handler.post(mLoadPicture);
            }
        }
    }

    /**
     * Continue opens the confirmation overlay; confirm scores the module; cancel or a tap on the
     * overlay itself closes it.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab_continue) {
            showConfirmation();
        } else if (v.getId() == R.id.fab_confirm) {
            validate();
        } else if (v.getId() == R.id.fab_cancel) {
            dismissConfirmation();
        } else if (v.getId() == R.id.module_confirmation) {
            dismissConfirmation();
        }
    }

    /**
     * Clears everything queued on the handler, including the mUpdateTime loop, so the timer cannot
     * fire validate() again during the transition. A second call, such as confirming again during
     * the transition delay, skips scoring and loads the next module at once.
     */
    private void validate() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (mValidated) {
            loadNextModule();
            return;
        }

        mValidated = true;

        // Here score already holds the points added in DropDragListener; only maxScore, the sum of
        // every drag's points, still needs computing.
        if ("validated".equals(module.dropType)) {
            // all drags already handled at time of the drop
            // work out max score from drags

            module.maxScore = 0;
            if (module.drags != null) {
                for(Drag drag : module.drags) {
                    module.maxScore += drag.points;
                }
            }
        } else {
            // Recomputes from scratch: for each zone, the item in it scores its points when its
            // answers list that zone's id. Example: drag A (2 points, answers [d1]) in d1 and drag
            // B (1 point, answers [d1]) in d2 give score 2 of maxScore 3.
            module.score = 0;
            module.maxScore = 0;
            if (module.drags != null) {
                for(Drag drag : module.drags) {
                    module.maxScore += drag.points;
                }
            }
            for(ViewGroup dropView : mDropViews.values()) {
                Drop drop = (Drop) dropView.getTag();

                if (dropView.getChildCount() > 0) {
                    View dragView = dropView.getChildAt(0);
                    Drag drag = (Drag) dragView.getTag();
                    if (drop != null && drag != null && drag.answers != null && drag.answers.contains(drop._id)) {
                        module.score += drag.points;
                    }
                }
            }
        }

        // Keeps the reported score within 0..maxScore, so negative points can never produce a
        // score below zero.
        module.score = Math.min(Math.max(module.score, 0), module.maxScore);

        SessionProvider.reportModuleScoreEvent(module);

        // Clears anything queued since the first clear, so only the delayed transition below
        // remains pending.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        showScore(module.score, module.maxScore);

        // The TRANSITION_DELAY of 1750 ms leaves the score visible before the next module loads.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextModule();
                }
            }, TRANSITION_DELAY);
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
        // A timed module blocks back navigation whatever the base class would allow.
        if (module != null && module.timeLimit > 0) {
            return false;
        }

        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open confirmation overlay but is still passed on to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mModuleConfirmation.getVisibility() == View.VISIBLE) {
            dismissConfirmation();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Countdown loop, reposted every 25 ms. Each run derives the tick gap by easing from
     * BEEP_INTERVAL_MAX with a change of BEEP_INTERVAL_MIN minus BEEP_INTERVAL_MAX (-1800 ms) over
     * the limit in ms, so ticks come closer together as time passes. In the last ten seconds the
     * text is set with its second flag true; at zero the buzzer plays, validate() runs and the
     * loop ends.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {
                long now = System.currentTimeMillis();
                long elapsed = now - mStartTime;
                long remaining = module.timeLimit * 1000 - elapsed;

                mBeepInterval = (long) mBeepEasing.easeIn(elapsed, BEEP_INTERVAL_MAX, -BEEP_INTERVAL_MAX + BEEP_INTERVAL_MIN, module.timeLimit * 1000);

                if (remaining > 10 * 1000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, false, true);
                    }
                } else if (remaining <= 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }

                    playSound(R.raw.buzzer);

                    validate();

                    // Not reposting here matters only for this run; validate() has also already
                    // removed any queued callbacks.
                    return; // to not re-trigger handler
                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(remaining, true, true);
                    }
                }

                // Ticks when none has played yet or when the current gap has passed since the last
                // one.
                if ((mLastBeep == 0 || mLastBeep + mBeepInterval <= now)){
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            // Reposts even when the guard above failed, so the loop keeps polling until the
            // handler is cleared.
            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Loads the bitmap asynchronously and computes mPictureDrawableRect, then posts mLoadDrops so
     * zones are laid out against the real image area. With no picture set, the zones are never
     * built.
     */
    private Runnable mLoadPicture = new Runnable() {
        @Override
        public void run() {
            mPicture.setImageBitmap(null);

            if (Strings.isNullOrEmpty(module.picture)) {
                return;
            }

            Resource r = DataProvider.getResource(module.picture);
            String path = ResourceLoader.getBestAvailableResource(getActivity(), r);
            ResourceLoader.loadBitmap(getActivity(), path)
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            // The callback may arrive after the fragment is detached or with a
                            // failed load; either way nothing is laid out.
                            if (bitmap == null || getActivity() == null) {
                                return;
                            }

                            float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();

                            mPicture.setImageBitmap(bitmap);

                            float viewRatio = (float) mPicture.getWidth() / mPicture.getHeight();

                            float drawnWidth, drawnHeight, left, top;
                            // Wider bitmap than view: full width, height reduced and centred
                            // vertically. Example: view 1000x500 (ratio 2), bitmap 1600x400 (ratio
                            // 4) gives height 500*(2/4)=250 and top 125, so rect (0,125,1000,375).
                            // A 800x800 bitmap takes the else branch instead: width 1000*(1/2)=500
                            // and left 250, so rect (250,0,750,500).
                            if (bitmapRatio > viewRatio)  {
                                drawnHeight = mPicture.getHeight() * (viewRatio / bitmapRatio);
                                drawnWidth = mPicture.getWidth();

                                left = 0;
                                top = (mPicture.getHeight() - drawnHeight) / 2;
                            } else {
                                drawnHeight = mPicture.getHeight();
                                drawnWidth = mPicture.getWidth() * (bitmapRatio / viewRatio);

                                left = (mPicture.getWidth() - drawnWidth) / 2;
                                top = 0;
                            }

                            mPictureDrawableRect = new Rect((int)left, (int)top, (int)(left + drawnWidth), (int)(top + drawnHeight));

                            if (handler != null) {
                                handler.post(mLoadDrops);
                            }
                        }
                    });
        }
    };

    /**
     * Rebuilds every zone and the initial placement of items. drop.left/top/right/bottom are
     * fractions of the drawn picture area, and each zone becomes a RelativeLayout positioned by
     * its top-left margin. "distributed" pre-fills zones, "normal" places only preset items and
     * queues the rest, and any other type queues every item in the drag container.
     */
    private Runnable mLoadDrops = new Runnable() {
        @Override
        public void run() {
            mDropViews.clear();
            mDropContainer.removeAllViews();

            if (module.drops == null) {
                return;
            }

            // Creating drops

            ArrayList<Drop> drops = (ArrayList<Drop>)module.drops.clone();

            mDrags = new LinkedList<>((ArrayList<Drag>)module.drags.clone());
            // Shuffled so queued items are offered in random order.
            Collections.shuffle(mDrags);

            for(Drop drop : drops) {
                RelativeLayout dropView = new RelativeLayout(getActivity());

                // Example: rect (250,0,750,500) and a drop with left 0.1, top 0.2, right 0.5,
                // bottom 0.4 give left 300, top 100, right 500, bottom 200, i.e. a 200x100 view at
                // margin (300,100).
                int dropLeft = (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * drop.left);
                int dropTop = (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * drop.top);
                int dropRight = (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * drop.right);
                int dropBottom = (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * drop.bottom);
                Rect r = new Rect(
                        dropLeft,
                        dropTop,
                        dropRight,
                        dropBottom
                );

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(r.width(), r.height());
                params.setMargins(r.left, r.top, 0, 0);
                dropView.setLayoutParams(params);

                dropView.setOnDragListener(new DropDragListener());

                dropView.setTag(drop);

                mDropContainer.addView(dropView);

                mDropViews.put(drop._id, dropView);
            }

            // finding associated drops and locating drags in drop container

            if ("distributed".equals(module.dropType)) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // First pass: items naming a preset zone in drag.drop are placed there. That zone
                // is taken out of drops, so a second item naming the same zone finds no match and
                // is left for the next pass.
                for(Iterator dragIter = mDrags.iterator(); dragIter.hasNext(); ) {
                    Drag drag = (Drag)dragIter.next();

                    Drop dragDrop = null;
                    if (!Strings.isNullOrEmpty(drag.drop)) {
                        for(Drop drop : drops) {
                            if (drag.drop.equals(drop._id)) {
                                dragDrop = drop;
                                break;
                            }
                        }
                    }

                    if (dragDrop == null) {
                        continue;
                    }

                    drops.remove(dragDrop);

                    ViewGroup dropView = mDropViews.get(dragDrop._id);
                    if (dropView == null) {
                        continue;
                    }

                    View dragView = inflater.inflate(R.layout.drag_item, mDragContainer, false);
                    ImageView picture = (ImageView)dragView.findViewById(R.id.picture);
                    TextView caption = (TextView)dragView.findViewById(R.id.caption);

                    if (!Strings.isNullOrEmpty(drag.caption)) {
                        caption.setText(drag.caption);
                        caption.setVisibility(View.VISIBLE);
                        caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
                    }
                    ClickMeAnimator oldAnimator = mDragAnimators.get(drag._id);
                    if (oldAnimator != null) {
                        oldAnimator.release();
                    }
                    ClickMeAnimator animator = new ClickMeAnimator(picture);
                    mDragAnimators.put(drag._id, animator);
                    animator.start();

                    Resource resource = DataProvider.getResource(drag.picture);
                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, picture);
                    }

                    dragView.setTag(drag);

                    dragView.setOnTouchListener(new DragListener());

                    dropView.addView(dragView);

                    dragIter.remove();
                }

                // Second pass: each remaining item goes into a random free zone chosen by
                // pickDrop; items left without a free zone stay in mDrags.
                for(Iterator dragIter = mDrags.iterator(); dragIter.hasNext(); ) {
                    Drag drag = (Drag)dragIter.next();

                    Drop dragDrop = pickDrop(drag, drops);

                    if (dragDrop == null) {
                        continue;
                    }

                    drops.remove(dragDrop);

                    ViewGroup dropView = mDropViews.get(dragDrop._id);
                    if (dropView == null) {
                        continue;
                    }

                    View dragView = inflater.inflate(R.layout.drag_item, mDragContainer, false);
                    ImageView picture = (ImageView)dragView.findViewById(R.id.picture);
                    TextView caption = (TextView)dragView.findViewById(R.id.caption);

                    if (!Strings.isNullOrEmpty(drag.caption)) {
                        caption.setText(drag.caption);
                        caption.setVisibility(View.VISIBLE);
                        caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
                    }
                    ClickMeAnimator oldAnimator = mDragAnimators.get(drag._id);
                    if (oldAnimator != null) {
                        oldAnimator.release();
                    }
                    ClickMeAnimator animator = new ClickMeAnimator(picture);
                    mDragAnimators.put(drag._id, animator);
                    animator.start();

                    Resource resource = DataProvider.getResource(drag.picture);
                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, picture);
                    }

                    dragView.setTag(drag);

                    dragView.setOnTouchListener(new DragListener());

                    dropView.addView(dragView);

                    dragIter.remove();
                }
            } else if ("normal".equals(module.dropType)) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Only items with a preset zone are placed; the rest stay queued and are offered
                // one by one in the drag container below.
                for(Iterator dragIter = mDrags.iterator(); dragIter.hasNext(); ) {
                    Drag drag = (Drag)dragIter.next();

                    Drop dragDrop = null;
                    if (!Strings.isNullOrEmpty(drag.drop)) {
                        for(Drop drop : drops) {
                            if (drag.drop.equals(drop._id)) {
                                dragDrop = drop;
                                break;
                            }
                        }
                    }

                    if (dragDrop == null) {
                        continue;
                    }

                    drops.remove(dragDrop);

                    ViewGroup dropView = mDropViews.get(dragDrop._id);
                    if (dropView == null) {
                        continue;
                    }

                    View dragView = inflater.inflate(R.layout.drag_item, mDragContainer, false);
                    ImageView picture = (ImageView)dragView.findViewById(R.id.picture);
                    TextView caption = (TextView)dragView.findViewById(R.id.caption);

                    if (!Strings.isNullOrEmpty(drag.caption)) {
                        caption.setText(drag.caption);
                        caption.setVisibility(View.VISIBLE);
                        caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
                    }
                    ClickMeAnimator oldAnimator = mDragAnimators.get(drag._id);
                    if (oldAnimator != null) {
                        oldAnimator.release();
                    }
                    ClickMeAnimator animator = new ClickMeAnimator(picture);
                    mDragAnimators.put(drag._id, animator);
                    animator.start();

                    Resource resource = DataProvider.getResource(drag.picture);
                    if (resource != null) {
                        ResourceLoader.loadPictureResource(getActivity(), resource, picture);
                    }

                    dragView.setTag(drag);

                    dragView.setOnTouchListener(new DragListener());

                    dropView.addView(dragView);

                    dragIter.remove();
                }
            } else {
                // Includes "validated": nothing is pre-placed and every item is offered in turn
                // from the container.
                mDragContainer.setVisibility(View.VISIBLE);
                mExtraUI.setVisibility(View.VISIBLE);
                loadDragContainer();
            }

            // The container is shown only when some items were left without a preset zone.
            if ("normal".equals(module.dropType)) {
                if (mDrags != null && mDrags.size() != 0) {
                    mDragContainer.setVisibility(View.VISIBLE);
                    mExtraUI.setVisibility(View.VISIBLE);
                    loadDragContainer();
                }
            }
        }
    };

    /**
     * Picks a random zone for an item, preferring zones that are not among its answers so the item
     * starts out wrong. Example: zones [d1,d2,d3] and answers [d2] give a choice of d1 or d3. If
     * every zone is a right answer, all of them are eligible. Returns null when no zones are
     * given.
     */
    private Drop pickDrop(Drag drag, Collection<Drop> drops) {
        ArrayList<Drop> available = new ArrayList<>();
        for(Drop drop : drops) {
            if (drag.answers == null || !drag.answers.contains(drop._id)) {
                available.add(drop);
            }
        }

        if (available.size() == 0) {
            available.addAll(drops);
        }

        if (available.size() == 0) {
            return null;
        } else if (available.size() == 1) {
            return available.get(0);
        }

        Random r = new Random();
        return available.get(r.nextInt(available.size()));
    }

    /**
     * Shows only the head of mDrags in the container, rebuilding its view on every call; with an
     * empty queue the container is just emptied.
     */
    private void loadDragContainer() {
        mDragContainer.removeAllViews();

        if (mDrags == null || mDrags.size() == 0) {
            return;
        }

        Drag drag = mDrags.getFirst();
        if (drag == null) {
            return;
        }

        View dragView = getActivity().getLayoutInflater().inflate(R.layout.drag_item, mDragContainer, false);
        ImageView picture = (ImageView)dragView.findViewById(R.id.picture);
        TextView caption = (TextView)dragView.findViewById(R.id.caption);

        if (!Strings.isNullOrEmpty(drag.caption)) {
            caption.setText(drag.caption);
            caption.setVisibility(View.VISIBLE);
            caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
        }
        // Releases the animator previously stored for this drag before replacing it, so the map
        // keeps at most one per drag id.
        ClickMeAnimator oldAnimator = mDragAnimators.get(drag._id);
        if (oldAnimator != null) {
            oldAnimator.release();
        }
        ClickMeAnimator animator = new ClickMeAnimator(picture);
        mDragAnimators.put(drag._id, animator);
        animator.start();

        Resource resource = DataProvider.getResource(drag.picture);
        if (resource != null) {
            ResourceLoader.loadPictureResource(getActivity(), resource, picture);
        }

        dragView.setTag(drag);

        dragView.setOnTouchListener(new DragListener());

        mDragContainer.addView(dragView);
    }

    /**
     * Drag shadow scaled to a fixed height with the view's aspect ratio kept. Example: height 100
     * and a 200x50 view give a 400x100 shadow drawn at scale 2 on both axes, touched at its centre
     * (200,50).
     */
    private static class MyDragShadowBuilder extends View.DragShadowBuilder {
        private int mHeight;

        public MyDragShadowBuilder(View view, int maxHeight) {
            super(view);
            mHeight = maxHeight;
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {

            int shadowHeight = mHeight;
            int shadowWidth = (int)((float)mHeight / getView().getHeight() * getView().getWidth());

            shadowSize.set(shadowWidth, shadowHeight);
            shadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            int shadowHeight = mHeight;
            int shadowWidth = (int)((float)mHeight / getView().getHeight() * getView().getWidth());

            float scaleX = (float)shadowWidth / getView().getWidth();
            float scaleY = (float)shadowHeight / getView().getHeight();

            canvas.scale(scaleX, scaleY);

            getView().draw(canvas);
        }
    }

    /**
     * Picking up an item stops its pulse and starts a system drag whose local state is the item
     * view itself, which is how the drop listeners find what was dragged. The original view is
     * hidden while its shadow moves; ACTION_DRAG_ENDED makes it visible again.
     */
    private final class DragListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Drag drag = (Drag) view.getTag();
                ClickMeAnimator animator = mDragAnimators.get(drag._id);
                if (animator != null) {
                    animator.release();
                }

                // The clip carries nothing; all data travels through the local state.
                ClipData data = ClipData.newPlainText("", "");
                MyDragShadowBuilder shadowBuilder = new MyDragShadowBuilder(view, mShadowHeight);
                // startDragAndDrop exists only from API 24 (N); older versions use startDrag.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    view.startDrag(data, shadowBuilder, view, 0);
                } else {
                    view.startDragAndDrop(data, shadowBuilder, view, 0);
                }
                view.setVisibility(View.INVISIBLE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handles events for one drop zone. Returning true for every event, including
     * ACTION_DRAG_STARTED, keeps the zone receiving the rest of each drag, including
     * ACTION_DRAG_ENDED. On a drop the item is detached from wherever it was and placed according
     * to module.dropType.
     */
    class DropDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundResource(R.drawable.drop_border_hover);
                    Theme.getInstance().applyTint(v.getBackground());
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundResource(0);
                    break;
                case DragEvent.ACTION_DROP:
                    v.setBackgroundResource(0);
                    // Without a local-state view there is nothing to move; the container is simply
                    // refreshed.
                    View dragView = (View) event.getLocalState();
                    if (dragView == null) {
                        loadDragContainer();
                        return true;
                    }

                    Drag drag = (Drag) dragView.getTag();

                    ViewGroup dropView = (ViewGroup) v;
                    ViewGroup parentView = (ViewGroup) dragView.getParent();

                    if (parentView != null) {
                        parentView.removeView(dragView);
                    }

                    // getChildAt returns null when the zone is empty, so existingDragView is null
                    // unless the zone is occupied.
                    View existingDragView = dropView.getChildAt(0);

                    if ("normal".equals(module.dropType)) {
                        // Item taken from the queue: any item already in the zone goes back to the
                        // front of the queue, so it is offered next in the container.
                        if (mDrags.contains(drag)) {
                            mDrags.remove(drag);
                            if (existingDragView != null) {
                                dropView.removeView(existingDragView);
                                Drag existingDrag = (Drag) existingDragView.getTag();

                                ClickMeAnimator animator = mDragAnimators.get(existingDrag._id);
                                if (animator != null) {
                                    animator.release();
                                }

                                if (!mDrags.contains(existingDrag)) {
                                    mDrags.addFirst(existingDrag);
                                }
                            }

                            dropView.addView(dragView);
                        } else {
                            if (existingDragView != null) {
                                ClickMeAnimator animator = mDragAnimators.get(drag._id);
                                if (animator != null) {
                                    animator.release();
                                }
                                Drag existingDrag = (Drag) existingDragView.getTag();
                                animator = mDragAnimators.get(existingDrag._id);
                                if (animator != null) {
                                    animator.release();
                                }

                                dropView.removeView(existingDragView);
                                parentView.addView(existingDragView);
                                existingDragView.setVisibility(View.VISIBLE);
                            }

                            dropView.addView(dragView);
                        }
                    } else if ("distributed".equals(module.dropType)) {
                        // Here a drop always swaps the occupant into the dragged item's former
                        // zone.
                        if (existingDragView != null) {
                            ClickMeAnimator animator = mDragAnimators.get(drag._id);
                            if (animator != null) {
                                animator.release();
                            }
                            Drag existingDrag = (Drag) existingDragView.getTag();
                            animator = mDragAnimators.get(existingDrag._id);
                            if (animator != null) {
                                animator.release();
                            }

                            dropView.removeView(existingDragView);
                            parentView.addView(existingDragView);
                            existingDragView.setVisibility(View.VISIBLE);
                        }

                        dropView.addView(dragView);
                    } else if ("validated".equals(module.dropType)) {
                        // Each queued item is judged once at drop time: points are added only if
                        // the zone is among its answers. The item then fades out over 500 ms after
                        // a 250 ms offset and is removed from the zone.
                        if (mDrags.contains(drag)) {
                            mDrags.remove(drag);

                            Drop drop = (Drop) dropView.getTag();
                            if (drop != null && drag != null) {
                                if (drag.answers == null || !drag.answers.contains(drop._id)) {
                                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_BAD);

                                    showWasted();
                                } else {
                                    module.score += drag.points;

                                    VibrationUtil.vibratePattern(getActivity(), VibrationUtil.PATTERN_GOOD);

                                    showPointGain(drag.points);
                                }
                            }

                            dropView.addView(dragView);

                            Animation animation = new AlphaAnimation(1, 0);
                            animation.setInterpolator(new AccelerateInterpolator());
                            animation.setStartOffset(250);
                            animation.setDuration(500);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    if (dragView != null) {
                                        dragView.setVisibility(View.GONE);
                                        dropView.removeView(dragView);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            dragView.setAnimation(animation);

                            // Emptying the queue finishes the module without any confirmation.
                            if ((mDrags == null || mDrags.size() == 0) && "validated".equals(module.dropType)) {
                                validate();
                            }
                        }
                    }

                    // Distributed mode never uses the container, so only the other modes refresh
                    // it.
                    if (!"distributed".equals(module.dropType)) {
                        loadDragContainer();
                    }

                    break;
                // Sent to every zone at the end of any drag. Restores the dragged view's
                // visibility, for example when it was released outside every target.
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundResource(0);

                    View endedDragView = (View) event.getLocalState();
                    if (endedDragView != null) {
                        endedDragView.setVisibility(View.VISIBLE);
                    }

                    if (!"distributed".equals(module.dropType)) {
                        loadDragContainer();
                    }
                    break;
            }

            return true;
        }
    }

    /**
     * Handles drags onto the container: dropping an item here takes it out of its zone and puts it
     * back at the front of the queue, so it becomes the item shown.
     */
    class ContainerDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundResource(R.drawable.drop_border_hover);
                    Theme.getInstance().applyTint(v.getBackground());
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundResource(R.drawable.drop_border);
                    Theme.getInstance().applyTint(v.getBackground());
                    break;
                case DragEvent.ACTION_DROP:
                    v.setBackgroundResource(R.drawable.drop_border);
                    Theme.getInstance().applyTint(v.getBackground());

                    // With no dragged view the container is only refreshed.
                    View dragView = (View) event.getLocalState();
                    if (dragView == null) {
                        loadDragContainer();
                        return true;
                    }

                    Drag drag = (Drag) dragView.getTag();

                    // The dragged view is discarded; loadDragContainer inflates a fresh view for
                    // the new head of the queue.
                    ViewGroup parentView = (ViewGroup) dragView.getParent();
                    if (parentView != null) {
                        parentView.removeView(dragView);
                    }

                    ClickMeAnimator animator = mDragAnimators.get(drag._id);
                    if (animator != null) {
                        animator.release();
                    }

                    // An item dragged out of the container is still queued and is not added a
                    // second time.
                    if (!mDrags.contains(drag)) {
                        mDrags.addFirst(drag);
                    }

                    loadDragContainer();
                    break;
                // Runs for every drag, wherever it ended, so the container always ends showing the
                // current head of the queue.
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundResource(R.drawable.drop_border);
                    Theme.getInstance().applyTint(v.getBackground());

                    dragView = (View) event.getLocalState();
                    if (dragView != null) {
                        dragView.setVisibility(View.VISIBLE);
                    }

                    loadDragContainer();

                    break;
            }
            return true;
        }
    }

}
