package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The stock of one item at one location.
 */
open class ItemLocationInventory : RealmObject() {
    @PrimaryKey
    var systemId: String? = null
    var itemId: String? = null
    var locationCode: String? = null
    var inventoryQuantity: Double = 0.0
    var inventoryStatus: Double = 0.0
    var deleted: Boolean = false
}
