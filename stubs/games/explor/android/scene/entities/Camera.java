/*
 * Stand-in for the 3D library's camera (see Scene): its position, view and up vectors, which the touch controller
 * turns around the scene's centre and moves nearer or further. It never animates.
 */
package games.explor.android.scene.entities;

public class Camera {

    public float xPos, yPos, zPos = 6f;
    public float xView, yView, zView = -1f;
    public float xUp, yUp = 1f, zUp;

    private boolean changed;

    /** Nothing to cancel: the camera moves only when told. */
    public void cancelAnimation() {
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Turns the camera around the axis (x, y, z) through the scene's centre. */
    public void rotate(float degrees, float x, float y, float z) {
        float[] matrix = new float[16];
        android.opengl.Matrix.setRotateM(matrix, 0, degrees, x, y, z);
        float[] position = turn(matrix, xPos, yPos, zPos);
        float[] view = turn(matrix, xView, yView, zView);
        float[] up = turn(matrix, xUp, yUp, zUp);
        xPos = position[0]; yPos = position[1]; zPos = position[2];
        xView = view[0]; yView = view[1]; zView = view[2];
        xUp = up[0]; yUp = up[1]; zUp = up[2];
        changed = true;
    }

    /** Moves the camera towards the scene's centre (factor below 1) or away from it. */
    public void zoom(float factor) {
        xPos *= factor;
        yPos *= factor;
        zPos *= factor;
        changed = true;
    }

    private static float[] turn(float[] matrix, float x, float y, float z) {
        float[] result = new float[4];
        android.opengl.Matrix.multiplyMV(result, 0, matrix, 0, new float[]{x, y, z, 0f}, 0);
        return result;
    }
}
