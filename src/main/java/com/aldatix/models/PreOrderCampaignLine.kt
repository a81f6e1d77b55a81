package com.aldatix.models

import io.realm.Realm
import io.realm.RealmObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * An item offered in a pre-order campaign at [price] per unit [unitOfMeasureCode], ordered between
 * [orderDateStart] and [orderDateEnd] and delivered between [deliveryDateStart] and
 * [deliveryDateEnd] (all "yyyy-MM-ddTHH:mm:ss").
 */
open class PreOrderCampaignLine : RealmObject() {
    var headerNo: String? = null
    var lineNo: Int = 0
    var sortOrder: Int = 0
    var itemId: String? = null
    var unitOfMeasureCode: String? = null
    var price: Double = 0.0
    var salesPrice: Double = 0.0
    var calculatedDiscountPercentage: Int = 0
    var isDiscountPercentageVisible: Boolean = false
    var isSalesPriceVisible: Boolean = false
    var orderDateStart: String? = null
    var orderDateEnd: String? = null
    var deliveryDateStart: String? = null
    var deliveryDateEnd: String? = null

    fun getItem(realm: Realm): Item? = realm.where(Item::class.java).equalTo("id", itemId).findFirst()

    /**
     * The item's unit of this line, or null when the item has no unit with its code.
     */
    fun getUnitOfMeasure(item: Item): UnitOfMeasure? =
        item.itemUnitOfMeasures?.firstOrNull { it.code == unitOfMeasureCode }

    companion object {
        /**
         * "2024-03-05T00:00:00" gives "05/03"; a missing or unreadable date gives "".
         */
        fun getDayAndMonth(date: String?): String {
            if (date == null) return ""
            return try {
                val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date.substringBefore("T"))
                SimpleDateFormat("dd/MM", Locale.getDefault()).format(day!!)
            } catch (e: Exception) {
                ""
            }
        }
    }
}
