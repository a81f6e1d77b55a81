package app.basket.price

import com.aldatix.models.Customer
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.models.struct.ListPrice
import com.aldatix.shared.utils.Utils
import io.realm.Realm
import io.realm.Sort

/**
 * The price of an item in a unit for the customer: a pre-order campaign's price for a campaign
 * item, else the best price list line of the customer, its price group, its discount group or all
 * customers for the unit (Item.getListPrice), else for its base units, else, when last prices are
 * kept on the device, the last price the customer paid for the unit. A unit the item is not sold
 * in, or one without any price, gives the price -99.0.
 */
class PriceCalculator private constructor() {

    private var customer: Customer? = null

    fun setCustomer(customer: Customer?) {
        this.customer = customer
    }

    /** The price for the current customer; -99.0 when the unit cannot be sold. */
    fun getListPrice(item: Item, unitOfMeasure: UnitOfMeasure, quantity: Double, preOrderCampaignNo: String?): ListPrice {
        val customer = customer?.takeIf { it.isValid } ?: Utils.customer
        val price = Realm.getDefaultInstance().use { realm ->
            campaignPrice(realm, item, unitOfMeasure, preOrderCampaignNo)
                ?: getPrice(item, unitOfMeasure, quantity, customer?.id, customer?.priceGroup, customer?.discountGroup)
        }
        return price ?: price(UNAVAILABLE, UNAVAILABLE, unitOfMeasure, false)
    }

    /**
     * The price of [quantity] in [unitOfMeasure] for a customer, or null when the item is not sold
     * in it or has no price. A unit without a price of its own costs its base units.
     */
    fun getPrice(
        item: Item, unitOfMeasure: UnitOfMeasure, quantity: Double,
        customerId: String?, priceGroup: String?, discountGroup: String?
    ): ListPrice? {
        if (item.itemUnitOfMeasures?.any { it.code == unitOfMeasure.code } != true) return null
        val quantityPer = unitOfMeasure.quantityPer ?: 1.0
        val baseUnit = item.objBaseUnitOfMeasure
        return Realm.getDefaultInstance().use { realm ->
            item.getListPrice(realm, unitOfMeasure, quantity, customerId, priceGroup, discountGroup)
                ?: baseUnit?.takeIf { it.code != unitOfMeasure.code }
                    ?.let { item.getListPrice(realm, it, quantity * quantityPer, customerId, priceGroup, discountGroup) }
                    ?.let {
                        ListPrice(
                            oldPrice = it.oldPrice * quantityPer, price = it.price * quantityPer,
                            discountAmount = it.discountAmount * quantityPer, discountPercentage = it.discountPercentage,
                            quantityPer = quantityPer, unitOfMeasureCode = unitOfMeasure.code ?: "", minQuantity = it.minQuantity,
                            comment = it.comment, promotion = it.promotion, allowInvoiceDiscount = it.allowInvoiceDiscount
                        )
                    }
                ?: lastPrice(realm, item, unitOfMeasure, customerId)?.let { price(it, it, unitOfMeasure, false) }
        }
    }

    private fun campaignPrice(realm: Realm, item: Item, unitOfMeasure: UnitOfMeasure, preOrderCampaignNo: String?): ListPrice? {
        if (preOrderCampaignNo.isNullOrEmpty()) return null
        val line = realm.where(PreOrderCampaignLine::class.java).equalTo("headerNo", preOrderCampaignNo)
            .equalTo("itemId", item.id).equalTo("unitOfMeasureCode", unitOfMeasure.code).findFirst() ?: return null
        return price(line.salesPrice, line.price, unitOfMeasure, true)
    }

    private fun lastPrice(realm: Realm, item: Item, unitOfMeasure: UnitOfMeasure, customerId: String?): Double? {
        if (customerId == null || Utils.appSetting?.hasOfflineLastPriceType() != true) return null
        return realm.where(LastPrice::class.java).equalTo("customerId", customerId).equalTo("itemId", item.id)
            .equalTo("unitOfMeasureCode", unitOfMeasure.code).sort("date", Sort.DESCENDING).findAll().firstOrNull()?.price
    }

    private fun price(oldPrice: Double, price: Double, unitOfMeasure: UnitOfMeasure, promotion: Boolean) = ListPrice(
        oldPrice = oldPrice, price = price, discountAmount = oldPrice - price,
        discountPercentage = if (oldPrice > 0.0) (oldPrice - price) * 100.0 / oldPrice else 0.0,
        quantityPer = unitOfMeasure.quantityPer ?: 1.0, unitOfMeasureCode = unitOfMeasure.code ?: "",
        minQuantity = 0.0, promotion = promotion, allowInvoiceDiscount = !promotion
    )

    companion object {
        const val UNAVAILABLE = -99.0
        private val instance = PriceCalculator()

        @JvmStatic
        fun getInstance(): PriceCalculator = instance
    }
}
