package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import visuals.Visual

/**
 * A banner of the home screen. A tap opens what [value] names, by [dataType] (see [DATATYPE]).
 */
open class TodayHeader : RealmObject(), Visual {
    @PrimaryKey
    var id: String? = null
    var isMain: Boolean = false
    var sortOrder: Int = 0
    var dataType: Int = 0
    var value: String? = null
    override var visualUrl: String? = null

    enum class DATATYPE(val dataType: Int) {
        ITEM(0),
        CATEGORY(1),
        PRE_ORDER_CAMPAIGN(2)
    }
}
