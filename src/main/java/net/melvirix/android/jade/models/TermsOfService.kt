/*
 * Carries the terms text with its checkboxes and copies them across an Android Parcel by hand,
 * with the creator reading fields back in the same order that writeToParcel writes them.
 */
package net.melvirix.android.jade.models

import android.os.Parcel
import android.os.Parcelable

data class TermsOfService(
    var text: String = "",
    var checkboxes: List<TosCheckbox> = listOf()
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(text)
        // Checkbox count, then each checkbox written in place
        parcel.writeInt(checkboxes.size)
        for (checkbox in checkboxes) {
            // TosCheckbox writes no length marker of its own, so the reader depends on the count
            // written above to know where the list ends.
            checkbox.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TermsOfService> {
        override fun createFromParcel(parcel: Parcel): TermsOfService {
            // The non-null assertion throws if a null string sits where the text was written.
            val text = parcel.readString()!!
            val count = parcel.readInt()
            // The count sizes the list and the loop, so a count of 2 reads exactly two checkboxes
            // in sequence.
            val checkboxes = ArrayList<TosCheckbox>(count)
            repeat(count) {
                checkboxes.add(TosCheckbox.CREATOR.createFromParcel(parcel))
            }
            return TermsOfService(text, checkboxes)
        }

        override fun newArray(size: Int): Array<TermsOfService?> {
            return arrayOfNulls(size)
        }
    }

}
