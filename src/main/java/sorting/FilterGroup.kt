/*
 * Writes one filter group to a Parcel as its type's enum name followed by its items as a typed
 * list; createFromParcel reads them back in that same order, so both sides must change together.
 */
package sorting

import android.os.Parcel
import android.os.Parcelable

/** The values chosen for one [FilterType]. */
data class FilterGroup(val type: FilterType, val items: ArrayList<CategoryFilterItem>) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeTypedList(items)
    }

    companion object CREATOR : Parcelable.Creator<FilterGroup> {
        override fun createFromParcel(parcel: Parcel): FilterGroup {
            // valueOf throws for a name that is not a FilterType constant.
            val type = FilterType.valueOf(parcel.readString()!!)
            val items = ArrayList<CategoryFilterItem>()
            parcel.readTypedList(items, CategoryFilterItem.CREATOR)
            return FilterGroup(type, items)
        }

        override fun newArray(size: Int): Array<FilterGroup?> = arrayOfNulls(size)
    }
}
