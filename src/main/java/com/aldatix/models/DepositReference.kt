package com.aldatix.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The returnable packaging of an item sold in a unit: each full [quantity] of the item brings
 * [depositQuantity] of the deposit item ([deopositItem]).
 */
open class DepositReference : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var itemId: String? = null
    var depositItemId: String? = null
    var unitOfMeasureId: String? = null
    var unitOfMeasureCode: String? = null
    var item: Item? = null
    var deopositItem: Item? = null
    var unitOfMeasure: UnitOfMeasure? = null
    var quantity: Int = 1
    var depositQuantity: Double = 0.0

    /**
     * Links the item, the deposit item and the unit again from their ids where a link was lost,
     * for example when the item was deleted and synced again.
     */
    fun setValues() {
        Realm.getDefaultInstance().use { realm ->
            if (item == null) item = realm.where(Item::class.java).equalTo("id", itemId).findFirst()
            if (deopositItem == null) deopositItem = realm.where(Item::class.java).equalTo("id", depositItemId).findFirst()
            if (unitOfMeasure == null) {
                unitOfMeasure = realm.where(UnitOfMeasure::class.java).equalTo("id", unitOfMeasureId).findFirst()
            }
        }
    }
}
