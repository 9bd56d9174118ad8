/*
 * Groups up to three files for one resource, namely original, hd and ld. Each is a nested
 * ResourceFile, parcelled in the same order it is read.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Resource implements Parcelable {

	public String _id;
	public ResourceFile original;
	public ResourceFile hd;
	public ResourceFile ld;

	public static final Creator<Resource> CREATOR = new Creator<Resource>() {
		@Override
		public Resource createFromParcel(Parcel in) {
			return new Resource(in);
		}

		@Override
		public Resource[] newArray(int size) {
			return new Resource[size];
		}
	};

	public Resource() {}

	protected Resource(Parcel in) {
		_id = in.readString();
		original = in.readParcelable(ResourceFile.class.getClassLoader());
		hd = in.readParcelable(ResourceFile.class.getClassLoader());
		ld = in.readParcelable(ResourceFile.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeParcelable(original, flags);
		dest.writeParcelable(hd, flags);
		dest.writeParcelable(ld, flags);
	}

	/**
	 * Gets the file to be used
	 * HD first, then LD and then the original.
	 * @return Resource file
	 */
	public ResourceFile getBestAvailableFile() {
		// Prefers hd, then ld, then original, and returns null only when all three are null.
		if (hd != null) return hd;
		if (ld != null) return ld;
		return original;
	}

	public ResourceFile getLowestAvailableFile() {
		// Reverses the first two steps: ld, then hd, then original. Example: with only hd and
		// original set, both getters return hd.
		if (ld != null) return ld;
		if (hd != null) return hd;
		return original;
	}
}
