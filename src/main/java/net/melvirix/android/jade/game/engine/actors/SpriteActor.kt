/*
 * After the actor moves, update advances the sprite's animation and copies the actor's alpha,
 * scale, rotation, position and hidden flag onto it, so draw only renders. A null sprite still
 * moves but draws nothing.
 */
package net.melvirix.android.jade.game.engine.actors

import android.graphics.Canvas
import net.melvirix.android.jade.game.engine.AnimatedSprite
import net.melvirix.android.jade.game.engine.Vector2D

/**
 * An actor drawn as an animated sprite at its position, rotation, scale and alpha
 */
class SpriteActor(private val sprite: AnimatedSprite?, position: Vector2D, speed: Vector2D) : Actor(position, speed) {

    override fun update(deltaMs: Float) {
        super.update(deltaMs)
        sprite ?: return
        sprite.update(deltaMs)
        sprite.setAlpha(alpha)
        sprite.setScale(scale, scale)
        sprite.setRotation(rotation)
        sprite.setPosition(position.x, position.y)
        sprite.setHidden(hidden)
    }

    override fun draw(canvas: Canvas) {
        if (!hidden) {
            sprite?.draw(canvas)
        }
    }
}
