package net.melvirix.android.jade.models;

/**
 * References a set of points in the scenario
 */
public class Route {

	public String _id;

	/** Reference to a segment */
	public String segment;

	public int zIndex;

	public int width;

	/** Hexadecimal color */
	public String color;
}
