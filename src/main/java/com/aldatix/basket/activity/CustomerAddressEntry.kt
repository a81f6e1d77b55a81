/*
 * Address entry for the customer's own address, with the fixed code NONECODE; its name joins
 * address, post code and city with spaces.
 */
package com.aldatix.basket.activity

import ui.SortType
import com.aldatix.shared.utils.Utils

class CustomerAddressEntry : SortType {
    override val selectionCode: String?
        get() = "NONECODE"
    override val selectionName: String?
        get() = String.format(
            "%s %s %s",
            Utils.getCustomer()?.address, Utils.getCustomer()?.postCode, Utils.getCustomer()?.city
        )
    override val contentColor: Int?
        get() = null
}
