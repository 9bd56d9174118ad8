/* Stand-in for the 360-degree library's position that can be set (see OCPosition). */
package net.melvirix.android.oculus.models.position;

import net.melvirix.android.oculus.models.OCPosition;

public class OCMutablePosition extends OCPosition {

    public OCMutablePosition setX(float x) {
        this.x = x;
        return this;
    }

    public OCMutablePosition setY(float y) {
        this.y = y;
        return this;
    }

    public OCMutablePosition setZ(float z) {
        this.z = z;
        return this;
    }

    public OCMutablePosition setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }

    public OCMutablePosition setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public OCMutablePosition setRoll(float roll) {
        this.roll = roll;
        return this;
    }
}
