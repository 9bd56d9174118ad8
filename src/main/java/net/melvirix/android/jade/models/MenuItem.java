/*
 * A menu entry with an id, a label, an icon URI and the Action it runs. It is parcelled by nesting
 * that Action as its own Parcelable.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MenuItem implements Parcelable{
	public String _id;
	public String label;
	public Action action;

	/** URI to an icon file */
	public String icon;

	public static final Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
		@Override
		public MenuItem createFromParcel(Parcel in) {
			return new MenuItem(in);
		}

		@Override
		public MenuItem[] newArray(int size) {
			return new MenuItem[size];
		}
	};

	public MenuItem() {}

	/**
	 * The parcel order is _id, label, icon and then action, which differs from the order the
	 * fields are declared in; writeToParcel must keep the same sequence. Action's class loader
	 * lets readParcelable find Action.CREATOR.
	 */
	protected MenuItem(Parcel in) {
		_id = in.readString();
		label = in.readString();
		icon = in.readString();
		action = in.readParcelable(Action.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(label);
		dest.writeString(icon);
		dest.writeParcelable(action, flags);
	}
}
