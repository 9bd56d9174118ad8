/*
 * Stand-in for Google Fit's SessionInsertRequest (play-services-fitness is not served): a session to keep.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

public class SessionInsertRequest {

    private final Session session;

    private SessionInsertRequest(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public static class Builder {
        private Session session;

        public Builder setSession(Session session) {
            this.session = session;
            return this;
        }

        /**
         * Builds even with a null session, whereas Google Fit's build throws.
         */
        public SessionInsertRequest build() {
            return new SessionInsertRequest(session);
        }
    }
}
