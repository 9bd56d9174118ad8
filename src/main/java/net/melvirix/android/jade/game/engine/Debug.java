package net.melvirix.android.jade.game.engine;

/**
 * Debug drawing switches, turned on by a module's test mode
 */
public class Debug {
    /** Draws a dot at each actor's position */
    public static boolean DRAW_POSITIONS = false;
    /** Draws the outline that collisions are tested against */
    public static boolean DRAW_COLLISION_BOXES = false;
}
