/*
 * Stores item barcodes in Realm and finds every row that matches a scanned code.
 */
package com.aldatix.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults

/**
 * A barcode of an item in one unit of measure.
 */
open class CrossReference(
    var item: Item? = null,
    var unitOfMeasureCode: String? = null,
    var itemId: String? = null
) : RealmObject() {
    var barcode: String? = null

    companion object {
        /**
         * Matches the code exactly, and barcode is not a key, so one code can give several rows
         * (say the same item in two units); an unknown code gives empty results.
         */
        fun getReferencesFromBarcode(realm: Realm, barCode: String): RealmResults<CrossReference> =
            realm.where(CrossReference::class.java).equalTo("barcode", barCode).findAll()
    }
}
