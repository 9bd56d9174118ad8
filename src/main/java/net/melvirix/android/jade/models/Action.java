/*
 * Describes one scripted step as a type string plus the optional target fields that step may use,
 * and lets Android pass it between components as a Parcelable. The ACTION_ constants are the
 * values for type. Every action carries every target field, so a consumer reads only the fields
 * its type needs and the rest stay null or 0. writeToParcel and the Parcel constructor must list
 * the fields in the same order, because a Parcel is read back by position, with no field names.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Action implements Parcelable {

	public static final String ACTION_ADD_SCORE = "add_score";
	public static final String ACTION_SHOW_POINT = "show_point";
	public static final String ACTION_SHOW_ALL_POINTS = "show_all_points";
	public static final String ACTION_HIDE_POINT = "hide_point";
	public static final String ACTION_HIDE_ALL_POINTS = "hide_all_points";
	public static final String ACTION_ENABLE_POINT = "enable_point";
	public static final String ACTION_ENABLE_ALL_POINTS = "enable_all_points";
	public static final String ACTION_DISABLE_POINT = "disable_point";
	public static final String ACTION_DISABLE_ALL_POINTS = "disable_all_points";
	public static final String ACTION_START_TIMER = "start_timer";
	public static final String ACTION_STOP_TIMER = "stop_timer";
	public static final String ACTION_STOP_ALL_TIMERS = "stop_all_timers";
	public static final String ACTION_ALERT_POINT = "alert_point";
	public static final String ACTION_LOCK_POINT = "lock_point";
	public static final String ACTION_UNLOCK_POINT = "unlock_point";
	public static final String ACTION_END_SESSION = "end_session";
	public static final String ACTION_LOAD_SCENARIO = "load_scenario";
	public static final String ACTION_LOAD_TRACK = "load_track";
	public static final String ACTION_PLAY_SOUND = "play_sound";
	public static final String ACTION_LOAD_MODULE = "load_module";

	public @interface ActionType {}

	/**
	 * Holds one of the ACTION_ strings; the ActionType marker is declared empty here and adds no
	 * check by itself.
	 */
	public @ActionType String type;
	public String scenario;
	public String module;
	public String point;
	public String track;
	public String sound;
	public String timer;
	/**
	 * Primitive, so it is 0 when unset and always takes an int slot in the parcel, even when the
	 * type does not use it.
	 */
	public int score;

	public static final Creator<Action> CREATOR = new Creator<Action>() {
		@Override
		public Action createFromParcel(Parcel in) {
			return new Action(in);
		}

		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
	};

	public Action() {}

	/**
	 * Reads in the exact order that writeToParcel writes, seven strings and then score. A new
	 * field must go at the same position in both methods.
	 */
	protected Action(Parcel in) {
		type = in.readString();
		scenario = in.readString();
		module = in.readString();
		point = in.readString();
		track = in.readString();
		sound = in.readString();
		timer = in.readString();
		score = in.readInt();
	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(scenario);
		dest.writeString(module);
		dest.writeString(point);
		dest.writeString(track);
		dest.writeString(sound);
		dest.writeString(timer);
		dest.writeInt(score);
	}
}
