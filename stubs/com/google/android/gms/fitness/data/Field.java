/*
 * Stand-in for Google Fit's Field (play-services-fitness is not served): the fields the app reads from data points.
 */
package com.google.android.gms.fitness.data;

public class Field {

    public static final Field FIELD_SPEED = new Field("speed");
    public static final Field FIELD_DISTANCE = new Field("distance");
    public static final Field FIELD_CALORIES = new Field("calories");
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_AVERAGE = new Field("average");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
