package com.aldatix.category

import android.os.Bundle
import android.view.View
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentCategoriesScreenFromCategoriesFragment
import com.aldatix.managers.presentItemsScreenFromCategoriesFragment
import com.aldatix.models.Category
import com.aldatix.models.ScreenType
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter.Row
import com.aldatix.shared.fragments.RowsFragment
import io.realm.Sort

/**
 * The main categories, or for the "parentCategoryId" argument that category, its best sellers and
 * its subcategories, each with its item count; categories hidden for having no items (under the
 * recently purchased filter) are left out. A main category opens its own screen; there a row opens
 * the category's items, grouped by subcategory with their chips when it has subcategories.
 */
class CategoriesFragment : RowsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parentCategoryId = arguments?.getString("parentCategoryId")
        val parent = parentCategoryId?.let { realm.where(Category::class.java).equalTo("id", it).findFirst() }
        val categories = if (parentCategoryId == null) {
            realm.where(Category::class.java).equalTo("isHidden", false).sort("sortOrder", Sort.ASCENDING)
                .findAll().filter { it.isMain() }
        } else {
            // The category itself comes first for its items and again for its best sellers.
            listOfNotNull(parent, parent) + parent?.subCategories
                ?.where()?.equalTo("isHidden", false)?.sort("sortOrder", Sort.ASCENDING)?.findAll().orEmpty()
        }
        val rows = categories.mapIndexed { index, category ->
            if (parent != null && index == 1) Row(TranslationManager.translate("Bestsellers"), category.name)
            else Row(category.name, category.getProductCountText(realm))
        }
        showRows(rows, TranslationManager.translate("YouDoNotHaveAnyItems")) {
            val category = categories[it]
            when {
                parent == null -> presentCategoriesScreenFromCategoriesFragment(category.id!!)
                it == 1 -> presentItemsScreenFromCategoriesFragment(category.id!!, ScreenType.BestSellers, category.name)
                else -> presentItemsScreenFromCategoriesFragment(category.id!!, null, category.name)
            }
        }
    }
}
