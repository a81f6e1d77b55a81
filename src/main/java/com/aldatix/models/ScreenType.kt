package com.aldatix.models

/**
 * Which list the items screen shows; [text] is the key it is told apart by.
 */
enum class ScreenType(val text: String) {
    MissedItems("forMissedItems"),
    PopularItems("forPopularItems"),
    RecommendedItems("forRecommendedItems"),
    PreviouslyPurchasedItems("forPreviouslyPurchasedItems"),
    DiscountedItems("forDiscountedItems"),
    NewItems("forNewItems"),
    Favorite("favorite"),
    BestSellers("forBestSellers"),
    SimilarProducts("forSimilarProducts"),
    HaveYouSeenThis("forHaveYouSeenThis"),
    BrandItems("forBrandItems")
}
