/*
 * Line data made of an id, a hexadecimal color, a width and an ordered list of Location points.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;

public class Segment {

	public String _id;

	/** Hexadecimal color */
	public String color;

	public int width;

	public ArrayList<android.location.Location> points;
}
