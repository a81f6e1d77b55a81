/*
 * Describes one price for a unit of measure, deriving per-unit and display prices from the pack
 * price.
 */
package com.aldatix.models.struct

import com.aldatix.shared.utils.Utils

/**
 * With price 12 and quantityPer 6, basePrice is 2; pricePresentation 0 shows 2 with 12 as
 * alternate, otherwise (including null appSetting) they swap.
 */
data class ListPrice(
	val oldPrice: Double,
	val price: Double,
	val discountAmount: Double,
	val discountPercentage: Double,
	val quantityPer: Double,
	val unitOfMeasureCode: String,
	var minQuantity: Double,
	val comment: String = "",
	val promotion: Boolean,
	val allowInvoiceDiscount: Boolean,
	val basePrice: Double = price / quantityPer,
	val presentationPrice: Double = if (Utils.appSetting?.pricePresentation == 0) basePrice else price,
	val alternatePrice: Double = if (Utils.appSetting?.pricePresentation == 0) price else basePrice,
	val presentationOldPrice: Double = if (Utils.appSetting?.pricePresentation == 0) oldPrice / quantityPer else oldPrice,
	val priceWhenAddedBasket: Double? = null
)
