/*
 * One difference spot with an id, left and top coordinates and a point value. It implements
 * Parcelable so instances can be written to and rebuilt from an Android Parcel.
 */
package net.melvirix.android.jade.models.modules;

import android.os.Parcel;
import android.os.Parcelable;

public class Difference implements Parcelable {

    public String _id;
    public float left = 0;
    public float top = 0;
    public int points = 5;

    /**
     * Reads the fields in the same order writeToParcel writes them: string, float, float, int.
     * Changing one order without the other would make each field read another field's bytes.
     */
    protected Difference(Parcel in) {
        _id = in.readString();
        left = in.readFloat();
        top = in.readFloat();
        points = in.readInt();
    }

    /**
     * Used by Android to rebuild single instances and arrays when reading from a Parcel.
     */
    public static final Creator<Difference> CREATOR = new Creator<Difference>() {
        @Override
        public Difference createFromParcel(Parcel in) {
            return new Difference(in);
        }

        @Override
        public Difference[] newArray(int size) {
            return new Difference[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_id);
        parcel.writeFloat(left);
        parcel.writeFloat(top);
        parcel.writeInt(points);
    }

    /**
     * No-argument constructor keeping the defaults of 0 for left and top and 5 points.
     */
    public Difference() {}
}
