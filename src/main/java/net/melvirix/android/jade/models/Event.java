/*
 * Plain data holder that groups a list of conditions with a list of actions, plus active,
 * triggered and repeat flags; active starts true.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;

public class Event {

	public String _id;

	public String name;

	/** Event is active upon creation */
	public boolean active = true;

	public boolean triggered;

	public boolean repeat;

	public ArrayList<EventCondition> conditions;

	public ArrayList<Action> actions;
}
