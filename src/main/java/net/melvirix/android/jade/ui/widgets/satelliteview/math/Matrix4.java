package net.melvirix.android.jade.ui.widgets.satelliteview.math;

/**
 * A 4x4 row-major rotation matrix, as SensorManager gives the device's: it turns device coordinates into
 * world ones (x east, y north, z up).
 */
public class Matrix4 {

    private final float[] mValues = new float[16];

    public Matrix4() {
        mValues[0] = mValues[5] = mValues[10] = mValues[15] = 1;
    }

    public void set(float[] values) {
        System.arraycopy(values, 0, mValues, 0, 16);
    }

    /**
     * The world direction (x, y, z) in device coordinates: the inverse, that is the transposed, rotation.
     */
    public float[] toDevice(float x, float y, float z) {
        float[] device = new float[3];
        for (int i = 0; i < 3; i++) {
            device[i] = mValues[i] * x + mValues[4 + i] * y + mValues[8 + i] * z;
        }
        return device;
    }
}
