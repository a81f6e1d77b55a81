/*
 * Heading row shown above the customer's ship-to addresses; its empty code makes the address
 * dialog's onOk ignore it.
 */
package com.aldatix.basket.activity

import ui.SortType
import com.aldatix.managers.TranslationManager

class ShipmentAddressesHeaderEntry : SortType {
    override val selectionCode: String?
        get() = ""
    override val selectionName: String?
        get() = TranslationManager.translate("ShipmentAdresses")
    override val contentColor: Int?
        get() = null
}
