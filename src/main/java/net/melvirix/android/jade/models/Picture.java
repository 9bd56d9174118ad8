/*
 * Holds a picture's id, file, time, order, caption and credits, and lets Android pass it between
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle fields in the
 * same order, since Parcel data is read back by position.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picture attached to a POI
 */
public class Picture implements Parcelable {

	public String _id;
	public String file;
	/** Time in the timer (in milliseconds),if -1 it should replace the image for the START track cover */
	public int time = -1;
	public int order;
	public String caption;
	public String credits;


	public static final Creator<Picture> CREATOR = new Creator<Picture>() {
		@Override
		public Picture createFromParcel(Parcel in) {
			return new Picture(in);
		}

		@Override
		public Picture[] newArray(int size) {
			return new Picture[size];
		}
	};

	public Picture() {}

	/**
	 * CREATOR calls this, and it reads fields in exactly the order that writeToParcel writes them.
	 */
	protected Picture(Parcel in) {
		_id = in.readString();
		file = in.readString();
		time = in.readInt();
		order = in.readInt();
		caption = in.readString();
		credits = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(file);
		dest.writeInt(time);
		dest.writeInt(order);
		dest.writeString(caption);
		dest.writeString(credits);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
