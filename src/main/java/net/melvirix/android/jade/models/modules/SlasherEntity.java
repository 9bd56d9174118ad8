/*
 * Settings for a single slasher entity: frame and sound arrays, speed, gravity, scale, rotation,
 * fps and points, plus a spawn probability.
 */
package net.melvirix.android.jade.models.modules;

public class SlasherEntity {
    public String _id;

    /**
     * These arrays are null until assigned, while the numeric fields have the defaults shown.
     */
    public String[] normalFrames;
    public String[] slashedFrames;
    public String[] sounds;
    public float speed = 300f;
    public float gravity = 0.9f;
    public float scale = 1f;
    public float rotation = -1f;
    public int fps = 24;
    public int points = 1;
    /**
     * Between 0 and 1, 1 = always spawn
     */
    public float probability = 1f;
}
