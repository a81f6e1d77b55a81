package adapters

/** Size of the compact item cards of a horizontal list. */
enum class CardViewType {
    BIG,
    SMALL
}
