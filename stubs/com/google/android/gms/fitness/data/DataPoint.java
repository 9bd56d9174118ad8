/*
 * Stand-in for Google Fit's DataPoint (play-services-fitness is not served): a data type's field values at one time.
 */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataPoint {

    private final DataType dataType;
    private final long timestampMillis;
    private final Map<Field, Value> values = new HashMap<>();

    public DataPoint(DataType dataType, long timestamp, TimeUnit timeUnit) {
        this.dataType = dataType;
        this.timestampMillis = timeUnit.toMillis(timestamp);
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getTimestamp(TimeUnit timeUnit) {
        return timeUnit.convert(timestampMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        return values.computeIfAbsent(field, f -> new Value());
    }
}
