/*
 * Holds the content and settings of one experience as public fields, mostly lists and
 * insertion-ordered maps of other model objects keyed by string. Two static lookup tables are
 * built once when the class loads. Each maps a tag key to an Android resource id, one for the
 * label string and one for the icon drawable. The two transient fields carry runtime values rather
 * than loaded content.
 */
package net.melvirix.android.jade.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.tracks.Track;
import net.melvirix.android.jade.service.download.DownloadProgress;

public class Experience {

	// TAGS
	public static final String TAG_WALK = "walk";
	public static final String TAG_TRAIL = "trail";
	public static final String TAG_BIKE = "bike";

	public static final String TAG_HANDICAP = "handicap";

	public static final String TAG_PHYSICAL_DISABILITY = "physical disability";
	public static final String TAG_INTELLECTUAL_DISABILITY = "intellectual disability";
	public static final String TAG_HEARING_IMPAIRMENT = "hearing impairment";
	public static final String TAG_VISUAL_IMPAIRMENT = "visual impairment";


	// Environment Mode
	public static final String ENVIRONMENT_PROD = "prod";
	public static final String ENVIRONMENT_STAGING = "staging";
	public static final String ENVIRONMENT_TEST = "test";

	/**
	 * Built by loadTags during class initialisation; the TAG_ values are compile-time constants,
	 * so they are already set by then. A key outside the eight listed returns null, for example
	 * TAGS_MAP.get("swim").
	 */
	public static final HashMap<String, Integer> TAGS_MAP = loadTags();

	private static HashMap<String, Integer> loadTags() {
		HashMap<String, Integer> tagsMap = new HashMap<>();
		tagsMap.put(TAG_WALK, R.string.tag_walking);
		tagsMap.put(TAG_TRAIL, R.string.tag_trail);
		tagsMap.put(TAG_BIKE, R.string.tag_bike);
		tagsMap.put(TAG_HANDICAP, R.string.tag_handicap);
		tagsMap.put(TAG_PHYSICAL_DISABILITY, R.string.tag_physical_disability);
		tagsMap.put(TAG_INTELLECTUAL_DISABILITY, R.string.tag_intellectual_disability);
		tagsMap.put(TAG_HEARING_IMPAIRMENT, R.string.tag_hearing_impairment);
		tagsMap.put(TAG_VISUAL_IMPAIRMENT, R.string.tag_visual_impairment);
		return tagsMap;
	}

	/**
	 * Uses the same eight keys as TAGS_MAP, so every tag that has a label also has an icon. A new
	 * tag must be added to both loaders to keep them in step.
	 */
	public static final HashMap<String, Integer> TAGS_ICONS_MAP = loadTagsIcons();

	private static HashMap<String, Integer> loadTagsIcons() {
		HashMap<String, Integer> tagsIconMap = new HashMap<>();
		tagsIconMap.put(TAG_WALK, R.drawable.ic_walking);
		tagsIconMap.put(TAG_TRAIL, R.drawable.ic_running);
		tagsIconMap.put(TAG_BIKE, R.drawable.ic_bike);
		tagsIconMap.put(TAG_HANDICAP, R.drawable.ic_handicap);
		tagsIconMap.put(TAG_PHYSICAL_DISABILITY, R.drawable.ic_physical_disability);
		tagsIconMap.put(TAG_INTELLECTUAL_DISABILITY, R.drawable.ic_intellectual_disability);
		tagsIconMap.put(TAG_HEARING_IMPAIRMENT, R.drawable.ic_hearing_impairment);
		tagsIconMap.put(TAG_VISUAL_IMPAIRMENT, R.drawable.ic_visual_impairment);
		return tagsIconMap;
	}

	public String _id;
	public String siteId;
	public String name;
	public String description;

	public ArrayList<String> tags;

	public Resource picture;

	public int order;

	public boolean useProgression;

	public boolean waitForDownload;

	/**
	 * Like the other LinkedHashMap fields here, this one iterates in insertion order, so entries
	 * come back in the order they were added.
	 */
	public LinkedHashMap<String, Resource> resources;

	public ArrayList<Beacon> beacons;

	public LinkedHashMap<String, Tag> availableTags;

	public LinkedHashMap<String, Segment> segments;

	/** Initialization actions */
	public ArrayList<Action> onStart;

	public ArrayList<Action> onLoad;

	public LinkedHashMap<String, Map> maps;

	public ArrayList<Route> routes;

	public LinkedHashMap<String, Scenario> scenarios;

	public android.location.Location startLocation;
	public String startTrack;

	public Theme theme;

	public ArrayList<Track> tracks;

	public Date updatedAt;

	public int duration;

	/** Length in km */
	public float length;

	public android.location.Location location;

	public LinkedHashMap<String, Timer> timers;

	/** Elevation gain in meters */
	public int elevationGain;

	/** Elevation loss in meters */
	public int elevationLoss;

	/**
	 * Terms of service required to use content
	 */
	public TermsOfService tos;

	/** Locale string, ex: "fr_CA" */
	public String locale;

	/** Epoch time at which the session was started */
	public long startTime;

	/**
	 * Transient, as is downloadProgress, so serializers that honour the modifier skip both fields;
	 * after deserialising, they hold their defaults of 0.0 and null.
	 */
	public transient double distance;

	public transient DownloadProgress downloadProgress;


	/**
	 * Nested holder of two string-to-string maps, one for colors and one for assets; their keys
	 * are not constrained here.
	 */
	public static class Theme {
		public HashMap<String, String> colors;

		public HashMap<String, String> assets;
	}
}
