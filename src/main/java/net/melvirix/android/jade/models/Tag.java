package net.melvirix.android.jade.models;

/**
 * Tags make it possible to classify points and offer thematic subsets of them
 */
public class Tag {

	public String _id;

	public String icon;

	public String color;

	public String label;
}
