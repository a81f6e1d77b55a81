/*
 * Builds price and unit-label text for items, sales lines and campaign lines, formatting every
 * amount with Utils.getMoney. Each function branches on Utils.appSetting?.pricePresentation: the
 * value 1 picks one form, and any other value, including a null setting, picks the other. The
 * functions that append a unit return null when the unit is the item's base unit. formatListPrice
 * and formatDisplayPrice choose price and basePrice in opposite modes.
 */
package app.ui.helpers

import app.basket.price.PriceCalculator

import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.struct.ListPrice
import com.aldatix.shared.utils.Utils

/**
 * Mode 1 shows basePrice and other modes show price, after a "/ " prefix.
 */
fun formatListPrice(priceListLine: ListPrice): String =
    "/ " + if (Utils.appSetting?.pricePresentation == 1)
        Utils.getMoney(priceListLine.basePrice)
    else
        Utils.getMoney(priceListLine.price)

/**
 * This returns null when the line's unit is the item's base unit.
 */
fun formatSalesLinePrice(salesLine: SalesLine): String? =
    PriceCalculator.getInstance().getListPrice(
        salesLine.item!!, salesLine.unitOfMeasure!!, salesLine.quantity, salesLine.preOrderCampaignNo
    )!!.let { price ->
        if (Utils.appSetting?.pricePresentation == 1) {
            // The unit objects are compared with != rather than by code. Mode 1 shows the base
            // price per base unit, and other modes show the price per the line's own unit.
            // getListPrice must return non-null.
            if (salesLine.unitOfMeasure!! != salesLine.item?.objBaseUnitOfMeasure!!)
                Utils.getMoney(price.basePrice) + "/" + salesLine.item?.objBaseUnitOfMeasure?.presentationName
            else null
        } else {
            if (salesLine.unitOfMeasure!! != salesLine.item?.objBaseUnitOfMeasure!!)
                Utils.getMoney(price.price) + "/" + salesLine.unitOfMeasure?.presentationName
            else null
        }
    }

fun formatCampaignPrice(unitOfMeasure: UnitOfMeasure, campaignLine: PreOrderCampaignLine, item: Item): String? =
    if (Utils.appSetting?.pricePresentation == 1) {
        if (!unitOfMeasure.code.equals(item.objBaseUnitOfMeasure?.code, ignoreCase = false))
            // In mode 1 the campaign price is divided by quantityPer. For example, 12.00 for a
            // unit with quantityPer 6 shows 2.00 per base unit. The code comparison is
            // case-sensitive.
            Utils.getMoney(campaignLine.price / unitOfMeasure.quantityPer!!) +
                    "/" + item.objBaseUnitOfMeasure?.presentationName
        else null
    } else {
        if (!unitOfMeasure.code.equals(item.objBaseUnitOfMeasure?.code, ignoreCase = false))
            Utils.getMoney(campaignLine.price) + "/" + unitOfMeasure.presentationName
        else null
    }

fun formatListPriceWithUnit(priceListLine: ListPrice, item: Item, unitOfMeasure: UnitOfMeasure): String? =
    if (Utils.appSetting?.pricePresentation == 1) {
        // Both modes give text only for a non-base unit, as the other unit formatters do.
        if (priceListLine.unitOfMeasureCode != item.objBaseUnitOfMeasure?.code) {
            Utils.getMoney(priceListLine.basePrice) + "/" + item.objBaseUnitOfMeasure?.presentationName
        } else null
    } else {
        if (priceListLine.unitOfMeasureCode != item.objBaseUnitOfMeasure?.code) {
            // The check uses priceListLine's unit code, but the label uses the passed
            // unitOfMeasure.
            Utils.getMoney(priceListLine.price) + "/" + unitOfMeasure.presentationName
        } else null
    }

/**
 * Mode 1 shows d1 and other modes show d.
 */
fun formatPricePair(d: Double, d1: Double): String =
    if (Utils.appSetting?.pricePresentation == 1)
        Utils.getMoney(d1)
    else
        Utils.getMoney(d)

/**
 * In mode 1 the price is shown as given. Other modes divide it by quantityPer, so 12.0 with
 * quantityPer 6 shows 2.0. A null measure shows the price unchanged.
 */
fun formatUnitPrice(price: Double, measure: UnitOfMeasure?): String =
    if (measure != null) {
        if (Utils.appSetting?.pricePresentation == 1)
            Utils.getMoney(price)
        else
            Utils.getMoney(price / measure.quantityPer!!)
    } else {
        Utils.getMoney(price)
    }

/**
 * Outside mode 1, oldPrice is divided by the sales unit's quantityPer, which must be non-null.
 */
fun formatOldPrice(item: Item, priceListLine: ListPrice): String =
    if (Utils.appSetting?.pricePresentation == 1)
        Utils.getMoney(priceListLine.oldPrice)
    else
        Utils.getMoney(priceListLine.oldPrice / item.objSalesunitOfMeasure?.quantityPer!!)

fun formatDisplayPrice(priceListLine: ListPrice): String =
    if (Utils.appSetting?.pricePresentation == 1)
        Utils.getMoney(priceListLine.price)
    else
        Utils.getMoney(priceListLine.basePrice)

/**
 * Mode 1 names the line's unit, and other modes name the item's base unit, inside " (…)".
 */
fun formatSalesUnitSuffix(salesLine: SalesLine): String =
    if (Utils.appSetting?.pricePresentation == 1)
        " (" + salesLine.unitOfMeasure?.presentationName + ")"
    else
        " (" + salesLine.item?.objBaseUnitOfMeasure?.presentationName + ")"

/**
 * The base unit name is also used when measure is null.
 */
fun formatUnitSuffix(measure: UnitOfMeasure?, item: Item): String =
    if (Utils.appSetting?.pricePresentation == 1 && measure != null)
        " (" + measure.presentationName + ")"
    else
        " (" + item.objBaseUnitOfMeasure?.presentationName + ")"
