/*
 * Stand-in for the 360-degree library's pick result (see Oculus): the hotspot hit, or none, and the pick ray, which
 * runs from the picked point of the sphere back to the eye.
 */
package net.melvirix.android.oculus.models;

import net.melvirix.android.oculus.plugins.OCAbsPlugin;

public class OCHitEvent {

    public static class Ray {

        private final OCPosition dir;

        Ray(OCPosition dir) {
            this.dir = dir;
        }

        public OCPosition getDir() {
            return dir;
        }
    }

    private final OCAbsPlugin hotspot;
    private final Ray ray;

    /** A pick along the unit direction from the eye, eyeDirection, which hit hotspot (or null) */
    public OCHitEvent(OCAbsPlugin hotspot, float[] eyeDirection) {
        this.hotspot = hotspot;
        this.ray = new Ray(OCPosition.newInstance().setX(-eyeDirection[0]).setY(-eyeDirection[1]).setZ(-eyeDirection[2]));
    }

    public OCAbsPlugin getHotspot() {
        return hotspot;
    }

    public Ray getRay() {
        return ray;
    }
}
