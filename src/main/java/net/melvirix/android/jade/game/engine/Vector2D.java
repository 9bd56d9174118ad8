package net.melvirix.android.jade.game.engine;

import java.util.ArrayDeque;

/**
 * Mutable 2D vector, taken from and given back to a pool so that the game loop allocates little
 */
public class Vector2D {

    private static final int POOL_SIZE = 256;
    private static final ArrayDeque<Vector2D> pool = new ArrayDeque<>();

    public float x;
    public float y;

    private Vector2D() {
    }

    public static Vector2D get() {
        return get(0, 0);
    }

    public static Vector2D get(Vector2D other) {
        return get(other.x, other.y);
    }

    public static Vector2D get(float x, float y) {
        Vector2D v;
        synchronized (pool) {
            v = pool.poll();
        }
        if (v == null) {
            v = new Vector2D();
        }
        return v.set(x, y);
    }

    /** Gives the vector back to the pool: it is not to be used afterwards */
    public void release() {
        synchronized (pool) {
            if (pool.size() < POOL_SIZE) {
                pool.push(this);
            }
        }
    }

    public Vector2D set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2D set(Vector2D other) {
        return set(other.x, other.y);
    }

    public Vector2D add(float dx, float dy) {
        return set(x + dx, y + dy);
    }

    public Vector2D subtract(float dx, float dy) {
        return set(x - dx, y - dy);
    }

    public float distanceTo(Vector2D other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }
}
