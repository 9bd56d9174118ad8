/* Stand-in for the Vuforia engine's three-float vector. */
package com.vuforia;

public class Vec3F {

    private final float[] data;

    public Vec3F(float x, float y, float z) {
        data = new float[]{x, y, z};
    }

    public float[] getData() {
        return data;
    }
}
