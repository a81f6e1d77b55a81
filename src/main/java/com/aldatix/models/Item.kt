package com.aldatix.models

import app.basket.price.PriceCalculator
import android.content.Context
import androidx.core.content.ContextCompat
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.struct.ListPrice
import com.aldatix.shared.utils.Utils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.annotations.PrimaryKey

/**
 * An item of the catalogue. [baseUnitOfMeasure] and [salesUnitOfMeasure] are the codes the server
 * sends; [objBaseUnitOfMeasure] and [objSalesunitOfMeasure] are those units among
 * [itemUnitOfMeasures]. [inventoryQuantity] is in base units; [inventoryStatus] is 0 (out of
 * stock), 1 (low) or 2 (in stock).
 */
open class Item : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var name: String? = null
    var translations: RealmList<ItemTranslation>? = RealmList()
    var subCategoryId: String? = null
    var sortOrder: Int = 0
    var sortOrderForNewItems: Int = 0
    var brand: Brand? = null
    var visualUrl: String? = null
    var productListLayoutType: Int = 0
    var baseUnitOfMeasure: String? = null
    var salesUnitOfMeasure: String? = null
    var objBaseUnitOfMeasure: UnitOfMeasure? = null
    var objSalesunitOfMeasure: UnitOfMeasure? = null
    var itemUnitOfMeasures: RealmList<UnitOfMeasure>? = RealmList()
    var vatPercentage: Double = 0.0
    var inventoryQuantity: Int = 0
    var inventoryStatus: Int = 0
    var isNew: Boolean? = false
    var isLiked: Boolean = false
    var isHidden: Boolean = false
    var isDeleted: Boolean = false
    var isDeposit: Boolean? = false
    var hasDeposit: Boolean? = false
    var qtyInKgFrom128Ean: Boolean? = false
    var hasPromotion: Boolean? = false
    var soldToCustomer: Boolean? = false
    var recentlyPurchased: Boolean = false
    var lastPurchaseDate: String? = null
    var visibilityGroup: Int = 0
    var visibilityGroups: RealmList<VisibilityGroup>? = RealmList()
    private var search: String? = null
    private var searchDescriptionDiacritic: String? = null
    private var searchInMultipleLanguageText: String? = null
    private var searchInMultipleLanguageDiacriticText: String? = null

    /**
     * The description in the selected language, else the name.
     */
    val itemName: String?
        get() = translations?.firstOrNull { it.languageCode == EdafApplication.languageCode }?.description
            ?: name

    fun getVisual(): String? = visualUrl

    fun getSalesUnitOfMeasureForUpdate(): UnitOfMeasure? =
        itemUnitOfMeasures?.firstOrNull { it.code == salesUnitOfMeasure }

    fun getBaseUnitOfMeasureForUpdate(): UnitOfMeasure? =
        itemUnitOfMeasures?.firstOrNull { it.code == baseUnitOfMeasure }

    /**
     * Orders the units from the smallest to the largest.
     */
    fun sortUnitOfMeasures() {
        val units = itemUnitOfMeasures ?: return
        val sorted = units.sortedBy { it.quantityPer ?: 1.0 }
        units.clear()
        units.addAll(sorted)
    }

    fun getSearch(): String? = search

    fun getSearchDescriptionDiacritic(): String? = searchDescriptionDiacritic

    fun getSearchInMultipleLanguageText(): String? = searchInMultipleLanguageText

    fun getSearchInMultipleLanguageDiacriticText(): String? = searchInMultipleLanguageDiacriticText

    /**
     * The number and name in lower case, and the same without diacritics.
     */
    fun setSearch() {
        search = listOfNotNull(id, name).joinToString(" ").lowercase()
        searchDescriptionDiacritic = Utils.getNormalizedString(search)
    }

    /**
     * The name and the descriptions in every language, in lower case, and the same without
     * diacritics.
     */
    fun setSearchInMultipleLanguageText() {
        val texts = listOfNotNull(name) + (translations?.mapNotNull { it.description } ?: emptyList())
        searchInMultipleLanguageText = texts.joinToString(" ").lowercase()
        searchInMultipleLanguageDiacriticText = Utils.getNormalizedString(searchInMultipleLanguageText)
    }

    /**
     * "BOX (6 PCS)" for a unit other than the base unit, the unit's name for the base unit.
     */
    fun getMeasureTextForUnit(unitOfMeasure: UnitOfMeasure): String {
        val unitName = unitOfMeasure.presentationName ?: unitOfMeasure.code ?: ""
        val base = objBaseUnitOfMeasure ?: return unitName
        if (unitOfMeasure.code == base.code) return unitName
        return "$unitName (${Utils.getDoubleToShow(unitOfMeasure.quantityPer ?: 1.0)} ${base.presentationName ?: base.code})"
    }

    /**
     * The price of one of each unit the item is sold in, as "price / unit", comma separated.
     */
    fun getPriceForUnits(): String =
        (itemUnitOfMeasures ?: emptyList<UnitOfMeasure>()).map { getPriceForUnit(it) }.filter { it.isNotEmpty() }.joinToString(", ")

    /** "price / unit" for one of [unit], or "" when the unit has no price (-99). */
    fun getPriceForUnit(unit: UnitOfMeasure): String =
        getActualPrice(unit, 1.0).takeIf { it != PriceCalculator.UNAVAILABLE }?.let { "${Utils.getMoney(it)} / ${unit.presentationName ?: unit.code}" } ?: ""

    fun getStockText(): String = TranslationManager.translate(
        when (inventoryStatus) {
            0 -> "OutOfStock"
            1 -> "LowStock"
            else -> "InStock"
        }
    )

    /**
     * The stock in base units, and in sales units when those differ: "24 PCS (4 BOX)".
     */
    fun getLongQuantityText(): String {
        val base = objBaseUnitOfMeasure
        var text = "${Utils.getDoubleToShow(inventoryQuantity.toDouble())} ${base?.presentationName ?: baseUnitOfMeasure ?: ""}"
        val sales = objSalesunitOfMeasure
        if (sales != null && sales.code != base?.code) {
            text += " (${Utils.getDoubleToShow(inventoryQuantity / (sales.quantityPer ?: 1.0))} ${sales.presentationName ?: sales.code})"
        }
        return text
    }

    fun getStockForegroundColor(context: Context): Int = ContextCompat.getColor(
        context,
        when (inventoryStatus) {
            0 -> R.color.dangerText
            1 -> R.color.warningText
            else -> R.color.successText
        }
    )

    fun getStockBackgroundColor(context: Context): Int = ContextCompat.getColor(
        context,
        when (inventoryStatus) {
            0 -> R.color.dangerBackground
            1 -> R.color.warningBackground
            else -> R.color.successBackground
        }
    )

    /**
     * The locations that hold stock of the item, comma separated, or null when none does.
     */
    fun getShipsFrom(): String? = Realm.getDefaultInstance().use { realm ->
        realm.where(ItemLocationInventory::class.java).equalTo("itemId", id).equalTo("deleted", false).findAll()
            .filter { it.inventoryQuantity > 0 }
            .mapNotNull { it.locationCode }
            .distinct()
            .joinToString(", ")
            .ifEmpty { null }
    }

    /**
     * The current customer's price of one [unitOfMeasure] when buying [quantity] of it, or -99.0
     * when the item is not offered or priced in that unit.
     */
    fun getActualPrice(unitOfMeasure: UnitOfMeasure, quantity: Double): Double =
        PriceCalculator.getInstance().getListPrice(this, unitOfMeasure, quantity, null).price

    /**
     * The best (lowest) price among the price list lines in force now for the customer, its price
     * group, its discount group or all customers, whose minimum quantity [quantity] reaches. A
     * line without a unit prices the base unit and counts quantities in base units. Null when the
     * item has no such unit or no line applies.
     */
    fun getListPrice(
        realm: Realm, unitOfMeasure: UnitOfMeasure, quantity: Double,
        customerId: String?, priceGroup: String?, discountGroup: String?
    ): ListPrice? {
        if (itemUnitOfMeasures?.any { it.code == unitOfMeasure.code } != true) return null
        val quantityPer = unitOfMeasure.quantityPer ?: 1.0
        val now = System.currentTimeMillis()
        var best: PriceListLine? = null
        var bestUnitPrice = 0.0
        var bestPrice = 0.0
        for (line in realm.where(PriceListLine::class.java).equalTo("itemId", id).findAll()) {
            val perBaseUnit = line.unitOfMeasureCode.isNullOrEmpty()
            if (!line.appliesTo(customerId, priceGroup, discountGroup, now)
                || (!perBaseUnit && line.unitOfMeasureCode != unitOfMeasure.code)
                || (if (perBaseUnit) quantity * quantityPer else quantity) < line.minimumQuantity
            ) continue
            val unitPrice = if (perBaseUnit) line.unitPrice * quantityPer else line.unitPrice
            val price = unitPrice * (100.0 - line.lineDiscount) / 100.0
            if (best == null || price < bestPrice) {
                best = line
                bestUnitPrice = unitPrice
                bestPrice = price
            }
        }
        return best?.let {
            ListPrice(
                oldPrice = bestUnitPrice, price = bestPrice, discountAmount = bestUnitPrice - bestPrice,
                discountPercentage = it.lineDiscount, quantityPer = quantityPer,
                unitOfMeasureCode = unitOfMeasure.code ?: "", minQuantity = it.minimumQuantity,
                comment = it.comment ?: "", promotion = it.promotion, allowInvoiceDiscount = it.allowInvoiceDiscount
            )
        }
    }

    companion object {
        const val primaryKey = "id"

        /**
         * All items, or with [isShowInactive] false only those not hidden for the customer.
         */
        fun getItemsQuery(realm: Realm, isShowInactive: Boolean): RealmQuery<Item>? =
            if (isShowInactive) realm.where(Item::class.java)
            else realm.where(Item::class.java).equalTo("isHidden", false)

        fun getItemQuery(realm: Realm, id: String?, isShowInactive: Boolean): RealmQuery<Item> =
            getItemsQuery(realm, isShowInactive)!!.equalTo(primaryKey, id)
    }
}
