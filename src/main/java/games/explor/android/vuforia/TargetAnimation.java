package games.explor.android.vuforia;

/**
 * An animation of what a target shows: a rotation around its x, y or z axis, in degrees per second
 */
public class TargetAnimation {

    public static final String ANIMATION_TYPE_ROTATION = "rotation";

    public String type;
    public String axis;
    public float speed;
}
