/*
 * Stacks three children in a frame: the piece's image stretched to fill, a full-size rectangular
 * outline, and a fixed-size circular outline in the centre. Both outlines start gone. Callers show
 * them through the display methods, and reach the image and the circle through the getters. The
 * order the children are added sets their drawing order, so both outlines are drawn over the
 * image.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.melvirix.android.jade.ui.Theme;

/**
 * A piece of a puzzle: its picture, with a frame shown while it is moved and a ring shown while it may be turned.
 */
public class PuzzlePieceView extends FrameLayout {

    private static final float STROKE_DP = 2;
    private static final float ROTATION_CONTROL_DP = 48;

    private final ImageView mPieceImageView;
    private final View mMovementControl;
    private final View mRotationControl;

    public PuzzlePieceView(Context context) {
        super(context);
        mPieceImageView = new ImageView(context);
        mPieceImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image is added first so that the controls added after it are drawn on top.
        addView(mPieceImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mMovementControl = addControl(GradientDrawable.RECTANGLE, LayoutParams.MATCH_PARENT);
        // The ring is a fixed 48 dp square centred on the piece, for example 96 px at density 2,
        // and does not scale with the piece. The frame matches the piece's size.
        mRotationControl = addControl(GradientDrawable.OVAL, (int) (ROTATION_CONTROL_DP * getResources().getDisplayMetrics().density));
    }

    private View addControl(int shape, int size) {
        GradientDrawable outline = new GradientDrawable();
        outline.setShape(shape);
        // The accent colour is read once when the control is built, so the outline keeps the
        // colour the theme had at that moment. The stroke width is cut down to whole pixels.
        outline.setStroke((int) (STROKE_DP * getResources().getDisplayMetrics().density), Theme.getInstance().colorAccent);
        View control = new View(getContext());
        control.setBackground(outline);
        // Each control is hidden until its display method turns it on.
        control.setVisibility(GONE);
        addView(control, new LayoutParams(size, size, Gravity.CENTER));
        return control;
    }

    public ImageView getPieceImageView() {
        return mPieceImageView;
    }

    public View getRotationControl() {
        return mRotationControl;
    }

    public void displayMovementControl(boolean display) {
        mMovementControl.setVisibility(display ? VISIBLE : GONE);
    }

    public void displayRotationControl(boolean display) {
        mRotationControl.setVisibility(display ? VISIBLE : GONE);
    }
}
