package sorting

/** The sort orders the app setting `defaultSortType` can name, by [value]. */
enum class SortType(val value: Int) {
    BestMatch(0),
    ItemIdAsc(1),
    ItemIdDesc(2),
    ItemNameAsc(3),
    ItemNameDesc(4),
    PurchasedBeforeDesc(5)
}
