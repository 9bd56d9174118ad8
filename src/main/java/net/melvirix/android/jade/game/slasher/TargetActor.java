package net.melvirix.android.jade.game.slasher;

import android.graphics.Canvas;

import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * A flying target of the slasher game: drawn with its normal animation until slashed, then with its slashed one
 */
public class TargetActor extends Actor {

    public boolean slashed = false;
    public int points;
    /** Fall acceleration, in hundreds of pixels per second squared */
    public float gravity;
    /** Resources of the sounds played when slashed */
    public String[] sounds;

    private final AnimatedSprite normalSprite;
    private final AnimatedSprite slashedSprite;
    /** Side of the target at scale 1, in scene pixels */
    private final float size;

    public TargetActor(AnimatedSprite normalSprite, AnimatedSprite slashedSprite, float size) {
        this.normalSprite = normalSprite;
        this.slashedSprite = slashedSprite;
        this.size = size;
        for (AnimatedSprite sprite : new AnimatedSprite[]{normalSprite, slashedSprite}) {
            if (sprite != null) {
                sprite.setAnchor(sprite.frameWidth / 2f, sprite.frameHeight / 2f);
            }
        }
    }

    public void slash() {
        slashed = true;
        if (slashedSprite != null) {
            slashedSprite.setFrameIndex(0);
        }
    }

    /** @return whether the slasher at this point hits the target */
    public boolean canBeSlashed(float x, float y) {
        return !slashed && !hidden && Math.hypot(x - position.x, y - position.y) <= size * scale / 2;
    }

    private AnimatedSprite sprite() {
        return slashed && slashedSprite != null ? slashedSprite : normalSprite;
    }

    @Override
    public void update(float deltaMs) {
        super.update(deltaMs);
        AnimatedSprite sprite = sprite();
        if (sprite == null) return;
        float spriteScale = size * scale / Math.max(Math.max(sprite.frameWidth, sprite.frameHeight), 1);
        sprite.update(deltaMs);
        sprite.setAlpha(alpha);
        sprite.setScale(spriteScale, spriteScale);
        sprite.setRotation(rotation);
        sprite.setPosition(position.x, position.y);
        sprite.setHidden(hidden);
    }

    @Override
    public void draw(Canvas canvas) {
        AnimatedSprite sprite = sprite();
        if (sprite != null && !hidden) {
            sprite.draw(canvas);
        }
    }
}
