/*
 * Runs a picture puzzle in which the user drags, and optionally rotates, piece views back onto
 * their places over a shared picture, with an optional countdown. After the view is created, a
 * global layout listener posts mLoadPicture whenever the picture view changes size. That runnable
 * loads the bitmap, computes mPictureDrawableRect (the pixel area the picture fills) and then
 * posts mLoadPieces to scatter the pieces inside that area. Piece positions are kept as fractions
 * of mPictureDrawableRect and turned into pixel margins and back. Touches feed the move and rotate
 * detectors, whose listeners shift the selected piece and call checkPiece to snap it. validate
 * scores the board when the last piece snaps, when time runs out or when the user confirms, then
 * schedules the next module.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.gesture.MoveGestureDetector;
import net.melvirix.android.jade.gesture.RotateGestureDetector;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.PuzzleModule;
import net.melvirix.android.jade.models.modules.PuzzlePiece;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.provider.SessionProvider;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.easing.Easing;
import net.melvirix.android.jade.ui.easing.Linear;
import net.melvirix.android.jade.ui.widgets.CircleTimerView;
import net.melvirix.android.jade.ui.widgets.CountingTimerView;
import net.melvirix.android.jade.ui.widgets.PuzzlePieceView;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * Serves as its own click, global layout and touch listener, so the callbacks below are wired to
 * views in onViewCreated and mLoadPieces.
 */
public class PuzzleModuleFragment extends ModuleFragment<PuzzleModule> implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {
    private static final String TAG = "PuzzleModuleFragment";

    /**
     * Puts the tour and module identifiers into the argument bundle under the keys "scenario" and
     * "module".
     */
    public static ModuleFragment newInstance(String tour, String module) {
        PuzzleModuleFragment ret = new PuzzleModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", tour);
        args.putString("module", module);
        ret.setArguments(args);
        return ret;
    }

    /**
     * Key under which the start time is saved, so the countdown survives the fragment being
     * recreated.
     */
    private static final String STATE_START_TIME = "start_time";
    /**
     * The tick interval eases from BEEP_INTERVAL_MAX down to BEEP_INTERVAL_MIN milliseconds over
     * the time limit, so ticks speed up as time runs out.
     */
    private static final int BEEP_INTERVAL_MAX = 2000;
    private static final int BEEP_INTERVAL_MIN = 200;
    /**
     * Milliseconds the score stays on screen before validate moves on to the next module.
     */
    private static final int TRANSITION_DELAY = 2000;

    /**
     * Wall-clock start in milliseconds; 0 means not yet set.
     */
    private long mStartTime = 0;
    private ImageView mBackground;
    // UI elements
    private CardView mInstructionCard;
    private TextView tvInstruction;

    private ImageView mPicture;
    private RelativeLayout mPieceContainer;
    private FloatingActionButton mFabContinue;
    private CountingTimerView mTimerText;
    private CircleTimerView mTimerCircle;
    private View mModuleConfirmation;
    private ViewGroup mExtraUI;

    /**
     * 0 means no tick has played yet, so the first timer pass ticks at once.
     */
    private long mLastBeep = 0;
    private long mBeepInterval = BEEP_INTERVAL_MAX;
    private Easing mBeepEasing = new Linear();

    private MoveGestureDetector mMoveDetector;
    private RotateGestureDetector mRotateDetector;
    private PuzzlePieceView mCurrentPiece;

    /**
     * mPieces holds every piece; mRemainingPieces holds only the ones not yet snapped, and
     * validate runs when it becomes empty.
     */
    private LinkedList<PuzzlePiece> mPieces;
    private LinkedList<PuzzlePiece> mRemainingPieces;
    /**
     * -1 never matches a real size, so the first layout pass always triggers a picture load.
     */
    private float mPictureWidth = -1;
    private float mPictureHeight = -1;
    private boolean mValidated;
    /**
     * Pixel area inside mPicture where the bitmap is drawn once scaled and centred; null until the
     * picture loads, and the gesture listeners ignore input until then.
     */
    private Rect mPictureDrawableRect = null;

    private Random mRandom = new Random();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A start time restored from saved state keeps the countdown going instead of restarting
        // it.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }

        // Clears any earlier score; validate recomputes both values from the final board.
        module.score = 0;
        module.maxScore = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once set, so a 0 never overwrites a real start time on restore.
        if (mStartTime != 0) {
            outState.putLong(STATE_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_puzzle_module, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_START_TIME)) {
            mStartTime = savedInstanceState.getLong(STATE_START_TIME);
        }

        mBackground = (ImageView) view.findViewById(R.id.background);

        mInstructionCard = (CardView) view.findViewById(R.id.instruction_card);
        tvInstruction = (TextView) view.findViewById(R.id.instruction);

        mPicture = (ImageView) getView().findViewById(R.id.picture);
        mPieceContainer = (RelativeLayout) getView().findViewById(R.id.piece_container);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);
        mTimerText = (CountingTimerView) view.findViewById(R.id.timer_text);
        mTimerCircle = (CircleTimerView) view.findViewById(R.id.timer_circle);
        mExtraUI = (ViewGroup) view.findViewById(R.id.extra_ui);
        mModuleConfirmation = view.findViewById(R.id.module_confirmation);
        mModuleConfirmation.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);
        view.findViewById(R.id.fab_confirm).setOnClickListener(this);
        view.findViewById(R.id.fab_cancel).setOnClickListener(this);

        // Built before the module check, because onTouch uses the move detector without a null
        // check.
        mMoveDetector = new MoveGestureDetector(getContext(), new MoveListener());

        if (module == null) return;


        // The rotate detector exists only when pieces start rotated; every later use checks it for
        // null.
        if (module.shuffleRotation) {
            mRotateDetector = new RotateGestureDetector(getContext(), new RotateListener(), true);
        }

        playMusic();

        mBackground.setImageBitmap(null);
        if (!Strings.isNullOrEmpty(module.background)) {
            Resource backgroundResource = DataProvider.getResource(module.background);
            ResourceLoader.loadPictureResource(getActivity(), backgroundResource, mBackground);
        }

        if (!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            tvInstruction.setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // timeLimit is in seconds and the timer widgets take milliseconds; passing the time since
        // mStartTime lets a recreated fragment resume the countdown.
        if (module.timeLimit > 0) {
            mTimerCircle.setTimerMode(true);
            mTimerCircle.setIntervalTime(module.timeLimit * 1000);
            mTimerCircle.setPassedTime(System.currentTimeMillis() - mStartTime, true);
            mTimerText.setTime(module.timeLimit * 1000, false, true);

            mTimerCircle.startIntervalAnimation();
            mTimerText.elapsedTimeStr(true, true);
            mTimerText.showTime(true);
            getView().findViewById(R.id.timer).setVisibility(View.VISIBLE);

            if (handler != null) {
                // Starts the mUpdateTime loop, which then reposts itself.
                handler.postDelayed(mUpdateTime, 0);
            }

            mExtraUI.setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        if (module.toolButton != null) {
            mExtraUI.setVisibility(View.VISIBLE);
            mInstructionCard.setVisibility(View.VISIBLE);
        }

        // Resetting the cached size makes the next layout pass load the picture into this new
        // view.
        mPictureWidth = -1;
        mPictureHeight = -1;
        mPicture.getViewTreeObserver().addOnGlobalLayoutListener(this);

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mInstructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);

        Theme.getInstance().apply((CardView) mExtraUI);

        Theme.getInstance().apply(mFabContinue);

        Theme.getInstance().apply(mTimerText);
        Theme.getInstance().apply(mTimerCircle);

        Theme.getInstance().applyForModuleConfirmation(mModuleConfirmation);
    }

    /**
     * Timer loop that reposts itself every 25 ms while the handler exists; it updates the
     * countdown, plays ticks and ends the puzzle at zero.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            if (mStartTime > 0 && module != null && module.timeLimit > 0) {

                long now = System.currentTimeMillis();
                long elapsedTime = now - mStartTime;
                long remainingTime = (long) (module.timeLimit * 1000 - elapsedTime);

                // Passes a start of 2000, a change of -1800 and a duration of the whole limit, so
                // the interval shrinks from 2000 ms toward 200 ms.
                mBeepInterval = (long) mBeepEasing.easeIn(elapsedTime, BEEP_INTERVAL_MAX, BEEP_INTERVAL_MIN - BEEP_INTERVAL_MAX, module.timeLimit * 1000);

                // More than 10 s left shows the time normally; the last 10 s call setTime with the
                // second argument set to true.
                if (remainingTime > 10000) {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, false, true);
                    }
                } else if (remainingTime <= 0) {
                    if (mTimerText != null) {
                        mTimerText.setTime(0, false, true);
                    }
                    playSound(R.raw.buzzer);
                    validate();
                    return;
                } else {
                    if (mTimerText != null) {
                        mTimerText.setTime(remainingTime, true, true);
                    }
                }

                // Ticks once the current interval has passed since the last tick; with 5 s left, a
                // 500 ms interval means a tick every 500 ms.
                if (mLastBeep == 0 || (mLastBeep + mBeepInterval <= now)) {
                    mLastBeep = now;
                    playSound(R.raw.timer_tick);
                }
            }

            if (handler != null) {
                handler.postDelayed(this, 25);
            }
        }
    };

    /**
     * Loads the picture and works out where it is drawn, assuming the bitmap is scaled to fit and
     * centred.
     */
    private Runnable mLoadPicture = new Runnable() {

        @Override
        public void run() {
            mPicture.setImageBitmap(null);
            if (Strings.isNullOrEmpty(module.picture)) {
                return;
            }

            String pictureUrl = ResourceLoader.getBestAvailableResource(getActivity(), DataProvider.getResource(module.picture));
            ResourceLoader.loadBitmap(getActivity(), pictureUrl).setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    // The fragment may have been detached while loading, so a late result is
                    // dropped.
                    if (getActivity() == null) return;
                    if (result != null) {
                        float imageViewRatio = (float) mPicture.getWidth() / mPicture.getHeight();
                        float imageRatio = (float) result.getWidth() / (float) result.getHeight();

                        float imageDrawableWidth = mPicture.getWidth();
                        float imageDrawableHeight = mPicture.getHeight();

                        float imageDrawableX = 0;
                        float imageDrawableY = 0;

                        mPicture.setImageBitmap(result);

                        // Example: view 1000x500 (ratio 2), image 1000x1000 (ratio 1) takes the
                        // else branch; width = 1000*1/2 = 500, x = (1000-500)/2 = 250, giving rect
                        // (250,0,750,500).
                        if (imageRatio > imageViewRatio) {
                            // img too wide
                            imageDrawableHeight = mPicture.getHeight() * imageViewRatio / imageRatio;
                            // Example: view 500x1000 (ratio 0.5), image ratio 1; height =
                            // 1000*0.5/1 = 500 and y = (1000-500)/2 = 250.
                            imageDrawableY = (mPicture.getHeight() - imageDrawableHeight) / 2;
                        } else {
                            imageDrawableWidth = mPicture.getWidth() * imageRatio / imageViewRatio;
                            imageDrawableX = (mPicture.getWidth() - imageDrawableWidth) / 2;
                        }

                        mPictureDrawableRect = new Rect((int) imageDrawableX, (int) imageDrawableY, (int) (imageDrawableX + imageDrawableWidth), (int) (imageDrawableY + imageDrawableHeight));

                        if (handler != null) {
                            // Pieces are placed only after the rect exists, because their
                            // positions are fractions of it.
                            handler.post(mLoadPieces);
                        }
                    }
                }
            });
        }
    };

    /**
     * Rebuilds every piece view at a random spot each time the picture is (re)loaded.
     */
    private Runnable mLoadPieces = new Runnable() {
        @Override
        public void run() {
            mPieceContainer.removeAllViews();

            if (module == null) return;

            // ArrayList.clone makes a shallow copy, so removing from these lists leaves
            // module.pieces unchanged, but the PuzzlePiece objects, and their current fields, are
            // shared.
            mPieces = new LinkedList<>((ArrayList<PuzzlePiece>) module.pieces.clone());
            mRemainingPieces = new LinkedList<>((ArrayList<PuzzlePiece>) module.pieces.clone());
            for (PuzzlePiece piece : mPieces) {
                PuzzlePieceView pieceView = new PuzzlePieceView(getContext());

                float width = (piece.right - piece.left);
                float height = (piece.bottom - piece.top);

                // Keeps the whole piece inside the picture; with width 0.25, currentLeft falls in
                // [0, 0.75).
                piece.currentLeft = mRandom.nextFloat() * (1 - width);
                piece.currentTop = mRandom.nextFloat() * (1 - height);

                // Fractions to pixels; with rect (250,0,750,500), currentLeft 0.5 and width 0.25,
                // left = 250+500*0.5 = 500 and right = 250+500*0.75 = 625.
                Rect visibleRect = new Rect(
                        (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * piece.currentLeft),
                        (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * piece.currentTop),
                        (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * (piece.currentLeft + width)),
                        (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * (piece.currentTop + height)));

                RelativeLayout.LayoutParams pieceParams = new RelativeLayout.LayoutParams(visibleRect.width(), visibleRect.height());
                pieceView.setLayoutParams(pieceParams);
                // Position comes only from the top-left margins, which the move listener and
                // checkPiece later read and rewrite.
                pieceParams.setMargins(visibleRect.left, visibleRect.top, 0, 0);
                // The tag links the view to its model, which validate and checkPiece read back.
                pieceView.setTag(piece);

                Resource resource = DataProvider.getResource(piece.picture);
                if (resource != null) {
                    ResourceLoader.loadPictureResource(getActivity(), resource, pieceView.getPieceImageView());
                }

                // The piece view and its rotation control each get their own random angle.
                if (module.shuffleRotation) {
                    pieceView.setRotation(mRandom.nextFloat() * 360);
                    pieceView.getRotationControl().setRotation(mRandom.nextFloat() * 360);
                }

                // Every piece routes its touches to onTouch.
                pieceView.setOnTouchListener(PuzzleModuleFragment.this);

                mPieceContainer.addView(pieceView);
            }

        }
    };

    /**
     * Layout passes happen often; reloading only on a size change avoids reloading the picture
     * each time while still rebuilding pieces when the area resizes.
     */
    public void onGlobalLayout() {
        float height = mPicture.getHeight();
        float width = mPicture.getWidth();

        if (width != mPictureWidth || height != mPictureHeight) {
            mPictureWidth = width;
            mPictureHeight = height;

            if (handler != null) {
                handler.post(mLoadPicture);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Continue only shows the confirmation overlay; confirm scores, while cancel or a tap on
        // the overlay hides it.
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
     * Scores the board from each piece's current position, whether or not it snapped; a second
     * call skips scoring and goes straight to the next module.
     */
    private void validate() {

        if (handler != null) {
            // Clearing every queued callback stops the timer loop and any pending load.
            handler.removeCallbacksAndMessages(null);
        }
        if (mValidated) {
            loadNextModule();
            return;
        }
        mValidated = true;

        module.score = 0;
        int nbPieces = module.pieces != null ? module.pieces.size() : 0;
        // Example: 4 pieces at 10 points gives maxScore 40; null pieces gives 0.
        module.maxScore = nbPieces * module.points;

        for (int i = 0; i < mPieceContainer.getChildCount(); i++) {
            PuzzlePieceView pieceView = (PuzzlePieceView) mPieceContainer.getChildAt(i);
            PuzzlePiece piece = (PuzzlePiece) pieceView.getTag();

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pieceView.getLayoutParams();
            // Inverse of the placement in mLoadPieces: pixel margin minus rect origin, divided by
            // rect size.
            piece.currentLeft = (layoutParams.leftMargin - mPictureDrawableRect.left) / (float) mPictureDrawableRect.width();
            piece.currentTop = (layoutParams.topMargin - mPictureDrawableRect.top) / (float) mPictureDrawableRect.height();
            // Brings any angle into [0,360); -30 becomes (-30 + 360) % 360 = 330.
            piece.currentRotation = ((pieceView.getRotation() % 360) + 360) % 360;

            float angle = Math.abs(piece.currentRotation) % 360;
            // Folds to the shortest distance from upright, so 330 becomes 30.
            if (angle > 180) {
                angle = 360 - angle;
            }

            // A piece scores only if it is within both the angle threshold and the straight-line
            // distance threshold in fraction units; offsets of 0.03 and 0.04 give a distance of
            // 0.05.
            if (angle > module.angleThreshold || (float) Math.sqrt((piece.currentLeft - piece.left) * (piece.currentLeft - piece.left) + (piece.currentTop - piece.top) * (piece.currentTop - piece.top)) > module.distanceThreshold) {
                // piece is out of place, no points
            } else {
                module.score += module.points;
            }

        }

        // Keeps the score within [0, maxScore].
        module.score = Math.min(Math.max(module.score, 0), module.maxScore);
        SessionProvider.reportModuleScoreEvent(module);

        // Clears the queue again right before the transition is posted, so that runnable is the
        // only one waiting.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        showScore(module.score, module.maxScore);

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
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Events from other views are consumed and ignored.
        if (!(view instanceof PuzzlePieceView)) {
            return true;
        }

        // Switching to another piece hides the old one's controls and resets the detectors, so a
        // half-done gesture does not carry over.
        if (mCurrentPiece != null && !mCurrentPiece.equals(view)) {
            mCurrentPiece.displayMovementControl(false);
            mCurrentPiece.displayRotationControl(false);
            mCurrentPiece = null;
            mMoveDetector.resetState();
            if (mRotateDetector != null) {
                mRotateDetector.resetState();
            }
        }

        if (mCurrentPiece == null) {
            mCurrentPiece = (PuzzlePieceView) view;

            // Brought to front so the piece being handled draws above the loose pieces.
            mCurrentPiece.bringToFront();

            mCurrentPiece.displayMovementControl(true);
            mCurrentPiece.displayRotationControl(module != null && module.shuffleRotation);
        }
        // A detector exception is logged rather than thrown, so one bad event does not end the
        // touch handling.
        try {
            mMoveDetector.onTouchEvent(motionEvent);
        } catch (Exception e) {
            Log.e(TAG, "error occurred parsing motion event in move detector", e);
        }
        if (mRotateDetector != null) {
            try {
                mRotateDetector.onTouchEvent(motionEvent);
            } catch (Exception e) {
                Log.e(TAG, "error occurred parsing motion event in rotate detector", e);
            }
        }

        // Always consumes the event so the detectors see the whole gesture.
        return true;
    }

    @Override
    public boolean canGoBack() {
        // prevent from poping fragment back during timed quizzes
        if (module != null && module.timeLimit > 0) {
            return false;
        }
        return super.canGoBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the overlay open hides it, and the key is still passed on to super.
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
     * Reinserting at index 0 draws the view beneath its siblings, so a snapped piece stays under
     * loose ones.
     */
    private void moveViewBack(View v) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            ViewGroup parentGroup = (ViewGroup) parent;
            parentGroup.removeView(v);
            parentGroup.addView(v, 0);
        }
    }

    /**
     * Runs after each move or rotate step and snaps the selected piece when it is within both
     * thresholds, using the same tests as validate.
     */
    private void checkPiece() {
        synchronized (mCurrentPiece) {
            if (mCurrentPiece == null || module == null) return;
            PuzzlePiece piece = (PuzzlePiece) mCurrentPiece.getTag();

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCurrentPiece.getLayoutParams();
            piece.currentLeft = (layoutParams.leftMargin - mPictureDrawableRect.left) / (float) mPictureDrawableRect.width();
            piece.currentTop = (layoutParams.topMargin - mPictureDrawableRect.top) / (float) mPictureDrawableRect.height();
            piece.currentRotation = ((mCurrentPiece.getRotation() % 360) + 360) % 360;

            float angle = Math.abs(piece.currentRotation) % 360;
            if (angle > 180) {
                angle = 360 - angle;
            }
            Log.d(TAG, "angle: " + angle);
            // These early returns leave the whole method, so the detectors are reset only after a
            // snap.
            if (angle > module.angleThreshold) {
                return;
            }

            float distance = (float) Math.sqrt((piece.currentLeft - piece.left) * (piece.currentLeft - piece.left) + (piece.currentTop - piece.top) * (piece.currentTop - piece.top));
            Log.d(TAG, "dist: " + distance);
            if (distance > module.distanceThreshold) {
                return;
            }

            // Snapping sets the exact target position and zero rotation, then rebuilds the pixel
            // margins from them.
            piece.currentLeft = piece.left;
            piece.currentTop = piece.top;
            piece.currentRotation = 0;

            float width = (piece.right - piece.left);
            float height = (piece.bottom - piece.top);

            Rect visibleRect = new Rect(
                    (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * piece.currentLeft),
                    (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * piece.currentTop),
                    (int) (mPictureDrawableRect.left + mPictureDrawableRect.width() * (piece.currentLeft + width)),
                    (int) (mPictureDrawableRect.top + mPictureDrawableRect.height() * (piece.currentTop + height)));

            layoutParams.setMargins(visibleRect.left, visibleRect.top, 0, 0);
            mCurrentPiece.setLayoutParams(layoutParams);
            mCurrentPiece.setRotation(0);
            moveViewBack(mCurrentPiece);

            // Removing the listener locks the snapped piece so it can no longer be picked up.
            mCurrentPiece.setOnTouchListener(null);

            mCurrentPiece.displayMovementControl(false);
            mCurrentPiece.displayRotationControl(false);

            mCurrentPiece = null;

            // When the last piece snaps, validate runs at once without waiting for the timer or
            // confirmation.
            mRemainingPieces.remove(piece);
            if (mRemainingPieces.isEmpty()) {
                validate();
            }
        }

        // Resets the detectors so the gesture still in progress does not move the next piece
        // touched.
        mMoveDetector.resetState();
        if (mRotateDetector != null) {
            mRotateDetector.resetState();
        }

    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            if (mCurrentPiece == null || mPictureDrawableRect == null) return true;

            // Subtracts the detector's delta to turn the piece with the fingers, then checks for a
            // snap.
            mCurrentPiece.setRotation(mCurrentPiece.getRotation() - detector.getRotationDegreesDelta());

            checkPiece();

            return true;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (mCurrentPiece == null || mPictureDrawableRect == null) return true;

            PointF d = detector.getRawDelta();

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCurrentPiece.getLayoutParams();
            // Clamps the new top-left so the whole piece stays inside the picture; with rect
            // (250,0,750,500) and a 125-pixel-wide piece, leftMargin stays within [250, 625].
            layoutParams.setMargins((int) Math.min(Math.max(mPictureDrawableRect.left, layoutParams.leftMargin + d.x), mPictureDrawableRect.right - mCurrentPiece.getWidth()), (int) Math.min(Math.max(mPictureDrawableRect.top, layoutParams.topMargin + d.y), mPictureDrawableRect.bottom - mCurrentPiece.getHeight()), Integer.MIN_VALUE, Integer.MIN_VALUE);
            mCurrentPiece.setLayoutParams(layoutParams);

            checkPiece();
            return true;
        }
    }

}
