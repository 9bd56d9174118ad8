/*
 * Pairs a condition type string, such as CONDITION_POINTS_CHECKED, with an integer number.
 */
package net.melvirix.android.jade.models;

public class EventCondition {

	public static final String CONDITION_POINTS_CHECKED = "points_checked";

	public @interface ConditionType {}

	public @ConditionType String type;

	public int number;
}
