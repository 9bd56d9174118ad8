/*
 * Stand-in for the base of what the 360-degree library places in its sphere (see Oculus): a hotspot with a tag, a
 * size and a position, taken as a quad that faces the eye with level and upright sides.
 */
package net.melvirix.android.oculus.plugins;

import net.melvirix.android.oculus.models.OCPosition;

public abstract class OCAbsPlugin {

    private final String tag;
    private final OCPosition position;
    private final float width;
    private final float height;

    protected OCAbsPlugin(String tag, OCPosition position, float width, float height) {
        this.tag = tag;
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public String getTag() {
        return tag;
    }

    /** How far from the eye a ray along the unit direction dir meets this hotspot, or -1 if it misses it */
    public float hit(float[] dir) {
        float x = position.getX();
        float y = position.getY();
        float z = position.getZ();
        float distanceSquared = x * x + y * y + z * z;
        float along = dir[0] * x + dir[1] * y + dir[2] * z;
        if (distanceSquared == 0 || along <= 0) {
            return -1;
        }
        // where the ray meets the quad's plane, from the quad's centre
        float t = distanceSquared / along;
        float dx = dir[0] * t - x;
        float dy = dir[1] * t - y;
        float dz = dir[2] * t - z;
        // the level side is square to the up axis and to the centre (along x at the poles)
        float level = (float) Math.hypot(x, z);
        float across = level == 0 ? dx : (dx * z - dz * x) / level;
        float upright = (float) Math.sqrt(Math.max(0, dx * dx + dy * dy + dz * dz - across * across));
        return Math.abs(across) <= width / 2 && upright <= height / 2 ? t : -1;
    }

    /** The eye comes onto this hotspot, or leaves it */
    public void setFocused(boolean focused) {
    }
}
