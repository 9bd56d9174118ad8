/*
 * Stand-in for Google Fit's Value (play-services-fitness is not served): one field's number in a data point.
 */
package com.google.android.gms.fitness.data;

public class Value {

    private float value;

    public void setFloat(float value) {
        this.value = value;
    }

    public float asFloat() {
        return value;
    }

    public int asInt() {
        return (int) value;
    }
}
