package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating action button that writes its content description under its icon, in the icon's colour. The app's icons
 * are missing and their stand-ins, plain shapes, do not say what a button does. The icon and the word are black or
 * white, as reads best on the button's colour.
 */
public class WordFloatingActionButton extends FloatingActionButton {

    private final Paint mWordPaint;

    public WordFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWordPaint = wordPaint(context);
    }

    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        super.setBackgroundTintList(tint);
        if (tint != null) {
            boolean light = ColorUtils.calculateLuminance(tint.getDefaultColor()) > 0.18;
            setSupportImageTintList(ColorStateList.valueOf(light ? Color.BLACK : Color.WHITE));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ColorStateList tint = getSupportImageTintList();
        mWordPaint.setColor(tint != null ? tint.getColorForState(getDrawableState(), Color.BLACK) : Color.BLACK);
        drawWithWord(this, canvas, mWordPaint, super::onDraw);
    }

    static Paint wordPaint(Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, context.getResources().getDisplayMetrics()));
        return paint;
    }

    interface IconDrawer {
        void draw(Canvas canvas);
    }

    /**
     * Draws the icon moved up and the word under it, or the word alone in the middle, narrowed to fit the round
     * button's width at its bottom.
     */
    static void drawWithWord(ImageView view, Canvas canvas, Paint paint, IconDrawer icon) {
        CharSequence word = view.getContentDescription();
        Drawable drawable = view.getDrawable();
        if (word == null || word.length() == 0) {
            icon.draw(canvas);
            return;
        }
        float size = paint.getTextSize();
        float baseline = (view.getHeight() - paint.ascent() - paint.descent()) / 2f;
        if (drawable != null) {
            float shift = size * 0.6f;
            float iconHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
            if (drawable.getIntrinsicHeight() > 0) {
                iconHeight = Math.min(iconHeight, drawable.getIntrinsicHeight());
            }
            canvas.save();
            canvas.translate(0, -shift);
            icon.draw(canvas);
            canvas.restore();
            baseline = view.getHeight() / 2f + iconHeight / 2f - shift + size;
        }
        float radius = view.getWidth() / 2f;
        float below = Math.min(baseline + paint.descent() - radius, radius);
        float room = 1.8f * (float) Math.sqrt(radius * radius - below * below);
        float width = paint.measureText(word.toString());
        if (width > room) {
            paint.setTextSize(size * room / width);
        }
        canvas.drawText(word.toString(), view.getWidth() / 2f, baseline, paint);
        paint.setTextSize(size);
    }
}
