package net.melvirix.android.jade.models;

import java.util.LinkedHashMap;

/**
 * ObjectivePoints have a trigger range and are used to detect that the player reached points of interests
 */
public class ObjectivePoint extends Point {

	public int distance = 10;

	public boolean visible = true;

	public LinkedHashMap<String, MapMarker> markers;
}
