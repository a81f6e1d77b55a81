package sorting

import android.os.Parcel
import android.os.Parcelable

/**
 * One chosen filter value: [key] is the category id, brand code or property name, [text] the
 * text shown for it.
 */
data class CategoryFilterItem(val key: String, val text: String?) : Parcelable {

    val name: String
        get() = text ?: key

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(text)
    }

    companion object CREATOR : Parcelable.Creator<CategoryFilterItem> {
        override fun createFromParcel(parcel: Parcel): CategoryFilterItem =
            CategoryFilterItem(parcel.readString()!!, parcel.readString())

        override fun newArray(size: Int): Array<CategoryFilterItem?> = arrayOfNulls(size)
    }
}
