/*
 * Holds one terms checkbox with its key, label and optional flag, and writes it to a Parcel as two
 * strings followed by an int.
 */
package net.melvirix.android.jade.models

import android.os.Parcel
import android.os.Parcelable

data class TosCheckbox(
        var key: String = "",
        var label: String = "",
        var optional: Boolean = false
    ): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(label)
        // The boolean is stored as an int, so true becomes 1 and false becomes 0.
        parcel.writeInt(if (optional) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<TosCheckbox> {
        override fun createFromParcel(parcel: Parcel): TosCheckbox {
            // Reads back in write order, and any nonzero int, not only 1, yields optional true.
            return TosCheckbox(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<TosCheckbox?> {
            return arrayOfNulls(size)
        }
    }
}
