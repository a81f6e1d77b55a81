package sorting

/** The item field a list is sorted by; BestMatch keeps the catalogue order. */
enum class SortField {
    BestMatch,
    ItemId,
    ItemName,
    PurchasedBefore
}
