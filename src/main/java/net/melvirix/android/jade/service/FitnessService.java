/*
 * Runs Google Fit work for a workout on a background IntentService. Static helpers such as
 * startSession or requestData wrap each request in an Intent, and onHandleIntent handles those
 * intents one at a time on the service's worker thread. Every handler first calls connect(), which
 * blocks on the GoogleApiClient for the timeout from Config, then makes Fit calls and waits on
 * each PendingResult with that same timeout. The current Session is the shared state: it is loaded
 * from DataProvider in onCreate, written back after start, stop and destroy, and broadcast to
 * listeners. Results go out as local broadcasts that the three IntentFilter getters match.
 */
package net.melvirix.android.jade.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;
import com.google.android.gms.fitness.result.SessionStopResult;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.provider.DataProvider;

/**
 * Registers itself as both connection listeners on its own client, so connection results reach
 * onConnected and onConnectionFailed on this instance.
 */
public class FitnessService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "FitnessService";

    // Library async api callbacks
    public static final String ACTION_FIT_STATUS_NOTIFY = "action.FIT_STATUS_NOTIFY";
    /**
     * Broadcast that carries mSession under EXTRA_SESSION after a session is started, resumed,
     * stopped or inserted.
     */
    public static final String ACTION_FIT_SESSION_NOTIFY = "action.FIT_SESSION_NOTIFY";

    // Extras (used in notification intents)
    public static final String EXTRA_CONNECTION_MESSAGE = "connection_message";
    /**
     * Sent with ACTION_FIT_STATUS_NOTIFY when connecting fails. It carries the ConnectionResult
     * error code and its resolution PendingIntent, which can be null when the error has no
     * resolution.
     */
    public static final String EXTRA_NOTIFY_FAILED_STATUS_CODE = "failed_status_code";
    public static final String EXTRA_NOTIFY_FAILED_INTENT = "failed_intent";
    public static final String EXTRA_SESSION = "fit_session";
    /**
     * Keys for the values broadcast by requestData. Distance, calories, speed and average speed
     * are floats; steps is an int.
     */
    public static final String EXTRA_FIT_DATA_DISTANCE = "fit_data_distance";
    public static final String EXTRA_FIT_DATA_CALORIES = "fit_data_calories";
    public static final String EXTRA_FIT_DATA_SPEED = "fit_data_speed";
    public static final String EXTRA_FIT_DATA_AVGSPEED = "fit_data_avgspeed";
    public static final String EXTRA_FIT_DATA_STEPS = "fit_data_steps";

    // Extras (used in public service api)
    public static final String EXTRA_SESSION_NAME = "session_name";

    // Actions
    private static final String ACTION_REQUEST_CONNECTION = "action.REQUEST_CONNECTION";
    /**
     * These actions are private, so callers go through the static helpers below instead of
     * building intents themselves.
     */
    private static final String ACTION_START_SESSION = "action.START_SESSION";
    private static final String ACTION_PAUSE_SESSION = "action.PAUSE_SESSION";
    private static final String ACTION_STOP_SESSION = "action.STOP_SESSION";
    /**
     * Also used as the action of the result broadcast, so getDataNotificationIntent matches the
     * same string that the service request uses.
     */
    private static final String ACTION_REQUEST_DATA = "action.REQUEST_DATA";

    /**
     * Built once per service instance in onCreate, used by every handler, and disconnected in
     * onDestroy if it is still connected.
     */
    private GoogleApiClient mGoogleFitClient;
    /**
     * The session being recorded. Null means none has been started yet, and an end time above zero
     * marks it as stopped. It is kept across service instances through DataProvider.
     */
    private Session mSession;

    // Set while a connection attempt is in progress
    private boolean mTryingToConnect = false;

    public FitnessService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    public static IntentFilter getFitStatusNotificationIntent() {
        return new IntentFilter(ACTION_FIT_STATUS_NOTIFY);
    }

    public static IntentFilter getSessionNotificationIntent() {
        return new IntentFilter(ACTION_FIT_SESSION_NOTIFY);
    }

    public static IntentFilter getDataNotificationIntent() {
        return new IntentFilter(ACTION_REQUEST_DATA);
    }

    /**
     * Each helper only queues an intent. The Fit work and any result broadcast happen later, on
     * the worker thread, in the order the intents arrive.
     */
    public static void requestConnection(Context context) {
        Intent intent = new Intent(context, FitnessService.class);
        intent.setAction(ACTION_REQUEST_CONNECTION);
        context.startService(intent);
    }

    public static void requestData(Context context) {
        Intent intent = new Intent(context, FitnessService.class);
        intent.setAction(ACTION_REQUEST_DATA);
        context.startService(intent);
    }

    /**
     * The name is used only when a new session is created. Resuming a running session keeps its
     * old name.
     */
    public static void startSession(Context context, String sessionName) {
        Intent intent = new Intent(context, FitnessService.class);
        intent.setAction(ACTION_START_SESSION);
        intent.putExtra(EXTRA_SESSION_NAME, sessionName);
        context.startService(intent);
    }

    public static void pauseSession(Context context) {
        Intent intent = new Intent(context, FitnessService.class);
        intent.setAction(ACTION_PAUSE_SESSION);
        context.startService(intent);
    }

    public static void stopSession(Context context) {
        Intent intent = new Intent(context, FitnessService.class);
        intent.setAction(ACTION_STOP_SESSION);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored. An action that matches no branch does nothing.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_REQUEST_CONNECTION.equals(action)) {
            connect();
        } else if (ACTION_START_SESSION.equals(action)) {
            String sessionName = intent.getStringExtra(EXTRA_SESSION_NAME);
            startSession(sessionName);
        } else if (ACTION_PAUSE_SESSION.equals(action)) {
            pauseSession();
        } else if (ACTION_STOP_SESSION.equals(action)) {
            stopSession();
        } else if (ACTION_REQUEST_DATA.equals(action)) {
            requestData();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        buildGoogleApiClient();
        // IntentService stops itself once its queue is empty, so the session saved by the previous
        // instance is read back here.
        mSession = DataProvider.getFitnessSession();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "FitnessService destroyed.");
        // Saving here lets the next onCreate pick up the same session, whether it is running or
        // stopped.
        DataProvider.setFitnessSession(mSession);
        if (mGoogleFitClient != null && mGoogleFitClient.isConnected()) {
            Log.d(TAG, "Disconnecting Google Fit client.");
            mGoogleFitClient.disconnect();
        }
        super.onDestroy();
    }

    private void buildGoogleApiClient() {
        if (mGoogleFitClient == null) {
            // Requests write scopes for body, activity and location data. It also adds the four
            // Fit APIs that the handlers call: sensors, recording, sessions and history.
            mGoogleFitClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.SESSIONS_API)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Google Fit client connected.");
        // Clearing the flag here, and in the two failure callbacks, ends the in-progress state
        // that connect() set.
        mTryingToConnect = false;
        Log.d(TAG, "Notify that we are connected.");
        notifyConnection();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mTryingToConnect = false;
        // Only the two cause values below are logged. Any other cause just clears the flag.
        if (cause == 2) {
            Log.i(TAG, "Google Fit connection lost.  Reason: Network Lost.");
        } else if (cause == 1) {
            Log.i(TAG, "Google Fit connection lost.  Reason: Service Disconnected");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mTryingToConnect = false;
        notifyFailedConnection(connectionResult);
    }

    private void notifyConnection() {
        Intent intent = new Intent(ACTION_FIT_STATUS_NOTIFY);
        // A success broadcast carries EXTRA_CONNECTION_MESSAGE and no failed status code. A
        // failure uses the same action with the reverse, so receivers of this one action see both
        // cases.
        intent.putExtra(EXTRA_CONNECTION_MESSAGE, 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void notifyFailedConnection(ConnectionResult connectionResult) {
        Intent intent = new Intent(ACTION_FIT_STATUS_NOTIFY);
        intent.putExtra(EXTRA_NOTIFY_FAILED_STATUS_CODE, connectionResult.getErrorCode());
        intent.putExtra(EXTRA_NOTIFY_FAILED_INTENT, connectionResult.getResolution());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns true when the client is connected on return. A false result makes every caller skip
     * its Fit work entirely.
     */
    private boolean connect() {
        //Connect to the Fitness API
        if (!mGoogleFitClient.isConnected()) {
            mTryingToConnect = true;
            // Blocks the worker thread for up to the Config timeout, in seconds. This is
            // acceptable only because onHandleIntent runs off the main thread.
            ConnectionResult connectionResult =
                    mGoogleFitClient.blockingConnect(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
            if (!connectionResult.isSuccess()) {
                Log.w(TAG, "Google Fit wasn't able to connect.");
                return false;
            }
        } else {
            // The client is already connected, so onConnected will not fire again. The success
            // broadcast is sent here instead, which means every request still announces the
            // connection.
            notifyConnection();
        }
        return true;
    }

    private void startSession(String sessionName) {
        if (connect()) {
            // A new session is created only when none exists or the last one has ended. A session
            // that is still running, such as one that was paused, is reused. Only its broadcast
            // and subscriptions are refreshed below.
            if (mSession == null || mSession.getEndTime(TimeUnit.MILLISECONDS) > 0) {
                Calendar startTime = Calendar.getInstance();
                // start one second in the past
                startTime.add(Calendar.SECOND, -1);
                // The start time is set 1000 ms before the current time. The random UUID
                // identifier is what stopSession later uses to find this session.
                Session session = new Session.Builder()
                        .setName(sessionName)
                        .setIdentifier(UUID.randomUUID().toString())
                        .setStartTime(startTime.getTimeInMillis(), TimeUnit.MILLISECONDS)
                        .setActivity(FitnessActivities.RUNNING).build();

                mSession = session;
                PendingResult<Status> pendingResult = Fitness.SessionsApi.startSession(mGoogleFitClient, session);
                Status status = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
                // The session is stored in DataProvider whatever the start status is, so a failed
                // start still leaves it as the current session.
                DataProvider.setFitnessSession(mSession);
                if (status.isSuccess()) {
                    Log.i(TAG, "Successfully started fit session");
                } else {
                    Log.w(TAG, "Failed to start fit session : " + status.getStatusMessage());
                }
            }
            // Runs for both new and resumed sessions. Listeners always receive the session, and
            // the recording subscriptions are requested again after a pause.
            notifySessionUpdate();
            subscribeFitData();
        }
    }

    /**
     * Subscribes to nine data types one after another, and each one blocks until its result or the
     * timeout. A failure on one type does not stop the rest.
     */
    private void subscribeFitData() {
        subscribeFitData(DataType.TYPE_ACTIVITY_SAMPLES);
        subscribeFitData(DataType.TYPE_ACTIVITY_SEGMENT);
        subscribeFitData(DataType.TYPE_CALORIES_EXPENDED);
        subscribeFitData(DataType.TYPE_STEP_COUNT_DELTA);
        subscribeFitData(DataType.TYPE_STEP_COUNT_CADENCE);
        subscribeFitData(DataType.TYPE_SPEED);
        subscribeFitData(DataType.AGGREGATE_SPEED_SUMMARY);
        subscribeFitData(DataType.TYPE_DISTANCE_DELTA);
        subscribeFitData(DataType.TYPE_WORKOUT_EXERCISE);
    }

    /**
     * Returns whether the subscribe call succeeded. A failure is only logged.
     */
    private boolean subscribeFitData(DataType dataType) {
        PendingResult<Status> pendingResult = Fitness.RecordingApi.subscribe(mGoogleFitClient, dataType);
        Status status = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
        if (status.isSuccess()) {
            Log.i(TAG, "Successfully subscribed to fit data : " + dataType);
        } else {
            Log.w(TAG, "Failed to subscribe to fit data : " + status.getStatusMessage());
        }
        return status.isSuccess();
    }

    private void unsubscribeFitData() {
        // Lists every recording subscription the client has, not just the nine types above. All of
        // them are then removed, one blocking call at a time.
        PendingResult<ListSubscriptionsResult> pendingResult = Fitness.RecordingApi.listSubscriptions(mGoogleFitClient);
        ListSubscriptionsResult result = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
        if (result.getStatus().isSuccess()) {
            Log.i(TAG, "Successfully listed fit data subscriptions");
            for (Subscription subscription : result.getSubscriptions()) {
                unsubscribeFitData(subscription);
            }
        } else {
            Log.w(TAG, "Failed to list fit data subscriptions : " + result.getStatus().getStatusMessage());
        }
    }

    private boolean unsubscribeFitData(Subscription subscription) {
        PendingResult<Status> pendingResult = Fitness.RecordingApi.unsubscribe(mGoogleFitClient, subscription);
        Status status = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
        if (status.isSuccess()) {
            Log.i(TAG, "Successfully unsubscribed to fit data : " + subscription.getDataType());
        } else {
            Log.w(TAG, "Failed to unsubscribe to fit data : " + status.getStatusMessage());
        }
        return status.isSuccess();
    }

    /**
     * Pausing only stops recording. The session stays open with no end time, so the next
     * startSession resumes it instead of creating a new one.
     */
    private void pauseSession() {
        if (connect()) {
            unsubscribeFitData();
        }
    }

    private void stopSession() {
        if (connect()) {
            unsubscribeFitData();
            // Subscriptions are removed even when there is no session to stop.
            if (mSession == null) {
                return;
            }
            // Stops the session by the identifier set in startSession. The stopped copy returned
            // by Fit carries the end time.
            PendingResult<SessionStopResult> pendingResult = Fitness.SessionsApi.stopSession(mGoogleFitClient, mSession.getIdentifier());
            SessionStopResult sessionStopResult = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
            if (sessionStopResult.getStatus().isSuccess()) {
                Log.i(TAG, "Successfully stopped fit session");
                // This broadcast goes out before mSession is replaced, so it still carries the
                // session without its end time. The broadcast after insertSession carries the
                // stopped copy.
                notifySessionUpdate();
                // Replaces mSession with the returned copy whose identifier matches. If none
                // matches, the old object is kept and is still saved and inserted.
                for (Session session : sessionStopResult.getSessions()) {
                    if (session.getIdentifier().equals(mSession.getIdentifier())) {
                        mSession = session;
                        break;
                    }
                }
                DataProvider.setFitnessSession(mSession);
                // Runs only after a successful stop. Its own broadcast follows only if the insert
                // succeeds.
                insertSession(mSession);
            } else {
                Log.w(TAG, "Failed to stop fit session : " + sessionStopResult.getStatus().getStatusMessage());
            }
        }
    }

    /**
     * A null session is ignored and nothing is broadcast.
     */
    private void insertSession(Session session) {
        if (session != null) {
            SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
                    .setSession(session)
                    .build();
            PendingResult<Status> pendingResult = Fitness.SessionsApi.insertSession(mGoogleFitClient, insertRequest);
            Status status = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
            if (status.isSuccess()) {
                Log.i(TAG, "Successfully inserted fit session");
                notifySessionUpdate();
            } else {
                Log.w(TAG, "Failed to insert fit session : " + status.getStatusMessage());
            }
        }
    }

    private void requestData() {
        // The session is checked first, so with no session there is no connection attempt and no
        // broadcast at all.
        if (mSession != null && connect()) {
            long sessionStart = mSession.getStartTime(TimeUnit.MILLISECONDS);
            long sessionEnd = mSession.getEndTime(TimeUnit.MILLISECONDS);
            // A session that has not started or not stopped is read up to the current time. For
            // example, a session that started 20 minutes ago is read over those 20 minutes.
            if (sessionStart <= 0) {
                // no start recorded: use now
                sessionStart = Calendar.getInstance().getTimeInMillis();
            }
            if (sessionEnd <= 0) {
                // session not stopped yet: use now
                sessionEnd = Calendar.getInstance().getTimeInMillis();
            }
            // These zeros are what gets broadcast for any value whose read fails or returns no
            // points.
            float distance = 0;
            float calories = 0;
            float speed = 0;
            float avgspeed = 0;
            int steps = 0;

            //last speed
            DataReadRequest dataReadRequest = new DataReadRequest.Builder()
                    .read(DataType.TYPE_SPEED)
                    .setTimeRange(sessionStart, sessionEnd, TimeUnit.MILLISECONDS)
                    .build();

            // The first read fetches raw speed samples.
            PendingResult<DataReadResult> pendingResult = Fitness.HistoryApi.readData(mGoogleFitClient, dataReadRequest);
            DataReadResult dataReadResult = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
            if (!dataReadResult.getStatus().isSuccess()) {
                Log.w(TAG, "Failed to read fit data : " + dataReadResult.getStatus().getStatusMessage());
            } else {
                Log.i(TAG, "Successfully read fit data");
                DataSet dataSet = dataReadResult.getDataSet(DataType.TYPE_SPEED);
                if (dataSet != null && dataSet.getDataPoints() != null) {
                    // Each point overwrites speed, so the broadcast value is the last sample in
                    // the returned set.
                    for (DataPoint point : dataSet.getDataPoints()) {
                        speed = point.getValue(Field.FIELD_SPEED).asFloat();
                    }
                }
            }

            //sum
            dataReadRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.TYPE_CALORIES_EXPENDED)
                    .aggregate(DataType.TYPE_SPEED, DataType.AGGREGATE_SPEED_SUMMARY)
                    .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(sessionStart, sessionEnd, TimeUnit.MILLISECONDS)
                    .build();

            // The second read aggregates calories, speed, distance and steps into buckets that are
            // one day long over the same time range.
            pendingResult = Fitness.HistoryApi.readData(mGoogleFitClient, dataReadRequest);
            dataReadResult = pendingResult.await(Config.getInstance().getGoogleApiClientTimeout(), TimeUnit.SECONDS);
            if (!dataReadResult.getStatus().isSuccess()) {
                Log.w(TAG, "Failed to read fit data : " + dataReadResult.getStatus().getStatusMessage());
            } else {
                Log.i(TAG, "Successfully read fit data");
                // Each bucket and each point overwrites the previous value. The broadcast values
                // therefore come from the last bucket that holds data for each type.
                for(Bucket bucket: dataReadResult.getBuckets()) {
                    DataSet dataSet = bucket.getDataSet(DataType.AGGREGATE_CALORIES_EXPENDED);
                    if (dataSet != null && dataSet.getDataPoints() != null) {
                        for (DataPoint point : dataSet.getDataPoints()) {
                            calories = point.getValue(Field.FIELD_CALORIES).asFloat();
                        }
                    }
                    dataSet = bucket.getDataSet(DataType.AGGREGATE_SPEED_SUMMARY);
                    if (dataSet != null && dataSet.getDataPoints() != null) {
                        for (DataPoint point : dataSet.getDataPoints()) {
                            // The average field of the speed summary is used here. Its maximum and
                            // minimum are not used.
                            avgspeed = point.getValue(Field.FIELD_AVERAGE).asFloat();
                        }
                    }
                    dataSet = bucket.getDataSet(DataType.AGGREGATE_DISTANCE_DELTA);
                    if (dataSet != null && dataSet.getDataPoints() != null) {
                        for (DataPoint point : dataSet.getDataPoints()) {
                            distance = point.getValue(Field.FIELD_DISTANCE).asFloat();
                        }
                    }
                    dataSet = bucket.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA);
                    if (dataSet != null && dataSet.getDataPoints() != null) {
                        for (DataPoint point : dataSet.getDataPoints()) {
                            steps = point.getValue(Field.FIELD_STEPS).asInt();
                        }
                    }

                }
            }

            // Sent even when one or both reads fail, with zeros in place of any missing values.
            Intent intent = new Intent(ACTION_REQUEST_DATA);
            intent.putExtra(EXTRA_FIT_DATA_DISTANCE, distance);
            intent.putExtra(EXTRA_FIT_DATA_CALORIES, calories);
            intent.putExtra(EXTRA_FIT_DATA_SPEED, speed);
            intent.putExtra(EXTRA_FIT_DATA_AVGSPEED, avgspeed);
            intent.putExtra(EXTRA_FIT_DATA_STEPS, steps);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void notifySessionUpdate() {
        Intent intent = new Intent(ACTION_FIT_SESSION_NOTIFY);
        // Session is Parcelable, so the whole object travels in the extra. Receivers get mSession
        // as it stands when this method is called.
        intent.putExtra(EXTRA_SESSION, mSession);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
