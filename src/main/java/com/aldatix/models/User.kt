package com.aldatix.models

/**
 * The signed-in user, as sent at login ("me") and kept as JSON in the store.
 * [recentlyPurchasedFilterType] is a number of months, -1 for the app setting's days, 0 for none.
 */
class User {
    var id: String? = null
    var code: String? = null
    var isFirstLogin: Boolean? = null
    var isMultiUserAccount: Boolean? = null
    var autoPrintStatus: Boolean? = null
    var showPrices: Boolean = false
    var showBalance: Boolean = false
    var autoAddItemToBasket: Boolean = false
    var autoCloseScannerAfterItemFoundStatus: Boolean = false
    var recentlyPurchasedFilterIsActive: Boolean = false
    var recentlyPurchasedFilterType: Int = -1
}
