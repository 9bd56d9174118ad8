/*
 * Draws its text with the left end of the baseline at the position, at a text size of 10 times the
 * scale.
 */
package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A line of text, its size given by the scale
 */
public class TextActor extends Actor {

    private static final float TEXT_SIZE = 10f;

    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public TextActor(String text) {
        this.text = text;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBold(boolean bold) {
        paint.setFakeBoldText(bold);
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color);
        // The actor's alpha scales the colour's own alpha: a colour with alpha 200 at an actor
        // alpha of 0.5 gives 100.
        paint.setAlpha(Math.round(Math.max(0, Math.min(alpha, 1)) * Color.alpha(color)));
        paint.setTextSize(TEXT_SIZE * scale);
        canvas.drawText(text, position.x, position.y, paint);
    }
}
