/*
 * Stand-in for Google Fit's Session (play-services-fitness is not served): a named, identified activity over a time
 * range, still running while its end time is 0. DataProvider keeps it in the progression book, FitnessService puts it
 * in its broadcasts.
 */
package com.google.android.gms.fitness.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public class Session implements Parcelable {

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    private final String name;
    private final String identifier;
    private final String activity;
    private final long startTimeMillis;
    private final long endTimeMillis;

    private Session(String name, String identifier, String activity, long startTimeMillis, long endTimeMillis) {
        this.name = name;
        this.identifier = identifier;
        this.activity = activity;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(identifier);
        out.writeString(activity);
        out.writeLong(startTimeMillis);
        out.writeLong(endTimeMillis);
    }

    public static class Builder {
        private String name;
        private String identifier;
        private String activity;
        private long startTimeMillis;
        private long endTimeMillis;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit timeUnit) {
            endTimeMillis = timeUnit.toMillis(time);
            return this;
        }

        /**
         * Builds with any times, even with no start time set, whereas Google Fit's Session.Builder
         * throws in that case.
         */
        public Session build() {
            return new Session(name, identifier, activity, startTimeMillis, endTimeMillis);
        }
    }
}
