package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A stored sync value by key, such as "lastSyncDate".
 */
open class SyncStatues : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var value: String? = null
}
