package com.aldatix.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey

/**
 * A customer of the sales rep. [blockStatus] 1 blocks shipping and 2 invoicing. Items are shown
 * by [allowedVisibilityGroups], or when that list is empty by [allowedVisibilityGroup] (0: all).
 */
open class Customer : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var name: String? = null
    var name2: String? = null
    var address: String? = null
    var postCode: String? = null
    var city: String? = null
    var locationCode: String? = null
    var priceGroup: String? = null
    var discountGroup: String? = null
    var minimumOrderAmount: Double = 0.0
    var creditLimitLCY: Double? = null
    var balance: Double? = null
    var blockStatus: Int = 0
    var isDeleted: Boolean? = false
    var allowedVisibilityGroup: Int = 0
    var allowedVisibilityGroups: RealmList<VisibilityGroup>? = RealmList()
    var shipToAdresses: RealmList<Address>? = RealmList()
    var search: String? = null

    /**
     * Fills [search] with the number, names and city in lower case.
     */
    fun setSearch() {
        search = listOfNotNull(id, name, name2, city).joinToString(" ").lowercase()
    }

    companion object {
        const val primaryKey = "id"

        fun getCustomer(realm: Realm, id: String?): Customer? =
            realm.where(Customer::class.java).equalTo(primaryKey, id).findFirst()

        fun getCustomers(realm: Realm): RealmResults<Customer>? =
            realm.where(Customer::class.java).findAll()
    }
}
