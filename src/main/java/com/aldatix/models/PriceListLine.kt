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
}
