/*
 * Draws one marble sprite centred on the actor's position and keeps that sprite matched to the
 * actor's alpha, scale, position and hidden flag. The constructor anchors the sprite at the centre
 * of its frame and calls idle() to show frame 0. update() then copies the actor's state to the
 * sprite each tick, and draw() paints it. If the sprite is null, every method stops early: draw
 * and idle log an error, and the scaled size reads 0.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * Marble actor
 *
 */

public class MarbleActor extends Actor {
    private static final String TAG = MarbleActor.class.getSimpleName();

    /** Actor's radius, in arena dimensions [0-1] */
    public float radius = 0.1f;

    private final Paint debugPaint;
    private final Paint collisionBoxDebugPaint;

    /**
     * Can be null; each method checks it before using it.
     */
    private AnimatedSprite sprite;

    public MarbleActor(AnimatedSprite sprite) {
        super();

        this.sprite = sprite;
        idle();
        if (this.sprite != null) {
            // Around center
            this.sprite.setAnchor(this.sprite.frameWidth / 2, this.sprite.frameHeight / 2);
        }

        debugPaint = new Paint();
        debugPaint.setColor(Color.RED);

        collisionBoxDebugPaint = new Paint();
        collisionBoxDebugPaint.setColor(Color.RED);
        collisionBoxDebugPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void update(float dt) {
        // The base actor updates first, so the sprite receives this tick's alpha, scale and
        // position, not last tick's.
        super.update(dt);

        if (sprite == null) return;

        sprite.update(dt);
        sprite.setAlpha(alpha);
        sprite.setScale(scale, scale);
        sprite.setPosition(position.x, position.y);
        sprite.setHidden(hidden);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (sprite == null) {
            Log.e(TAG, "No sprite");
            return;
        }

        // A hidden marble skips its debug circles as well as the sprite.
        if (hidden) return;

        sprite.draw(canvas);
        if (Debug.DRAW_COLLISION_BOXES) {
            // Draws the collision circle with half the scaled width as its radius, for example 80
            // px wide gives 40.
            canvas.drawCircle(position.x, position.y, getScaledWidth()/2, collisionBoxDebugPaint);
        }
        if (Debug.DRAW_POSITIONS) {
            canvas.drawCircle(position.x, position.y, 2, debugPaint);
        }
    }

    /**
     * Frame width times the actor's scale, for example a 160 px frame at scale 0.5 gives 80 scene
     * pixels.
     */
    public float getScaledWidth() {
        if (sprite == null) return 0;
        return sprite.frameWidth * scale;
    }

    public float getScaledHeight() {
        if (sprite == null) return 0;
        return sprite.frameHeight * scale;
    }

    public void idle() {
        if (sprite == null) {
            Log.e(TAG, "Error: sprite not loaded.");
            return;
        }

        // Resets the animation to its first frame before the actor state is copied over.
        sprite.setFrameIndex(0);

        update(0);

        // Need to update manually
        sprite.setAlpha(alpha);
        sprite.setScale(scale,scale);
        // Rotation reaches the sprite only here; update() does not copy it.
        sprite.setRotation(rotation);
        sprite.setPosition(position.x,position.y);
        sprite.setHidden(hidden);
    }
}
