package net.melvirix.android.jade.models;

import java.util.ArrayList;

/**
 * Represents a timer that can be started from a experience action
 * Triggers actions on ending
 */
public class Timer {

	/** Unique id */
	public String _id;

	/** Timer name */
	public String name;

	/** Timer duration in seconds */
	public int duration;

	/** Actions to occur when the timer ends */
	public ArrayList<Action> actions;

	public long startTime;

	public boolean triggered;
}
