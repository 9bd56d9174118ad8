/*
 * Extends Point with data for the map. It holds tags, triggers, string-keyed icons and markers, an
 * info card, a check and the actions to run on reaching the point. The three has...Trigger methods
 * scan triggers for one TRIGGER_TYPE_ string. They differ only when the list is null or empty:
 * manual is then assumed, and location and beacon are not.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.melvirix.android.jade.models.check.Check;

/**
 * Points are represented by a waypoint on the map.
 * MapPoints have an action menu and can display information on the user profile.
 */
public class MapPoint extends Point {

	public static final String ICON_STATUS_NORMAL = "normal";
	public static final String ICON_STATUS_CHECKED = "checked";
	public static final String ICON_STATUS_INACTIVE = "inactive";

	public static final String TRIGGER_TYPE_MANUAL = "manual";
	public static final String TRIGGER_TYPE_LOCATION = "location";
	public static final String TRIGGER_TYPE_BEACON = "beacon";

	public @interface TriggerType {}

	public static class Trigger {
		public @TriggerType String type;
		/**
		 * Starts at 10 unless a value is set explicitly.
		 */
		public int distance = 10;
		public String macAddress;
		public String uuid;
	}

	public static class CardInfo {
		public String title;
		public String text;
		public String picture;
	}

	public ArrayList<String> tags;

	public ArrayList<Trigger> triggers;

	public LinkedHashMap<String, String> icons;

	public LinkedHashMap<String, MapMarker> markers;

	public CardInfo card;

	public boolean visible = true;

	/** Actions to occur on reaching the point */
	public ArrayList<Action> onTrigger;

	public Check check;

	public boolean checked;

	public boolean triggered;

	/**
	 * Examples: [location] gives false, [location, manual] gives true, and a null or empty list
	 * gives true.
	 */
	public boolean hasManualTrigger() {
		if (triggers == null || triggers.size() == 0) {
			// No triggers defaults to manual
			return true;
		}

		for (Trigger trigger : triggers) {
			if (trigger.type.equals(TRIGGER_TYPE_MANUAL)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true at the first trigger whose type is location; a null or empty list gives false.
	 * hasBeaconTrigger follows the same pattern.
	 */
	public boolean hasLocationTrigger() {
		if (triggers == null || triggers.size() == 0) {
			return false;
		}

		for (Trigger trigger : triggers) {
			if (trigger.type.equals(TRIGGER_TYPE_LOCATION)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasBeaconTrigger() {
		if (triggers == null || triggers.size() == 0) {
			return false;
		}

		for (Trigger trigger : triggers) {
			if (trigger.type.equals(TRIGGER_TYPE_BEACON)) {
				return true;
			}
		}
		return false;
	}
}
