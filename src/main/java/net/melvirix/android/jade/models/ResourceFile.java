/*
 * Describes one file by a file string, a hash string and an int size, parcelled as the two strings
 * followed by the int.
 */
package net.melvirix.android.jade.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ResourceFile implements Parcelable {

	public String file;
	public String hash;
	public int size;

	public static final Creator<ResourceFile> CREATOR = new Creator<ResourceFile>() {
		@Override
		public ResourceFile createFromParcel(Parcel in) {
			return new ResourceFile(in);
		}

		@Override
		public ResourceFile[] newArray(int size) {
			return new ResourceFile[size];
		}
	};

	public ResourceFile() {
	}

	protected ResourceFile(Parcel in) {
		file = in.readString();
		hash = in.readString();
		// Read last, to match the write order in writeToParcel.
		size = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(file);
		dest.writeString(hash);
		dest.writeInt(size);
	}
}
