/*
 * Placement of one 3D model: a model reference, position and rotation, a scale defaulting to 1.0,
 * and credits.
 */
package net.melvirix.android.jade.models.modules;

public class Object3D {

    public String _id;
    public String model;
    public Tuple3 position;
    public Tuple3 rotation;
    public float scale = 1.0f;
    public String credits;
}
