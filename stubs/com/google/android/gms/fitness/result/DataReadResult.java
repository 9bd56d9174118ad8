/*
 * Stand-in for Google Fit's DataReadResult (play-services-fitness is not served): the data sets read as they are and
 * the buckets of aggregated ones.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public class DataReadResult implements Result {

    private final Status status;
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;

    public DataReadResult(Status status, List<DataSet> dataSets, List<Bucket> buckets) {
        this.status = status;
        this.dataSets = dataSets;
        this.buckets = buckets;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public DataSet getDataSet(DataType dataType) {
        return new Bucket(dataSets).getDataSet(dataType);
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }
}
