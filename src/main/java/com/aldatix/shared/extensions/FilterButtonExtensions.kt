package com.aldatix.shared.extensions

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.aldatix.managers.TranslationManager
import com.aldatix.sortfilter.fragments.SortFilterMainFragment.SortAndFilterParams
import databinding.FilterButtonBinding

/**
 * Shows the list's item count and the sort/filter button, which counts the chosen filters; with
 * filters chosen, the clear icon removes them all and calls [onSortAndFilterPressed] to reload.
 */
fun FilterButtonBinding.prepareLayoutFor(
    activity: FragmentActivity,
    params: SortAndFilterParams?,
    itemCount: Int,
    onSortAndFilterPressed: () -> Unit
) {
    val filterCount = params?.filters?.sumOf { it.items.size } ?: 0
    btnFilter.text = TranslationManager.translate("SortAndFilter") + if (filterCount > 0) " ($filterCount)" else ""
    btnClearFilters.visibility = if (filterCount > 0) View.VISIBLE else View.GONE
    btnClearFilters.setOnClickListener {
        params?.clearFilters()
        // Rendered before the reload, which then sets the reloaded list's count.
        prepareLayoutFor(activity, params, itemCount, onSortAndFilterPressed)
        onSortAndFilterPressed()
    }
    setItemCount(itemCount)
}

fun FilterButtonBinding.setItemCount(count: Int) {
    tvItemCount.text = "$count ${TranslationManager.translate("Items")}"
}
