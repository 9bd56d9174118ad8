/*
 * Stand-in for the 360-degree library's camera update (see Oculus): the eye's distance from the centre, the near
 * plane's scale and the picture's orientation that the screens animate. It holds them; no picture is drawn.
 */
package net.melvirix.android.oculus;

public class OCDirectorCamUpdate {

    private float eyeZ;
    private float nearScale;
    private float pitch;
    private float yaw;
    private float roll;

    public float getEyeZ() {
        return eyeZ;
    }

    public OCDirectorCamUpdate setEyeZ(float eyeZ) {
        this.eyeZ = eyeZ;
        return this;
    }

    public float getNearScale() {
        return nearScale;
    }

    public OCDirectorCamUpdate setNearScale(float nearScale) {
        this.nearScale = nearScale;
        return this;
    }

    public float getPitch() {
        return pitch;
    }

    public OCDirectorCamUpdate setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public float getYaw() {
        return yaw;
    }

    public OCDirectorCamUpdate setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }

    public float getRoll() {
        return roll;
    }

    public OCDirectorCamUpdate setRoll(float roll) {
        this.roll = roll;
        return this;
    }
}
