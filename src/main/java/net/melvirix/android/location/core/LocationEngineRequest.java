/*
 * Immutable set of location request parameters built through Builder: the interval is required,
 * the priority defaults to PRIORITY_HIGH_ACCURACY, and the fastest interval and maximum wait
 * default to 0.
 */
package net.melvirix.android.location.core;

/**
 * How often and how precisely a location engine reports locations.
 */
public final class LocationEngineRequest {

    /** The most precise locations (satellites). */
    public static final int PRIORITY_HIGH_ACCURACY = 0;
    /** Locations precise to a block (network). */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 1;

    private final long interval;
    private final int priority;
    private final long fastestInterval;
    private final long maxWaitTime;

    /**
     * Values are copied from the builder, so changing the builder afterwards leaves a built
     * request unchanged.
     */
    private LocationEngineRequest(Builder builder) {
        interval = builder.interval;
        priority = builder.priority;
        fastestInterval = builder.fastestInterval;
        maxWaitTime = builder.maxWaitTime;
    }

    /**
     * FusedLocationEngineImpl passes this to LocationManager as milliseconds between updates.
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Any value other than PRIORITY_HIGH_ACCURACY is treated as balanced by
     * FusedLocationEngineImpl.
     */
    public int getPriority() {
        return priority;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public long getMaxWaitTime() {
        return maxWaitTime;
    }

    public static final class Builder {

        private final long interval;
        private int priority = PRIORITY_HIGH_ACCURACY;
        private long fastestInterval;
        private long maxWaitTime;

        public Builder(long interval) {
            this.interval = interval;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setFastestInterval(long interval) {
            fastestInterval = interval;
            return this;
        }

        public Builder setMaxWaitTime(long maxWaitTime) {
            this.maxWaitTime = maxWaitTime;
            return this;
        }

        /**
         * Each call builds a new request from the current values, so one builder can produce
         * several.
         */
        public LocationEngineRequest build() {
            return new LocationEngineRequest(this);
        }
    }
}
