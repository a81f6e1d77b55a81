package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import ui.SortType

/**
 * A person who orders through a shared (multi-user) account; the chosen one's code goes with the
 * order.
 */
open class UserWithoutAccount : RealmObject(), SortType {
    @PrimaryKey
    var code: String? = null
    var name: String? = null

    override val selectionCode: String
        get() = code ?: ""
    override val selectionName: String
        get() = name ?: ""
    override val contentColor: Int?
        get() = null
}
