package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A price a customer paid for an item in a unit on [date] ("yyyy-MM-dd..."), of the given [type].
 */
open class LastPrice : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var customerId: String? = null
    var itemId: String? = null
    var unitOfMeasureCode: String? = null
    var date: String = ""
    var type: Int = 0
    var price: Double = 0.0
}
