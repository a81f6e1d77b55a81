package com.aldatix.models

/**
 * The company's app settings, as sent at login ("appSettings") and kept as JSON in the store.
 */
class AppSetting {
    var applicationCurrency: String? = null
    var maximumFractionDigit: Int? = null
    var pricePresentation: Int? = null
    var initialAppScreen: String? = null
    var daysSinceLastPurchaseFilter: Int = 0
    var itemLastPriceType: Int? = null
    var defaultSortType: Int? = null
    var downloadImagesOnBackgroundType: Int? = null
    var orderDocumentSelectionType: Int? = null
    private var inventoryStatusType: Int? = null
    var newDesignEnabled: Boolean? = null
    var creditLimitCheckonSalesLine: Boolean? = null
    var allowBuyingOutOfStockItems: Boolean? = null
    var baseUnitOfMeasureSalesAllowed: Boolean? = null
    var minimumOrderAmountEnabled: Boolean? = null
    var filterCategoryDisabled: Boolean? = null
    var recommendationEngineEnabled: Boolean? = null
    var basketRecommendationEnabled: Boolean? = null
    var parkOrderDisabled: Boolean? = null
    var onlineOrderValidationRequired: Boolean? = null
    var salesHeaderCommentEnabled: Boolean? = null
    var salesLineCommentEnabled: Boolean? = null
    var orderDailyPriorityAllowed: Boolean? = null
    var showRoomEnabled: Boolean? = null

    /**
     * How stock is shown on item rows: one of [InventoryStatusType], or null to hide it.
     */
    fun getInventoryStatusType(): Int? = inventoryStatusType

    /**
     * True when the customers' last prices are kept on the device (item last price type not 0).
     */
    fun hasOfflineLastPriceType(): Boolean = (itemLastPriceType ?: 0) != 0

    enum class InventoryStatusType(val value: Int) {
        InventoryStatusTypeAmounts(1),
        InventoryStatusTypeTextWithBackground(2)
    }

    /**
     * The user's choice for "recently purchased": the setting's number of days, or a number of
     * months.
     */
    enum class RecentlyPurchasedFilterType(val value: Int) {
        appSettingDefault(-1),
        oneMonth(1),
        threeMonth(3),
        sixMonth(6),
        nineMonth(9),
        oneYear(12),
        oneAndHalfYear(18),
        twoYear(24),
        threeYear(36)
    }
}
