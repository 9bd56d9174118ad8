/*
 * Stand-in for Google Fit's Recording API (play-services-fitness is not served): keeps the subscriptions it is given.
 * It reads no sensor: the data points come to HistoryApi.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps subscriptions in an in-memory list, one per data type, and answers every call with an
 * already completed success while ignoring the client. Google Fit instead sends these calls
 * through the connected GoogleApiClient.
 */
public class RecordingApi {

    private final List<Subscription> subscriptions = new ArrayList<>();

    public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
        subscriptions.removeIf(subscription -> subscription.getDataType() == dataType);
        subscriptions.add(new Subscription(dataType));
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
    }

    public synchronized PendingResult<ListSubscriptionsResult> listSubscriptions(GoogleApiClient client) {
        ListSubscriptionsResult result = new ListSubscriptionsResult(Status.RESULT_SUCCESS, new ArrayList<>(subscriptions));
        return PendingResults.immediatePendingResult(result, client);
    }

    public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, Subscription subscription) {
        subscriptions.remove(subscription);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
    }
}
