package com.aldatix.category

import android.os.Bundle
import android.view.View
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemsScreenFromCategoriesFragment
import com.aldatix.models.Category
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter.Row
import com.aldatix.shared.fragments.RowsFragment
import io.realm.Sort

/**
 * The main categories, or the subcategories of the "parentCategoryId" argument, each with its item
 * count; categories hidden for having no items (under the recently purchased filter) are left out. A
 * tap opens the category's items, grouped by subcategory with their chips when it has subcategories.
 */
class CategoriesFragment : RowsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parentCategoryId = arguments?.getString("parentCategoryId")
        val categories = if (parentCategoryId == null) {
            realm.where(Category::class.java).equalTo("isHidden", false).sort("sortOrder", Sort.ASCENDING)
                .findAll().filter { it.isMain() }
        } else {
            realm.where(Category::class.java).equalTo("id", parentCategoryId).findFirst()?.subCategories
                ?.where()?.equalTo("isHidden", false)?.sort("sortOrder", Sort.ASCENDING)?.findAll().orEmpty()
        }
        showRows(categories.map { Row(it.name, it.getProductCountText(realm)) }, TranslationManager.translate("YouDoNotHaveAnyItems")) {
            val category = categories[it]
            presentItemsScreenFromCategoriesFragment(category.id!!, null, category.name)
        }
    }
}
