/*
 * Stand-in for Google Fit's Subscription (play-services-fitness is not served): a data type being recorded.
 */
package com.google.android.gms.fitness.data;

public class Subscription {

    private final DataType dataType;

    public Subscription(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
