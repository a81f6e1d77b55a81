package com.aldatix.models

import com.aldatix.R
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * A unit an item is sold in. [quantityPer] is the number of base units it holds, so the base unit
 * has 1.
 */
open class UnitOfMeasure : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var code: String? = null
    var quantityPer: Double? = 1.0
    var presentationName: String? = null

    /**
     * A pack icon for units of more than one base unit, a piece icon otherwise.
     */
    val unitOfMeasureDrawable: Int?
        get() = if ((quantityPer ?: 1.0) > 1.0) R.drawable.unit_pack else R.drawable.unit_piece
}
