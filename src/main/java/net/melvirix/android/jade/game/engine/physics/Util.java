/*
 * Checks whether a point lies within a rectangle given by its top-left and bottom-right corners,
 * edges included.
 */
package net.melvirix.android.jade.game.engine.physics;

import net.melvirix.android.jade.game.engine.Vector2D;

/**
 * Geometry for hit tests
 */
public class Util {

    public static boolean pointIsWithinBounds(Vector2D topLeft, Vector2D bottomRight, Vector2D point) {
        return point.x >= topLeft.x && point.x <= bottomRight.x && point.y >= topLeft.y && point.y <= bottomRight.y;
    }
}
