package com.aldatix.models

import com.aldatix.models.enum_.ItemLayoutType

/**
 * A row of an item list: an item, a brand or a category title, drawn as [type].
 * [subCategoryName] is the path shown for the row's category.
 */
data class ListItem(
    val index: Int,
    val item: Item?,
    val brand: Brand?,
    val category: Category?,
    val type: ItemLayoutType,
    private val isMain: Boolean
) {
    var subCategoryName: String? = null

    fun isMain(): Boolean = isMain
}
