package games.explor.android.vuforia;

/**
 * Three floats: a target's position or rotation
 */
public class Tuple3 {
    public float x;
    public float y;
    public float z;
}
