package net.melvirix.android.jade.models;

/**
 * References a map layer to download
 */
public class Map {

	public static final String MAP_TYPE_TILES = "tiles";
	public static final String MAP_TYPE_ONLINE_TILES = "onlineTiles";
	public static final String MAP_TYPE_NORMAL = "normal";
	public static final String MAP_TYPE_HYBRID = "hybrid";
	public static final String MAP_TYPE_GROUND = "ground";
	public static final String MAP_TYPE_TERRAIN = "terrain";
	public static final String MAP_TYPE_SATELLITE = "satellite";

	public @interface MapType {}

	public String _id;

	public @MapType String type;

	/** Map name to display in layer switcher */
	public String name;

	/** Reference to a resource, null for "native" types */
	public String resource;

	/** South-west Geographic location, if null, map should be global */
	public android.location.Location southWestBound;

	/** North-east Geographic location, if null, map should be global */
	public android.location.Location northEastBound;

	/** Tile size */
	public int tileSize = 256;

	/** Layer URL, can be an external URL */
	public String url = "{z}/{x}/{y}.png";
}
