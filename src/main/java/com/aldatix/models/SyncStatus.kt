package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The progress of one sync step, or under the user's id of the whole sync: times in epoch seconds,
 * the last page stored and the language synced.
 */
open class SyncStatus(
    @PrimaryKey
    var syncId: String? = null,
    var completedDate: Long = 0,
    var startDate: Long = 0,
    var page: Int = 0,
    var language: String? = null
) : RealmObject()
