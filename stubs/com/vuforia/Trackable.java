/* Stand-in for a Vuforia trackable: a target of a dataset, with its name and size from the dataset file. */
package com.vuforia;

public class Trackable {

    private final String name;
    private final Vec3F size;

    Trackable(String name, Vec3F size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    /** Width, height and depth in scene units, as the dataset gives them */
    public Vec3F getSize() {
        return size;
    }
}
