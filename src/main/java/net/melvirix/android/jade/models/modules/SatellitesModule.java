/*
 * A Module subtype that adds no fields, so only its class sets it apart from Module.
 */
package net.melvirix.android.jade.models.modules;

public class SatellitesModule extends Module {
}
