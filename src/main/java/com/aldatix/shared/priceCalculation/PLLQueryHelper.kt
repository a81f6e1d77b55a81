package com.aldatix.shared.priceCalculation

import com.aldatix.models.PriceListLine
import io.realm.Realm

/**
 * Queries on the price list lines (PLL).
 */
object PLLQueryHelper {

    /**
     * The ids of the items that have a promotion line in force today for the customer, its price
     * group, its discount group or all customers.
     */
    @JvmStatic
    fun getPromotionItemIds(customerId: String?, priceGroup: String?, discountGroup: String?): ArrayList<String> {
        val now = System.currentTimeMillis()
        return Realm.getDefaultInstance().use { realm ->
            realm.where(PriceListLine::class.java).equalTo("promotion", true).findAll().filter {
                it.appliesTo(customerId, priceGroup, discountGroup, now)
            }.mapNotNull { it.itemId }.distinct().toCollection(ArrayList())
        }
    }
}
