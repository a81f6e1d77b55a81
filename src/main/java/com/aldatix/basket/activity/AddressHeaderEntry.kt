/*
 * Heading row for the shipment address dialog, with the translated Address title and an empty code
 * that the dialog's onOk ignores.
 */
package com.aldatix.basket.activity

import ui.SortType
import com.aldatix.managers.TranslationManager

class AddressHeaderEntry : SortType {
    override val selectionCode: String?
        get() = ""
    override val selectionName: String?
        get() = TranslationManager.translate("Address")
    override val contentColor: Int?
        get() = null
}
