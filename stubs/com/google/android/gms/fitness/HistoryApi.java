/*
 * Stand-in for Google Fit's History API (play-services-fitness is not served): answers reads from the data points it
 * holds. It reads no sensor: insertData takes what the device's sensors would have recorded.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryApi {

    private final List<DataPoint> dataPoints = new ArrayList<>();

    /**
     * Takes no client and returns nothing, unlike Google Fit's insertData, which takes a
     * GoogleApiClient and returns a PendingResult of Status.
     */
    public synchronized void insertData(DataSet dataSet) {
        dataPoints.addAll(dataSet.getDataPoints());
        dataPoints.sort(Comparator.comparingLong(point -> point.getTimestamp(TimeUnit.MILLISECONDS)));
    }

    /** The data types to read as they are, and the aggregates in buckets of the request's span (or one bucket). */
    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType dataType : request.getDataTypes()) {
            dataSets.add(read(dataType, start, end));
        }
        List<Bucket> buckets = new ArrayList<>();
        long span = request.getBucketDuration(TimeUnit.MILLISECONDS) > 0 ? request.getBucketDuration(TimeUnit.MILLISECONDS) : end - start;
        for (long from = start; !request.getAggregates().isEmpty() && from < end; from += span) {
            List<DataSet> aggregates = new ArrayList<>();
            for (Map.Entry<DataType, DataType> aggregate : request.getAggregates().entrySet()) {
                aggregates.add(aggregate(aggregate.getKey(), aggregate.getValue(), from, Math.min(from + span, end)));
            }
            buckets.add(new Bucket(aggregates));
        }
        // The result is complete at once, whereas Google Fit's reads are answered by its service
        // asynchronously.
        return PendingResults.immediatePendingResult(new DataReadResult(Status.RESULT_SUCCESS, dataSets, buckets), client);
    }

    private DataSet read(DataType dataType, long start, long end) {
        DataSet dataSet = new DataSet(dataType);
        for (DataPoint point : dataPoints) {
            long time = point.getTimestamp(TimeUnit.MILLISECONDS);
            if (point.getDataType() == dataType && time >= start && time < end) {
                dataSet.add(point);
            }
        }
        return dataSet;
    }

    /** One point holding the sum of each field of the input points, or for the speed summary their average speed. */
    private DataSet aggregate(DataType inputType, DataType outputType, long start, long end) {
        DataSet dataSet = new DataSet(outputType);
        List<DataPoint> points = read(inputType, start, end).getDataPoints();
        if (points.isEmpty()) {
            return dataSet;
        }
        // Gives the aggregate one timestamp at the bucket's end, whereas Google Fit's aggregate
        // points span the bucket.
        DataPoint aggregate = new DataPoint(outputType, end, TimeUnit.MILLISECONDS);
        for (Field field : inputType.getFields()) {
            float sum = 0;
            for (DataPoint point : points) {
                sum += point.getValue(field).asFloat();
            }
            if (outputType == DataType.AGGREGATE_SPEED_SUMMARY) {
                // Sets only the average, whereas Google Fit's speed summary also holds a maximum
                // and a minimum.
                aggregate.getValue(Field.FIELD_AVERAGE).setFloat(sum / points.size());
            } else {
                aggregate.getValue(field).setFloat(sum);
            }
        }
        dataSet.add(aggregate);
        return dataSet;
    }
}
