package com.aldatix.models

import app.basket.price.PriceCalculator
import com.aldatix.models.struct.ListPrice
import com.aldatix.shared.utils.Utils
import com.google.gson.annotations.SerializedName
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlin.math.abs

/**
 * A basket or order line. [parentLineNo] is 0 for a line of its own and the parent's [lineNo] for
 * a deposit line. [unitPrice] -1.0 means the price list's price; [actualPrice] is the unit price
 * the amounts were last calculated with. [itemId] and [unitOfMeasureCode] only carry a parked
 * line's references from the server until they are resolved. The names are the server's, also
 * under snake-case parsing.
 */
open class SalesLine : RealmObject() {
    @PrimaryKey
    var id: String? = null
    @SerializedName(value = "lineNo", alternate = ["line_no"])
    var lineNo: Int = 0
    @SerializedName(value = "parentLineNo", alternate = ["parent_line_no"])
    var parentLineNo: Int = 0
    var item: Item? = null
    var unitOfMeasure: UnitOfMeasure? = null
    var quantity: Double = 0.0
    @SerializedName(value = "unitPrice", alternate = ["unit_price"])
    var unitPrice: Double = -1.0
    @SerializedName(value = "actualPrice", alternate = ["actual_price"])
    var actualPrice: Double = 0.0
    @SerializedName(value = "actualPriceWhenAddedBasket", alternate = ["actual_price_when_added_basket"])
    var actualPriceWhenAddedBasket: Double? = null
    var note: String? = null
    @SerializedName(value = "preOrderCampaignNo", alternate = ["pre_order_campaign_no"])
    var preOrderCampaignNo: String? = ""
    @SerializedName(value = "preOrderCampaignLineNo", alternate = ["pre_order_campaign_line_no"])
    var preOrderCampaignLineNo: Int = 0
    @Ignore
    @SerializedName(value = "itemId", alternate = ["item_id"])
    var itemId: String? = null
    @Ignore
    @SerializedName(value = "unitOfMeasureCode", alternate = ["unit_of_measure_code"])
    var unitOfMeasureCode: String? = null

    /**
     * Quantity times the current unit price, with VAT, for the current customer.
     */
    val grossAmount: BigDecimal
        get() = Realm.getDefaultInstance().use { realm ->
            netAmount(currentUnitPrice(realm, Utils.getCustomer()))
                .multiply(BigDecimal.valueOf(100.0 + (item?.vatPercentage ?: 0.0)))
                .divide(BigDecimal(100), 2, RoundingMode.HALF_UP)
        }

    fun getActualPriceLine(customerId: String?, priceGroup: String?, discountGroup: String?): ListPrice? {
        val unit = unitOfMeasure ?: return null
        return item?.let { PriceCalculator.getInstance().getPrice(it, unit, quantity, customerId, priceGroup, discountGroup) }
    }

    /**
     * Keeps the current customer's unit price at the time the line is added, once.
     */
    fun checkAndCreateActualPriceWhenAddedBasket() {
        if (actualPriceWhenAddedBasket == null) {
            actualPriceWhenAddedBasket = Realm.getDefaultInstance().use { currentUnitPrice(it, Utils.getCustomer()) }
        }
    }

    /**
     * The campaign line's price for a campaign line, a price set on the line, or else the
     * customer's list price (0 when there is none).
     */
    internal fun currentUnitPrice(realm: Realm, customer: Customer?): Double {
        if (preOrderCampaignLineNo != 0 && !preOrderCampaignNo.isNullOrEmpty()) {
            realm.where(PreOrderCampaignLine::class.java).equalTo("lineNo", preOrderCampaignLineNo)
                .equalTo("headerNo", preOrderCampaignNo).findFirst()?.let { return it.price }
        }
        if (unitPrice != -1.0) return unitPrice
        return getActualPriceLine(customer?.id, customer?.priceGroup, customer?.discountGroup)?.price ?: 0.0
    }

    /** Whether the unit price differs from the one the line was added at. */
    fun isActualPriceChanged(): Boolean =
        actualPriceWhenAddedBasket?.let { abs(it - actualPrice) >= 0.005 } == true

    internal fun netAmount(price: Double = actualPrice): BigDecimal =
        BigDecimal.valueOf(quantity).multiply(BigDecimal.valueOf(price)).setScale(2, RoundingMode.HALF_UP)

    companion object {
        fun initWithItem(
            item: Item?, unitOfMeasure: UnitOfMeasure?, lineNo: Int, quantity: Double,
            preOrderCampaignNo: String = "", preOrderCampaignLineNo: Int = 0
        ): SalesLine {
            val line = SalesLine()
            line.id = UUID.randomUUID().toString()
            line.item = item
            line.unitOfMeasure = unitOfMeasure
            line.lineNo = lineNo
            line.quantity = quantity
            line.preOrderCampaignNo = preOrderCampaignNo
            line.preOrderCampaignLineNo = preOrderCampaignLineNo
            return line
        }
    }
}
