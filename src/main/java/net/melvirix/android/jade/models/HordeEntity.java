package net.melvirix.android.jade.models;

public class HordeEntity {

	public String _id;

	/** Minimum spawn distance in meters */
	public int spawnDistanceMin = 100;

	/** Maximum spawn distance in meters */
	public int spawnDistanceMax = 200;

	/** Distance the player has to get to an entity to Aggro from */
	public int aggroDistance = 10;

	/** Speed multiplier for the default walking speed */
	public float speed = 1.0f;

	/** Movement randomness 0 is 0% random, 1 is 100% random */
	public float moveRandomness = 0.6f;

	/** Time in milliseconds of the last move */
	public long lastMove;

	public android.location.Location location;

	/** Spawn sound */
	public String sound;

	public MapMarker marker;

}
