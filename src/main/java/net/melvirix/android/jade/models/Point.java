package net.melvirix.android.jade.models;

public class Point {

	public String _id;

	public String scenario;

	public android.location.Location location;

	public String name;

	public int order;

	/** Points are activated upon creation */
	public boolean active = true;
}
