package sorting

import android.os.Parcel
import android.os.Parcelable

/**
 * One chosen filter value: [first] is its key (category id, brand code or property name), [second]
 * the text shown for it.
 */
data class CategoryFilterItem(val first: String, val second: String?) : Parcelable {

    val name: String
        get() = second ?: first

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(first)
        dest.writeString(second)
    }

    companion object CREATOR : Parcelable.Creator<CategoryFilterItem> {
        override fun createFromParcel(parcel: Parcel): CategoryFilterItem =
            CategoryFilterItem(parcel.readString()!!, parcel.readString())

        override fun newArray(size: Int): Array<CategoryFilterItem?> = arrayOfNulls(size)
    }
}
