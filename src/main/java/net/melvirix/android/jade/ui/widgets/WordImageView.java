package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import net.melvirix.android.jade.R;

/**
 * An image button that writes its content description under its icon, as WordFloatingActionButton does, in the
 * colour of the text on cards.
 */
public class WordImageView extends AppCompatImageView {

    private final Paint mWordPaint;

    public WordImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWordPaint = WordFloatingActionButton.wordPaint(context);
        mWordPaint.setColor(ContextCompat.getColor(context, R.color.cardview_text));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        WordFloatingActionButton.drawWithWord(this, canvas, mWordPaint, super::onDraw);
    }
}
