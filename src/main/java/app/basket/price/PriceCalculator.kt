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
 * customers (Item.getListPrice), else, when last prices are kept on the device, the last price the
 * customer paid per base unit. A unit the item is not sold in, or one without any price, gives the
 * price -99.0.
 */
class PriceCalculator private constructor() {

    private var customer: Customer? = null

    fun setCustomer(customer: Customer?) {
        this.customer = customer
    }

    fun getListPrice(item: Item, unitOfMeasure: UnitOfMeasure, quantity: Double, preOrderCampaignNo: String?): ListPrice {
        val customer = customer?.takeIf { it.isValid } ?: Utils.customer
        val quantityPer = unitOfMeasure.quantityPer ?: 1.0
        val price = Realm.getDefaultInstance().use { realm ->
            if (item.itemUnitOfMeasures?.any { it.code == unitOfMeasure.code } != true) return@use null
            campaignPrice(realm, item, unitOfMeasure, preOrderCampaignNo)
                ?: item.getListPrice(realm, unitOfMeasure, quantity, customer?.id, customer?.priceGroup, customer?.discountGroup)
                ?: lastPrice(realm, item, customer)?.let { price(it * quantityPer, it * quantityPer, unitOfMeasure, false) }
        }
        return price ?: price(UNAVAILABLE, UNAVAILABLE, unitOfMeasure, false)
    }

    private fun campaignPrice(realm: Realm, item: Item, unitOfMeasure: UnitOfMeasure, preOrderCampaignNo: String?): ListPrice? {
        if (preOrderCampaignNo.isNullOrEmpty()) return null
        val line = realm.where(PreOrderCampaignLine::class.java).equalTo("headerNo", preOrderCampaignNo)
            .equalTo("itemId", item.id).equalTo("unitOfMeasureCode", unitOfMeasure.code).findFirst() ?: return null
        return price(line.salesPrice, line.price, unitOfMeasure, true)
    }

    private fun lastPrice(realm: Realm, item: Item, customer: Customer?): Double? {
        if (customer == null || Utils.appSetting?.hasOfflineLastPriceType() != true) return null
        return realm.where(LastPrice::class.java).equalTo("customerId", customer.id).equalTo("itemId", item.id)
            .sort("date", Sort.DESCENDING).findAll().firstOrNull()?.price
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
