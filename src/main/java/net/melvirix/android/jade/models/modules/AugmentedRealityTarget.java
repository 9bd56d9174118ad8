/*
 * Plain data for one augmented reality target: a type string, a name and resource, placement as
 * position, rotation and scale, a list of animations, an autoplay flag and the actions listed
 * under onTrack.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;

public class AugmentedRealityTarget {

    /**
     * Values for type; the field is a plain String, so nothing limits it to these three.
     */
    public static final String TARGET_TYPE_IMAGE = "image";
    public static final String TARGET_TYPE_OBJECT = "object";
    public static final String TARGET_TYPE_VIDEO = "video";

    public String type;
    public String name;
    public String resource;
    public Tuple3 position;
    public Tuple3 rotation;
    /**
     * Scale defaults to 1.0 unless assigned.
     */
    public float scale = 1.0f;
    public ArrayList<ARTargetAnimation> animations;
    public boolean autoplay;
    public ArrayList<Action> onTrack;
}
