/*
 * Stand-in for Google Fit's activity names (play-services-fitness is not served): the one the app records.
 */
package com.google.android.gms.fitness;

public class FitnessActivities {

    public static final String RUNNING = "running";
}
