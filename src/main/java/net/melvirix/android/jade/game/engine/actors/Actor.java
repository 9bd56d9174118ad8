package net.melvirix.android.jade.game.engine.actors;

import android.graphics.Canvas;

import net.melvirix.android.jade.game.engine.Vector2D;

/**
 * A game object: it moves by its velocity at each update and is drawn in the order of its zIndex
 */
public class Actor implements Comparable<Actor> {

    public Vector2D position;
    /** Pixels per second */
    public Vector2D velocity;
    /** In radians */
    public float rotation = 0;
    public float scale = 1;
    public float alpha = 1;
    public int zIndex = 0;
    public boolean hidden = false;

    public Actor() {
        this(Vector2D.get(), Vector2D.get());
    }

    public Actor(Vector2D position, Vector2D velocity) {
        this.position = position;
        this.velocity = velocity;
    }

    public void update(float deltaMs) {
        position.add(velocity.x * deltaMs / 1000f, velocity.y * deltaMs / 1000f);
    }

    public void draw(Canvas canvas) {
    }

    public String getType() {
        return getClass().getSimpleName();
    }

    @Override
    public int compareTo(Actor other) {
        return Integer.compare(zIndex, other.zIndex);
    }
}
