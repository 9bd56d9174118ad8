package net.melvirix.android.jade.models;

import java.util.ArrayList;

public class PhotoHuntPoint extends Point {

	public static final String VALIDATION_TYPE_LOCATION = "location";
	public static final String VALIDATION_TYPE_QRCODE = "qrcode";

	public @interface ValidationType {}

	public static class Validation {
		/** Type of validation: qr code or GPS */
		public @ValidationType String type;

		/** Distance to point for location based validation */
		public int distance = 10;

		/** Code to forge in QR codes for validation */
		public String code;

		/** Scenario to trigger, used for location based validation */
		public String scenario;
	}


	/** Hint to guide the user to the awaited target */
	public String clue;

	/** Points awarded for a correct validation */
	public int points = 10;

	/** Bonus points */
	public int bonus = 5;

	public boolean guidanceEnabled;

	/** Whether or not the guidance was used for this point */
	public boolean guidanceUsed;

	/** Picture id to be matched */
	public String picture;

	/** Points validation type */
	public Validation validation;

	/** Actions to occur on validating the point */
	public ArrayList<Action> onValidate;

	public boolean validated;
}
