package com.aldatix.models

import io.realm.RealmObject
import ui.SortType

/**
 * A customer's ship-to address. As a selection row its second line is the address itself.
 */
open class Address : RealmObject(), SortType {
    var code: String? = null
    var name: String? = null
    var address: String? = null
    var postCode: String = ""
    var city: String? = null

    override val selectionCode: String
        get() = code ?: ""
    override val selectionName: String
        get() = String.format("%s - %s\n%s %s %s", code, name ?: "", address ?: "", postCode, city ?: "")
    override val contentColor: Int?
        get() = null
}
