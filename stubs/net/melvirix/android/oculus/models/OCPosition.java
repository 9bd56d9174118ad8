/*
 * Stand-in for the 360-degree library's position (see Oculus): a point around the eye, the sphere's centre (x to the
 * right, y up, z behind), and the rotation of what stands there, in degrees.
 */
package net.melvirix.android.oculus.models;

import net.melvirix.android.oculus.models.position.OCMutablePosition;

public class OCPosition {

    protected float x;
    protected float y;
    protected float z;
    protected float yaw;
    protected float pitch;
    protected float roll;

    public static OCMutablePosition newInstance() {
        return new OCMutablePosition();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }
}
