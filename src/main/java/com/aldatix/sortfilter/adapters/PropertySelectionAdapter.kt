/*
 * Shows up to five item-property filters (new, in stock, purchased before, discounted, recently
 * purchased) as a checkable list and records which ones the user ticks. At construction, the
 * filter provider's calculated items are scanned. Each property that at least one item has gets a
 * count label and is added to the list, which is then sorted by title. Selections saved in params
 * seed selectedPropertyNames, which binding reads and row clicks change. clear() empties the
 * selections and rebinds the rows so the checkmarks hide.
 */
package com.aldatix.sortfilter.adapters

import databinding.PropertySelectionItemBinding
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import sorting.CategoryFilterItem
import sorting.FilterType
import sorting.PropertyFilter
import com.aldatix.R
import com.aldatix.managers.TranslationManager
import com.aldatix.sortfilter.fragments.SortFilterMainFragment.SortAndFilterParams
import com.aldatix.sortfilter.providers.ItemFilterProvider
import extensions.applyTint
import io.realm.Realm

class PropertySelectionAdapter(
    val context: Activity,
    val realm: Realm,
    val sortAndFilterParams: SortAndFilterParams?
) : RecyclerView.Adapter<PropertySelectionAdapter.PropertySelectionViewHolder>() {

    /**
     * Holds only properties that matched at least one calculated item, so getItemCount can be zero
     * when nothing matches or params is null.
     */
    private var availableProperties: ArrayList<PropertyFilter> = ArrayList()

    /**
     * Each property is one instance whose countLabel is filled in during init before it is added
     * to availableProperties.
     */
    private val newFilter: PropertyFilter = PropertyFilter(
        "New",
        TranslationManager.translate("NewItem"),
        R.drawable.ic_property_new,
        R.color.property_tint_primary,
        ""
    )
    private val stockFilter: PropertyFilter = PropertyFilter(
        "OnStock",
        TranslationManager.translate("OnStock"),
        R.drawable.ic_property_stock,
        R.color.property_tint_stock,
        ""
    )
    private val purchasedFilter: PropertyFilter = PropertyFilter(
        "PurchasedBefore",
        TranslationManager.translate("PurchasedBefore"),
        R.drawable.ic_property_purchased,
        R.color.property_tint_primary,
        ""
    )
    private val discountedFilter: PropertyFilter = PropertyFilter(
        "DiscountedItems",
        TranslationManager.translate("DiscountedItems"),
        R.drawable.ic_property_discounted,
        R.color.property_tint_discount,
        ""
    )

    private val recentlyPurchased: PropertyFilter = PropertyFilter(
        "RecentlyPurchased",
        TranslationManager.translate("RecentlyPurchased"),
        R.drawable.ic_property_purchased,
        R.color.property_tint_discount,
        ""
    )

    /**
     * Entries pair a property name as key with its title. Rows look entries up by that pair, and
     * deselecting removes them by key.
     */
    var selectedPropertyNames: ArrayList<CategoryFilterItem> = ArrayList()

    init {
        sortAndFilterParams?.let { params ->
            val filterProvider = ItemFilterProvider.forTag(params.tag)
            // If calculateFilters returns null, no rows are built, but the saved selections below
            // are still restored.
            filterProvider.calculateFilters(params, FilterType.Property)?.let { calculatedItems ->
                for (item in calculatedItems) {
                    // The contains guard adds each property at most once. Its count covers all
                    // calculated items, not just those seen so far. For items [new, old, new], the
                    // first item sets the label to " (2 Items)", with "Items" translated.
                    if (item.isNew == true && !availableProperties.contains(newFilter)) {
                        newFilter.countLabel =
                            " (${calculatedItems.count { it.isNew == true }} ${TranslationManager.translate("Items")})"
                        availableProperties.add(newFilter)
                    }
                    if (item.inventoryQuantity > 0 && !availableProperties.contains(stockFilter)) {
                        stockFilter.countLabel =
                            " (${calculatedItems.count { it.inventoryQuantity > 0 }} ${TranslationManager.translate("Items")})"
                        availableProperties.add(stockFilter)
                    }
                    if (item.soldToCustomer == true && !availableProperties.contains(purchasedFilter)) {
                        purchasedFilter.countLabel =
                            " (${calculatedItems.count { it.soldToCustomer == true }} ${TranslationManager.translate("Items")})"
                        availableProperties.add(purchasedFilter)
                    }
                    if (item.hasPromotion == true && !availableProperties.contains(discountedFilter)) {
                        discountedFilter.countLabel =
                            " (${calculatedItems.count { it.hasPromotion == true }} ${TranslationManager.translate("Items")})"
                        availableProperties.add(discountedFilter)
                    }
                    if (item.recentlyPurchased && !availableProperties.contains(recentlyPurchased)) {
                        recentlyPurchased.countLabel =
                            " (${calculatedItems.count { it.recentlyPurchased }} ${TranslationManager.translate("Items")})"
                        availableProperties.add(recentlyPurchased)
                    }
                    // Runs after every item, so the final order is by title once the loop ends.
                    availableProperties.sortBy { it.title }
                }
            }
            // Only the first Property-type filter in params is read. Its items are copied as they
            // are.
            params.filters?.find { it.type == FilterType.Property }?.let {
                it.items?.forEach { selected -> selectedPropertyNames.add(selected) }
            }
        }
    }

    fun clear() {
        selectedPropertyNames.clear()
        // Rebinding the current rows makes each one re-check the now empty selection and hide its
        // checkmark.
        notifyItemRangeChanged(0, itemCount)
    }

    override fun getItemCount(): Int {
        return availableProperties.size
    }

    override fun onBindViewHolder(holder: PropertySelectionViewHolder, position: Int) {
        val item = availableProperties[position]
        holder.bind(item)

        // The listener is replaced on every bind so that it captures this position's item. The
        // checkmark's visibility decides whether a click selects or deselects.
        holder.layout.setOnClickListener {
            if (holder.imgCheck.visibility == View.VISIBLE) {
                holder.imgCheck.visibility = View.GONE
                // Deselecting removes every entry with the row's key, so entries restored from
                // params go too even if their title differs.
                selectedPropertyNames.removeAll { x -> x.key == item.name }
            } else {
                holder.imgCheck.visibility = View.VISIBLE
                selectedPropertyNames.add(CategoryFilterItem(item.name, item.title))
            }
        }

        // The checked state after a rebind depends on CategoryFilterItem equality with a pair
        // built from this row's name and title.
        if (selectedPropertyNames.contains(CategoryFilterItem(item.name, item.title))) {
            holder.imgCheck.visibility = View.VISIBLE
        } else {
            holder.imgCheck.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropertySelectionViewHolder {
        val binding = PropertySelectionItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return PropertySelectionViewHolder(binding)
    }

    inner class PropertySelectionViewHolder(val binding: PropertySelectionItemBinding) :
        RecyclerView.ViewHolder(binding.layout) {

        fun bind(property: PropertyFilter) {
            // countLabel starts with a space and holds the count. With the "Items" label above and
            // a title of "OnStock", the text reads "OnStock  (3 Items)".
            binding.titleText.text = "${property.title} ${property.countLabel}"

            // A property with a null color leaves the left icon untinted.
            property.color?.let {
                binding.imgLeft.applyTint(it)
            }
            binding.imgRight.applyTint(R.color.property_tint_primary)

            binding.layout.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.property_row_background
                )
            )
            // setPadding takes raw pixels, so the row's spacing does not scale with screen
            // density.
            binding.layout.setPadding(32, 24, 24, 24)

            binding.divider.visibility = View.GONE
            binding.dividerBottom.visibility = View.GONE

            binding.imgLeft.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    property.iconRes
                )
            )

            binding.imgRight.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_check
                )
            )
        }

        /**
         * The adapter's click handler and checked-state code use these aliases. The right image is
         * the checkmark, and whether it is visible shows whether the row is selected.
         */
        val layout = binding.layout
        val imgCheck = binding.imgRight
    }
}
