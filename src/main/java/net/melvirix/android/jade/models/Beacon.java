package net.melvirix.android.jade.models;

/**
 * Reference to a Bluetooth LE beacon
 */
public class Beacon {

	public String name;

	/** UUID of a BLE beacon */
	public String uuid;

	/** MAC address of a BLE beacon */
	public String macAddress;

	/** Geographic position of the beacon */
	public android.location.Location location;

	/** Elevation from the ground where the beacon is placed */
	public double elevation;
}
