/*
 * Stand-in for Google Fit's Sessions API (play-services-fitness is not served): keeps the sessions it is given, ends
 * running ones on stop and hands them back.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.SessionStopResult;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class SessionsApi {

    private final List<Session> sessions = new ArrayList<>();

    public synchronized PendingResult<Status> startSession(GoogleApiClient client, Session session) {
        sessions.add(session);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
    }

    /** Ends now the running sessions of that identifier (all of them for null). */
    public synchronized PendingResult<SessionStopResult> stopSession(GoogleApiClient client, String identifier) {
        List<Session> stopped = new ArrayList<>();
        for (ListIterator<Session> sessionIterator = sessions.listIterator(); sessionIterator.hasNext(); ) {
            Session session = sessionIterator.next();
            if (session.getEndTime(TimeUnit.MILLISECONDS) == 0
                    && (identifier == null || identifier.equals(session.getIdentifier()))) {
                Session ended = new Session.Builder()
                        .setName(session.getName())
                        .setIdentifier(session.getIdentifier())
                        .setActivity(session.getActivity())
                        .setStartTime(session.getStartTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
                        .setEndTime(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                        .build();
                sessionIterator.set(ended);
                stopped.add(ended);
            }
        }
        return PendingResults.immediatePendingResult(new SessionStopResult(Status.RESULT_SUCCESS, stopped), client);
    }

    /** Keeps a session, in place of the one of the same identifier. */
    public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        Session session = request.getSession();
        sessions.removeIf(kept -> kept.getIdentifier().equals(session.getIdentifier()));
        sessions.add(session);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
    }
}
