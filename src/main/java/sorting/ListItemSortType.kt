/*
 * Parcels a sort choice field by field: the name, the SortField as its enum name, and the two
 * flags and the icon id as ints; createFromParcel reads them back in the same order.
 */
package sorting

import android.os.Parcel
import android.os.Parcelable

/** One choice of the sort chips: [name] is its label, [iconResId] the arrow drawn beside it. */
data class ListItemSortType(
    val name: String,
    val field: SortField,
    val isAscending: Boolean,
    val iconResId: Int?,
    val isDefault: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(field.name)
        dest.writeInt(if (isAscending) 1 else 0)
        // Null is written as 0 and read back as null; 0 is never a valid resource id, so no real
        // icon is lost.
        dest.writeInt(iconResId ?: 0)
        dest.writeInt(if (isDefault) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<ListItemSortType> {
        override fun createFromParcel(parcel: Parcel): ListItemSortType = ListItemSortType(
            parcel.readString()!!,
            SortField.valueOf(parcel.readString()!!),
            parcel.readInt() != 0,
            parcel.readInt().takeIf { it != 0 },
            parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<ListItemSortType?> = arrayOfNulls(size)
    }
}
