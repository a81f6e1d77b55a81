/*
 * Stores a campaign in Realm, keyed by its number, with its lines in a Realm list.
 */
package com.aldatix.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A pre-order campaign and its lines.
 */
open class PreOrderCampaignHeader : RealmObject() {
    @PrimaryKey
    var no: String? = null
    var name: String? = null
    var sortOrder: Int = 0
    var preOrderCampaignLines: RealmList<PreOrderCampaignLine>? = RealmList()

    /**
     * Gives 0 when the list is null.
     */
    fun getPreOrderCampaignLineSize(): Int = preOrderCampaignLines?.size ?: 0
}
