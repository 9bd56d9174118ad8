package net.melvirix.android.jade.models;

import java.util.ArrayList;

/**
 * <p>Scenarios correspond to a thematic page containing certain POI.</p>
 *
 * Pages contains modules and may be associated with a map page
 */
public class Scenario {

	public String _id;

	public String name;

	public ArrayList<net.melvirix.android.jade.models.modules.Module> modules;

	/** Actions to occur on leaving the page */
	public ArrayList<Action> onEnd;
}
