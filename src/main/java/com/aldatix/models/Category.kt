/*
 * Category is a Realm-stored node in a category tree. subCategories holds its children, and
 * parentCategories is the inverse link that Realm fills from those lists. Most methods query Item
 * objects by subCategoryId and skip hidden items. They add a recentlyPurchased condition when the
 * user's recently purchased filter is active with a non-zero type and the app setting's days
 * filter is non-zero. The counting helpers look one level down, getAllItems widens the match to
 * descendant ids, and getParentPath climbs parent links to build a breadcrumb string.
 */
package com.aldatix.models

import com.aldatix.managers.TranslationManager
import com.aldatix.shared.utils.Utils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Category : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var name: String? = null
    var visualUrl: String? = null
    var isHidden: Boolean? = false
    var itemCardType: Int = 0
    var sortOrder: Int = 0
    var subCategories: RealmList<Category>? = null

    /**
     * Realm computes this from every Category whose subCategories list contains this one, so it is
     * read-only and empty for a category that no other category lists.
     */
    @LinkingObjects("subCategories")
    val parentCategories: RealmResults<Category>? = null

    var itemCount: Int = 0

    /**
     * Reports main when there is no parent. Null backlinks return true, and first() on empty
     * results throws, which the catch also turns into true; finding any parent returns false.
     */
    open fun getIsMain(): Boolean? {
        if (this.parentCategories == null) {
            return true
        }
        return try {
            this.parentCategories.first()
            false
        } catch (e: Exception) {
            true
        }

    }

    /**
     * Turns the nullable result into a plain Boolean, so that null counts as not main.
     */
    fun isMain(): Boolean {
        return this.getIsMain() == true
    }

    // While the recently purchased filter is active, only recently purchased items are counted
    private fun getItemsCountFor(result: RealmResults<Item>): Long {
        // Counts within the passed results rather than the whole Realm, so a caller can narrow the
        // items first; the filter conditions are the same as in getItemsCount.
        return if (Utils.user?.recentlyPurchasedFilterIsActive == true
            && Utils.user?.recentlyPurchasedFilterType != 0
            && Utils.appSetting?.daysSinceLastPurchaseFilter != 0
        ) result.where().equalTo("subCategoryId", id).and().equalTo("isHidden", false)
            .and()
            .equalTo("recentlyPurchased", true).count()
        else result.where().equalTo("subCategoryId", id).and().equalTo("isHidden", false)
            .count()
    }

    /**
     * Counts visible direct children that have at least one matching item in results or have any
     * subcategory of their own, hidden ones included. For example, visible children holding 2
     * items, 0 items with one child, and 0 items with none give 2.
     */
    fun getSubCategorySizeFor(realm: Realm?, results: RealmResults<Item>): Int {
        var count = 0

        for (category in subCategories!!.where().equalTo("isHidden", false).findAll()) {
            if (category.getItemsCountFor(results) > 0 || category.subCategories!!.size > 0) {
                ++count
            }
        }

        return count
    }

    fun getItemsCount(realm: Realm): Long {
        return if (Utils.user?.recentlyPurchasedFilterIsActive == true
            && Utils.user?.recentlyPurchasedFilterType != 0
            && Utils.appSetting?.daysSinceLastPurchaseFilter != 0
        ) realm.where(Item::class.java).equalTo("subCategoryId", id).and()
            .equalTo("recentlyPurchased", true).and().equalTo("isHidden", false)
            .count()
        else realm.where(Item::class.java).equalTo("subCategoryId", id).and()
            .equalTo("isHidden", false).count()
    }

    /**
     * Same rule as getSubCategorySizeFor, but items are counted across the whole Realm through
     * getItemsCount.
     */
    fun getSubCategorySize(realm: Realm): Int {
        var count = 0
        val it: Iterator<Category> = subCategories!!.where().equalTo("isHidden", false).findAll().iterator()

        while (it.hasNext()) {
            val category = it.next()
            if (category.getItemsCount(realm) > 0 || category.subCategories!!.size > 0) {
                ++count
            }
        }

        return count
    }

    /**
     * Unlike getSubCategorySize, hidden children are also considered, although only their visible
     * items count.
     */
    fun getAllSubCategorySize(realm: Realm): Int {
        var count = 0
        val it: Iterator<Category> = subCategories!!.where().findAll().iterator()

        while (it.hasNext()) {
            val category = it.next()
            if (category.getItemsCount(realm) > 0 || category.subCategories!!.size > 0) {
                ++count
            }
        }

        return count
    }

    /**
     * The count comes from getAllItems, so descendant categories are included, and deleted items
     * are excluded here as well. For example, 12 such items give "12 " followed by the translated
     * "Items".
     */
    fun getProductCountText(realm: Realm): String {
        return if (Utils.user?.recentlyPurchasedFilterIsActive == true
            && Utils.user?.recentlyPurchasedFilterType != 0
            && Utils.appSetting?.daysSinceLastPurchaseFilter != 0
        ) {
            val result = this.getAllItems(realm)
            val count =
                result.where()?.equalTo("isDeleted", false)?.and()?.equalTo("isHidden", false)
                    ?.and()?.equalTo("recentlyPurchased", true)?.findAll()?.size
            "$count ${TranslationManager.translate("Items")}"
        } else {
            val result = this.getAllItems(realm)
            val count =
                result.where()?.equalTo("isDeleted", false)?.and()?.equalTo("isHidden", false)
                    ?.findAll()?.size
            "$count ${TranslationManager.translate("Items")}"
        }
    }

    fun hasItem(realm: Realm, userRecentlyPurchasedFilterType: Int, userRecentlyPurchasedFilterIsActive: Boolean): Boolean {
        // findFirst stops at the first match, so this tests for existence without counting; the
        // filter choice reads Utils.user and Utils.appSetting like the other queries.
        return if (Utils.user?.recentlyPurchasedFilterIsActive == true && Utils.user?.recentlyPurchasedFilterType != 0 && Utils.appSetting?.daysSinceLastPurchaseFilter != 0) {
            realm.where(Item::class.java).equalTo("subCategoryId", id)
                .and().equalTo("isHidden", false)
                .and().equalTo("recentlyPurchased", true)
                .findFirst() != null
        } else {
            realm.where(Item::class.java).equalTo("subCategoryId", id)
                .and().equalTo("isHidden", false)
                .findFirst() != null
        }
    }

    /**
     * Returns only items filed directly under this category, ordered by sortOrder ascending.
     */
    fun getItems(realm: Realm): RealmResults<Item> {
        return if (Utils.user?.recentlyPurchasedFilterIsActive == true
            && Utils.user?.recentlyPurchasedFilterType != 0
            && Utils.appSetting?.daysSinceLastPurchaseFilter != 0
        ) {
            realm.where(Item::class.java).equalTo("subCategoryId", id)
                .and().equalTo("isHidden", false)
                .sort("sortOrder", Sort.ASCENDING)
                .and().equalTo("recentlyPurchased", true)
                .findAll()
        } else {
            realm.where(Item::class.java).equalTo("subCategoryId", id)
                .and().equalTo("isHidden", false)
                .sort("sortOrder", Sort.ASCENDING)
                .findAll()
        }
    }

    /**
     * Each recursive step puts the parent's name and " > " in front, then continues from the
     * parent until it reaches a main category. For example, leaf id "c3" under "Drinks" under main
     * "Food" gives "Food > Drinks > c3".
     */
    fun getParentPath(category: Category?, parentName: String?): String {
        var parentName = parentName
        // On the first call the path begins with the category's id, not its name.
        if (parentName == null) {
            parentName = category!!.id
        }

        if (!category!!.isMain()) {
            if (category.parentCategories!!.first() != null) {
                val parentCategoryName = category.parentCategories.first()?.name
                parentName = getParentPath(category.parentCategories.first(), "$parentCategoryName > $parentName")
            }
        }

        if (parentName == null) {
            parentName = category.id
        }

        return parentName!!
    }

    /**
     * Descendants are found by id prefix, not through subCategories links. For example, id "5"
     * matches visible categories "5_1" and "5_1_2" but not "51", and items in any of these ids are
     * returned sorted by sortOrder.
     */
    fun getAllItems(realm: Realm): RealmResults<Item> {
        val list = ArrayList<String?>()
        list.add(this.id)
        val results = realm.where(Category::class.java).equalTo("isHidden", false)
            .and().beginsWith("id", id + "_")
            .findAll()
        for (info in results) {
            list.add(info.id)
        }


        return if (Utils.user?.recentlyPurchasedFilterIsActive == true
            && Utils.user?.recentlyPurchasedFilterType != 0
            && Utils.appSetting?.daysSinceLastPurchaseFilter != 0
        ) realm.where(
            Item::class.java
        ).`in`("subCategoryId", list.toTypedArray() as Array<out String>)
            .equalTo("isHidden", false)
            .and().equalTo("recentlyPurchased", true)
            .sort("sortOrder", Sort.ASCENDING)
            .findAll()
        else realm.where(
            Item::class.java
        ).`in`("subCategoryId", list.toTypedArray() as Array<out String>)
            .equalTo("isHidden", false)
            .sort("sortOrder", Sort.ASCENDING)
            .findAll()
    }
}
