package net.melvirix.android.jade.models;

import android.graphics.PointF;

public class MapMarker {

	public static final String MARKER_TYPE_LABEL = "label";
	public static final String MARKER_TYPE_ICON = "icon";

	public @interface MarkerType {}

	public static final String MARKER_STATUS_NORMAL = "normal";
	public static final String MARKER_STATUS_CHECKED = "checked";

	public @MarkerType String type = MARKER_TYPE_ICON;

	/** Map label, only for label markers */
	public String label;

	/** Icon reference, either in asset or in attachment, only for icon markers */
	public String resource;

	/** Marker anchor */
	public PointF anchor;

	/** Font size (in sp) or scaling for label / icon markers */
	public float size = 1.0f;

	/** Hexadecimal color, only for icon markers */
	public String tint;
}
