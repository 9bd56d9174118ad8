package games.explor.android.vuforia;

import com.vuforia.Vec3F;

import java.util.ArrayList;
import java.util.List;

/**
 * A target that the camera recognises, by its name, and what it shows: placed at its position and rotation
 * (degrees) from the target's centre, scaled to the target's size times its scale, and animated
 */
public abstract class VuforiaTarget {

    public final String name;
    public final Tuple3 position;
    public final Tuple3 rotation;
    public final float scale;
    public List<TargetAnimation> animations = new ArrayList<>();

    /**
     * Half the width, height and depth of the recognised target, known once it is tracked
     */
    public Vec3F positiveDimensions = new Vec3F(0, 0, 0);

    protected VuforiaTarget(String name, Tuple3 position, Tuple3 rotation, float scale) {
        this.name = name;
        this.position = position;
        this.rotation = rotation;
        this.scale = scale;
    }

    /**
     * Releases what the target shows
     */
    public abstract void deinitialize();
}
