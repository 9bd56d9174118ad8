/*
 * A difference placed in a photosphere, stored as x, y and z coordinates plus yaw and pitch angles
 * and a point value. It implements Parcelable so instances can be written to and rebuilt from an
 * Android Parcel. The Parcel constructor and writeToParcel must keep the same field order: _id, x,
 * y, z, yaw, pitch, then points.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotosphereDifference implements Parcelable {

    public String _id;
    public float x;
    public float y;
    public float z;
    public float yaw;
    public float pitch;
    public int points = 5;

    /**
     * Reads a string, then five floats, then an int, matching writeToParcel. Adding a field to
     * only one of the two shifts every later read onto the wrong bytes.
     */
    protected PhotosphereDifference(Parcel in) {
        _id = in.readString();
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
        yaw = in.readFloat();
        pitch = in.readFloat();
        points = in.readInt();
    }

    /**
     * Used by Android to rebuild single instances and arrays when reading from a Parcel.
     */
    public static final Creator<PhotosphereDifference> CREATOR = new Creator<PhotosphereDifference>() {
        @Override
        public PhotosphereDifference createFromParcel(Parcel in) {
            return new PhotosphereDifference(in);
        }

        @Override
        public PhotosphereDifference[] newArray(int size) {
            return new PhotosphereDifference[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them back; the flags argument is not
     * used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_id);
        parcel.writeFloat(x);
        parcel.writeFloat(y);
        parcel.writeFloat(z);
        parcel.writeFloat(yaw);
        parcel.writeFloat(pitch);
        parcel.writeInt(points);
    }

    /**
     * No-argument constructor leaving all coordinates and angles at 0 and points at 5.
     */
    public PhotosphereDifference() {}

}
