package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * One price of an item. It applies to the customers of [sourceType] 0 (all), 1 (the customer
 * [sourceNo]), 2 (price group [sourceNo]) or 3 (discount group [sourceNo]), from
 * [minimumQuantity] up, between [startingDate] and [endingDate] (epoch milliseconds, 0: open).
 * Without a [unitOfMeasureCode] the price is per base unit. [lineDiscount] is a percentage taken
 * off [unitPrice].
 */
open class PriceListLine : RealmObject() {
    @PrimaryKey
    var systemId: String? = null
    var priceListCode: String? = null
    var sourceType: Int = 0
    var sourceNo: String? = null
    var itemId: String? = null
    var unitOfMeasureCode: String? = null
    var minimumQuantity: Double = 0.0
    var startingDate: Long = 0
    var endingDate: Long = 0
    var unitPrice: Double = 0.0
    var lineDiscount: Double = 0.0
    var allowInvoiceDiscount: Boolean = true
    var promotion: Boolean = false
    var comment: String? = null

    /** Whether the line is for this customer, price group, discount group or all, and in force at [now]. */
    fun appliesTo(customerId: String?, priceGroup: String?, discountGroup: String?, now: Long): Boolean {
        val source = when (sourceType) {
            0 -> true
            1 -> sourceNo == customerId
            2 -> sourceNo == priceGroup
            3 -> sourceNo == discountGroup
            else -> false
        }
        return source && (startingDate == 0L || startingDate <= now) && (endingDate == 0L || endingDate >= now)
    }
}
