package com.aldatix.sortfilter.providers

import com.aldatix.models.Item
import com.aldatix.sortfilter.fragments.SortFilterMainFragment.SortAndFilterParams
import io.realm.RealmResults
import sorting.FilterType

/**
 * Holds, per list tag, the items a list shows before filtering, and narrows them by the filter
 * groups of the sort/filter params: a category keeps the items of it and its sub-categories, a
 * brand the items of that brand (any chosen one), a property the items having it (all chosen
 * ones).
 */
class ItemFilterProvider private constructor() {

    private var items: RealmResults<Item>? = null

    val result: RealmResults<Item>?
        get() = items

    fun setResult(result: RealmResults<Item>) {
        items = result
    }

    fun calculateFilters(
        params: SortAndFilterParams,
        excludeType: FilterType? = null,
        input: RealmResults<Item>? = result
    ): RealmResults<Item>? {
        val query = input?.where() ?: return null
        for (group in params.filters) {
            if (group.type == excludeType || group.items.isEmpty()) continue
            when (group.type) {
                FilterType.Category -> {
                    query.beginGroup()
                    group.items.forEachIndexed { index, category ->
                        if (index > 0) query.or()
                        query.equalTo("subCategoryId", category.key)
                            .or().beginsWith("subCategoryId", category.key + "_")
                    }
                    query.endGroup()
                }
                FilterType.Brand ->
                    query.`in`("brand.code", group.items.map { it.key }.toTypedArray())
                FilterType.Property -> group.items.forEach { property ->
                    when (property.key) {
                        "New" -> query.equalTo("isNew", true)
                        "OnStock" -> query.greaterThan("inventoryQuantity", 0)
                        "PurchasedBefore" -> query.equalTo("soldToCustomer", true)
                        "DiscountedItems" -> query.equalTo("hasPromotion", true)
                        "RecentlyPurchased" -> query.equalTo("recentlyPurchased", true)
                    }
                }
            }
        }
        return query.findAll()
    }

    companion object {
        private val providers = HashMap<String, ItemFilterProvider>()

        @JvmStatic
        fun forTag(tag: String): ItemFilterProvider = providers.getOrPut(tag) { ItemFilterProvider() }
    }
}
