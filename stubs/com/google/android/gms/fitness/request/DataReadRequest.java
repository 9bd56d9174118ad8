/*
 * Stand-in for Google Fit's DataReadRequest (play-services-fitness is not served): the data types to read as they are,
 * those to aggregate (input type to output type) in buckets of a time span, and the time range.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {

    private final List<DataType> dataTypes;
    private final Map<DataType, DataType> aggregates;
    private final long bucketDurationMillis;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private DataReadRequest(Builder builder) {
        dataTypes = builder.dataTypes;
        aggregates = builder.aggregates;
        bucketDurationMillis = builder.bucketDurationMillis;
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public Map<DataType, DataType> getAggregates() {
        return aggregates;
    }

    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(bucketDurationMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private final Map<DataType, DataType> aggregates = new LinkedHashMap<>();
        private long bucketDurationMillis;
        private long startTimeMillis;
        private long endTimeMillis;

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            aggregates.put(inputDataType, outputDataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            bucketDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(start);
            endTimeMillis = timeUnit.toMillis(end);
            return this;
        }

        /**
         * Builds without checks, whereas Google Fit's build throws when no valid time range is set
         * or when aggregates are requested without a bucketing strategy.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
