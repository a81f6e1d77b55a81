/*
 * Shows one selection list for the property, brand or category filter of the sort/filter flow, and
 * picks which one from the current navigation destination. Properties are listed by
 * PropertySelectionAdapter. Brands and categories are built by options from the items that
 * ItemFilterProvider holds for the params' tag, narrowed by every other filter group, and are
 * shown by OptionsAdapter with the group's current items preselected. On Apply the group of that
 * type is replaced in the params, which go back through setBackStackData under "delegate".
 */
package com.aldatix.sortfilter.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.setBackStackData
import com.aldatix.models.Category
import com.aldatix.sortfilter.adapters.PropertySelectionAdapter
import com.aldatix.sortfilter.fragments.SortFilterMainFragment.SortAndFilterParams
import com.aldatix.sortfilter.providers.ItemFilterProvider
import databinding.PropertySelectionItemBinding
import sorting.CategoryFilterItem
import sorting.FilterGroup
import sorting.FilterType

/**
 * The property, brand and category selection screens of the sort/filter flow (routes
 * propertySelectionFragment, brandSelectionFragment, categorySelectionFragment). The choice
 * replaces that filter group of the "delegate" params, which go back to SortFilterMainFragment.
 */
class FilterSelectionFragment : BaseFragment() {

    /**
     * Read from the "delegate" argument in onCreateView. When it is null the options list is empty
     * and Apply does nothing.
     */
    private var params: SortAndFilterParams? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_filter_selection, container, false)
        // The class-typed getParcelable exists only from API 33 (TIRAMISU), so older releases need
        // the untyped call.
        params = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("delegate")
        } else {
            arguments?.getParcelable("delegate", SortAndFilterParams::class.java)
        }
        // Any destination other than brand or category, including a null one, is treated as the
        // property screen.
        val type = when (findNavController().currentDestination?.id) {
            R.id.brandSelectionFragment -> FilterType.Brand
            R.id.categorySelectionFragment -> FilterType.Category
            else -> FilterType.Property
        }
        val list = view.findViewById<RecyclerView>(R.id.selectionList)
        list.layoutManager = LinearLayoutManager(requireContext())
        // A getter rather than a list, so Apply reads the adapter's selection at click time, not
        // as it was when the screen was built.
        val selected: () -> ArrayList<CategoryFilterItem> = if (type == FilterType.Property) {
            val adapter = PropertySelectionAdapter(requireActivity(), realm, params)
            list.adapter = adapter
            { adapter.selectedPropertyNames }
        } else {
            // Preselects the items already in the params' group of this type. With no such group
            // the selection starts empty.
            val adapter = OptionsAdapter(options(type), params?.filters?.firstOrNull { it.type == type }?.items ?: arrayListOf())
            list.adapter = adapter
            { adapter.selected }
        }
        view.findViewById<Button>(R.id.selectionApplyButton).apply {
            text = TranslationManager.translate("Apply")
            setOnClickListener {
                params?.let { params ->
                    params.filters.removeAll { it.type == type }
                    // Removing the old group first keeps at most one group per type. An empty
                    // selection leaves the type unfiltered instead of adding an empty group.
                    if (selected().isNotEmpty()) params.filters.add(FilterGroup(type, ArrayList(selected())))
                    setBackStackData("delegate", params)
                }
            }
        }
        return view
    }

    /** The brands or categories of the listed items, with the other filters applied. */
    private fun options(type: FilterType): List<CategoryFilterItem> {
        val params = params ?: return emptyList()
        // Passing type as excludeType ignores this screen's own group. With brand A chosen, for
        // example, the brand list still offers every brand that the category and property filters
        // let through. A null result gives no options.
        val items = ItemFilterProvider.forTag(params.tag).calculateFilters(params, type) ?: return emptyList()
        return if (type == FilterType.Brand) {
            // Brands are deduplicated by code, and categories by subCategoryId. Both lists are
            // then sorted by name.
            items.mapNotNull { it.brand }.distinctBy { it.code }
                .map { CategoryFilterItem(it.code!!, it.description) }
        } else {
            // Each distinct subCategoryId is looked up as a Category in Realm, and ids with no
            // stored category are dropped.
            items.mapNotNull { it.subCategoryId }.distinct()
                .mapNotNull { realm.where(Category::class.java).equalTo("id", it).findFirst() }
                .map { CategoryFilterItem(it.id!!, it.name) }
        }.sortedBy { it.name }
    }

    /**
     * Basket updates need no reaction on this screen.
     */
    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {}

    /**
     * A multi-select list of brand or category options in which a tap toggles an option's
     * membership in selected.
     */
    private class OptionsAdapter(
        private val options: List<CategoryFilterItem>,
        initial: List<CategoryFilterItem>
    ) : RecyclerView.Adapter<OptionsAdapter.Holder>() {

        /**
         * A copy, so toggling never alters the params' group list. Apply builds a new group from
         * it instead.
         */
        val selected = ArrayList(initial)

        class Holder(val binding: PropertySelectionItemBinding) : RecyclerView.ViewHolder(binding.layout)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(PropertySelectionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = options.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val option = options[position]
            holder.binding.titleText.text = option.name
            holder.binding.imgLeft.visibility = View.GONE
            holder.binding.imgRight.setImageResource(R.drawable.ic_check)
            // The check mark depends on CategoryFilterItem equality between the preselected items
            // and the freshly built options.
            holder.binding.imgRight.visibility = if (option in selected) View.VISIBLE else View.INVISIBLE
            holder.binding.layout.setOnClickListener {
                // remove returns false when the option was not selected, so this single line
                // toggles it either way.
                if (!selected.remove(option)) selected.add(option)
                // Uses the holder's current position, because the listener outlives the bind call
                // that created it.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }
}
