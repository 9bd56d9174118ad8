/*
 * Stand-in for Google Fit's Session (com.google.android.gms:play-services-fitness is not served). Only the type
 * that DataProvider keeps in the progression book so far; the fitness issue gives it the members its callers use.
 */
package com.google.android.gms.fitness.data;

public class Session {
}
