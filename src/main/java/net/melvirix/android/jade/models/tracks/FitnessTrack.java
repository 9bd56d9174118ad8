/*
 * A MapTrack subtype that adds no fields, so only its class sets it apart.
 */
package net.melvirix.android.jade.models.tracks;

public class FitnessTrack extends MapTrack {
}
