package sorting

/** What a filter group of the sort/filter screen narrows the items by. */
enum class FilterType {
    Category,
    Property,
    Brand
}
