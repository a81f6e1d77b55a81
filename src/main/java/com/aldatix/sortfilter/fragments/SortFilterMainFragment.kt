/*
 * Builds a sort-and-filter screen from a Parcelable SortAndFilterParams passed in the arguments
 * under "delegate", and edits that object in place. Sort chips write the chosen ListItemSortType
 * into selected. Brand, category and property chips show the filter items already in filters, and
 * their cancel icons remove items from those groups. The selection buttons pass the params to
 * other screens, and the copy those screens return on the back stack replaces the params before
 * the filter sections are rebuilt. Apply returns the params in the activity result and finishes
 * the activity; binding is only usable between onCreateView and onDestroyView.
 */
package com.aldatix.sortfilter.fragments

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.navigation.fragment.findNavController
import com.aldatix.base.BaseFragment
import com.aldatix.libraries.ui.components.chips.EdfChip
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.getBackStackData
import com.aldatix.managers.navigate
import com.aldatix.models.Brand
import com.aldatix.shared.utils.Utils
import com.aldatix.R
import com.aldatix.sortfilter.providers.ItemFilterProvider
import databinding.SortFilterMainBinding
import sorting.FilterGroup
import sorting.FilterType
import sorting.ListItemSortType
import sorting.SortField

class SortFilterMainFragment: BaseFragment() {

    /**
     * Carries the sort options, the current sort selection, the filter groups and the tag used to
     * look up an ItemFilterProvider, plus whether categories may be edited; selected and the
     * contents of filters are changed in place by this screen.
     */
    class SortAndFilterParams(
        val source: ArrayList<ListItemSortType>,
        var selected: ListItemSortType?,
        val filters: ArrayList<FilterGroup> = arrayListOf(),
        val tag: String,
        val categorySelectionEnabled: Boolean = true
    ): Parcelable {

        fun clearFilters() {
            filters.clear()
        }

        /**
         * Compares all five properties structurally, and hashCode combines the same five, so equal
         * params hash alike; chip lookups such as the default-sort search rely on this kind of
         * equality between items.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SortAndFilterParams) return false

            if (source != other.source) return false
            if (selected != other.selected) return false
            if (filters != other.filters) return false
            if (tag != other.tag) return false
            if (categorySelectionEnabled != other.categorySelectionEnabled) return false

            return true
        }

        override fun hashCode(): Int {
            var result = source.hashCode()
            result = 31 * result + (selected?.hashCode() ?: 0)
            result = 31 * result + filters.hashCode()
            result = 31 * result + tag.hashCode()
            result = 31 * result + categorySelectionEnabled.hashCode()
            return result
        }

        override fun toString(): String {
            return "SortAndFilterParams(source=$source, selected=$selected, filters=$filters, tag=$tag, isCategorySelectionEnabled=$categorySelectionEnabled)"
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order here must match createFromParcel exactly: source count and items,
         * selected, filter count and groups, tag, then the flag as 0 or 1. Filter groups are
         * written with their own writeToParcel rather than writeParcelable, so no class name
         * precedes them and they must be read back with FilterGroup.CREATOR directly.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(source.size)
            source.forEach {
                dest.writeParcelable(it, flags)
            }
            dest.writeParcelable(selected, flags)
            dest.writeInt(filters.size)
            filters.forEach {
                it.writeToParcel(dest, flags)
            }
            dest.writeString(tag)
            dest.writeInt(if (categorySelectionEnabled) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<SortAndFilterParams> {
            override fun createFromParcel(parcel: Parcel): SortAndFilterParams {
                val sourceSize = parcel.readInt()
                val source = ArrayList<ListItemSortType>(sourceSize)
                repeat(sourceSize) {
                    // A null read is dropped, so the rebuilt source can hold fewer items than
                    // sourceSize.
                    parcel.readParcelable<ListItemSortType>(SortAndFilterParams::class.java.classLoader)?.let {
                        source.add(it)
                    }
                }
                val selected = parcel.readParcelable<ListItemSortType>(SortAndFilterParams::class.java.classLoader)
                val filtersSize = parcel.readInt()
                val filters = ArrayList<FilterGroup>(filtersSize)
                repeat(filtersSize) {
                    filters.add(FilterGroup.CREATOR.createFromParcel(parcel))
                }
                val tag = parcel.readString()
                val categorySelectionEnabled = parcel.readInt() != 0
                // tag is a non-null property and writeToParcel always writes it, so the value read
                // back here is asserted non-null.
                return SortAndFilterParams(source, selected, filters, tag!!, categorySelectionEnabled)
            }

            override fun newArray(size: Int): Array<SortAndFilterParams?> {
                return arrayOfNulls(size)
            }
        }
    }

    override val fragmentTag: String
        get() = "SortFilterMainFragment"

    private var sortAndFilterParams: SortAndFilterParams? = null
    private var _binding: SortFilterMainBinding? = null
    /**
     * Throws if touched before onCreateView or after onDestroyView, which is why the delayed
     * scroll callback checks _binding first.
     */
    private val binding get() = _binding!!

    /**
     * Stays true unless the provider for the tag reports a null or zero result count; the brand,
     * property and category sections are hidden when it is false.
     */
    private var filterVisibility = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View{
        _binding = SortFilterMainBinding.inflate(inflater, container, false)
        arguments?.let {
            // From API 33 the typed getParcelable overload is used; older versions fall back to
            // the untyped one.
            sortAndFilterParams = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("delegate")
            } else {
                it.getParcelable(
                    "delegate",
                    SortAndFilterParams::class.java
                )
            }
        }
        sortAndFilterParams?.let {
            // Elvis binds tighter than the comparison, so this reads as (count ?: 0) > 0: a null
            // result gives 0 > 0, which is false. It must run before the chip setters below, which
            // all read filterVisibility.
            filterVisibility = ItemFilterProvider.forTag(it.tag).result?.count()?:0 > 0
        }
        // Screen setters
        setSortChips()
        setPropertyChips()
        setBrandChips()
        setCategoryChips()
        setTranslations()
        setListeners()

        return binding.getRoot()

    }

    private fun scrollToSelectedChip() {
        val loc = IntArray(2)
        // The 250 ms delay lets the newly added chips be laid out so chip.x holds a real position.
        // The scroll view then animates over 500 ms to leave the selected chip 16dp from the left
        // edge; for example, chip.x of 400px at density 2 gives a target scrollX of 400 - 32 =
        // 368.
        Handler(Looper.getMainLooper()).postDelayed({
            _binding?.chipSort?.children?.forEach { child ->
                (child as? EdfChip)?.let { chip ->
                    if(chip.isSelected) {
                        chip.getLocationOnScreen(loc)
                        val animator = ObjectAnimator.ofInt(binding.sortScrollView, "scrollX", chip.x.toInt() - Utils.convertDpToPixel(16f, requireContext()).toInt())
                        animator.duration = 500
                        animator.start()
                    }
                }
            }
        }, 250)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view references; binding throws after this point.
        _binding = null
    }

    /**
     * Basket updates cause no change on this screen.
     */
    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {
    }

    private fun setSortChips() {
        sortAndFilterParams?.let {
            // Descending order on a boolean puts the default entries first, and the stable sort
            // keeps the rest in source order.
            for (listItem in it.source.sortedByDescending { it.isDefault == true }) {
                val chip = EdfChip(requireContext())
                chip.tag = listItem
                chip.binding.chipLabel.text = listItem.name
                // With no selection yet, the BestMatch entry becomes the selection and is written
                // back into the params; otherwise the chip equal to the stored selection is
                // marked. The stored selection may be a parcel copy, so this match depends on
                // ListItemSortType equality.
                if (sortAndFilterParams?.selected == null && listItem.field ==
                    SortField.BestMatch) {
                    sortAndFilterParams?.selected = listItem
                    chip.setChipSelection(true)
                }else if(sortAndFilterParams?.selected != null && sortAndFilterParams?.selected == listItem){
                    chip.setChipSelection(true)
                }
                listItem.iconResId?.let { icon ->
                    chip.binding.chipIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                        icon))
                    chip.binding.chipIcon.visibility = View.VISIBLE
                }
                chip.delegate = object: EdfChip.Delegate {
                    override fun onSelectionChanged(selected: Boolean) {
                        if (selected) {
                            // Only a selection is recorded; a deselection leaves selected
                            // unchanged.
                            sortAndFilterParams!!.selected = chip.tag as ListItemSortType
                        }
                    }
                }
                binding.chipSort.addView(chip)
            }
        }
        scrollToSelectedChip()
    }

    private fun setPropertyChips()
    {
        // Each ?: return leaves the whole method, so with no params or tag the property section
        // keeps its layout defaults.
        val filters =
            ItemFilterProvider.forTag(sortAndFilterParams?.tag ?: return).calculateFilters(sortAndFilterParams ?: return,
                FilterType.Property)
        // The section shows if any calculated item is sold to the customer, new, or in stock; for
        // example, one item with inventoryQuantity 3 is enough.
        val hasFilters = filters?.any {
            it.soldToCustomer == true ||
                    it.isNew == true ||
                    it.inventoryQuantity > 0
        } == true
        binding.propertyLayout.visibility = if (hasFilters) View.VISIBLE else View.GONE
        binding.propertyList.removeAllViews()

        if(filterVisibility) {
            // Only the first Property group is used. Sorting by name only orders the chips; the
            // group's own item list keeps its order.
            sortAndFilterParams?.filters?.firstOrNull { it.type == FilterType.Property }?.items?.sortedBy { it.name }?.forEach {
                val chip = EdfChip(requireContext())
                chip.tag = it
                chip.binding.chipLabel.text = it.name
                chip.binding.chipIcon.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_cancel)
                )
                chip.binding.chipIcon.visibility = View.VISIBLE
                chip.binding.root.isClickable = false
                chip.binding.chipIcon.setOnClickListener {
                    val removedChip = binding.propertyList.children.firstOrNull { it == chip } as? EdfChip
                    // The chip's tag is the filter item itself, so this removes that item from the
                    // params' group in place, and Apply returns the params without it.
                    sortAndFilterParams?.filters?.firstOrNull { it.type == FilterType.Property }?.items?.remove(removedChip?.tag)
                    binding.propertyList.removeView(removedChip)
                    binding.propertyList.visibility = if (binding.propertyList.childCount > 0) View.VISIBLE else View.GONE
                }
                binding.propertyList.addView(chip)
            }
        }else{
            binding.propertyLayout.visibility = View.GONE
        }
        // Hides the list when no chips were added, for example when there is no Property group or
        // filterVisibility is false.
        binding.propertyList.visibility = if (binding.propertyList.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun setBrandChips()
    {
        val filters = ItemFilterProvider.forTag(sortAndFilterParams?.tag ?: return)
            .calculateFilters(sortAndFilterParams ?: return, FilterType.Property)

        val hasFilters = filters?.any {
            it.brand != null ||
                    (sortAndFilterParams?.filters?.count { it.type == FilterType.Brand } ?: 0) > 0
        } == true

        binding.brandLayout.visibility = if (hasFilters) View.VISIBLE else View.GONE
        binding.brandList.removeAllViews()
        // Brand chips are drawn only when the local Realm database holds at least one Brand and
        // filterVisibility is true.
        if((realm.where(Brand::class.java).count() > 0) && filterVisibility) {
            sortAndFilterParams?.filters?.firstOrNull { it.type == FilterType.Brand }?.items?.sortedBy { it.name }?.forEach {
                val chip = EdfChip(requireContext())
                chip.tag = it
                chip.binding.chipLabel.text = it.name
                chip.binding.chipIcon.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_cancel)
                )
                chip.binding.chipIcon.visibility = View.VISIBLE
                chip.binding.root.isClickable = false
                chip.binding.chipIcon.setOnClickListener {
                    val removedChip = binding.brandList.children.firstOrNull { it == chip } as? EdfChip
                    sortAndFilterParams?.filters?.firstOrNull { it.type == FilterType.Brand }?.items?.remove(removedChip?.tag)
                    binding.brandList.removeView(removedChip)
                    binding.brandList.visibility = if (binding.brandList.childCount > 0) View.VISIBLE else View.GONE
                }
                binding.brandList.addView(chip)
            }
        }else{
            binding.brandLayout.visibility = View.GONE
        }
        binding.brandList.visibility = if (binding.brandList.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun setCategoryChips()
    {
        val filters = ItemFilterProvider.forTag(sortAndFilterParams?.tag ?: return)
            .calculateFilters(sortAndFilterParams ?: return, FilterType.Property)
        // The section needs category editing enabled, filterVisibility true, and a candidate with
        // a subcategory id or an existing Category group in the params.
        binding.categoryLayout.visibility = if (sortAndFilterParams?.categorySelectionEnabled == true && filterVisibility && filters?.any { !it.subCategoryId.isNullOrEmpty() || (sortAndFilterParams?.filters?.count { it.type == FilterType.Category } ?: 0) > 0 } == true) View.VISIBLE else View.GONE
        binding.categoryList.removeAllViews()
        // Category chips are built whatever the layout visibility is, and in the group's own order
        // without sorting.
        sortAndFilterParams?.filters?.firstOrNull { it.type == FilterType.Category }?.items?.forEach {
            val chip = EdfChip(requireContext())
            chip.tag = it
            chip.binding.chipLabel.text = it.name
            chip.binding.root.isClickable = false
            // Without category editing the chips get no cancel icon, so they cannot be removed
            // here.
            if(sortAndFilterParams?.categorySelectionEnabled == true){
                chip.binding.chipIcon.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_cancel)
                )
                chip.binding.chipIcon.visibility = View.VISIBLE
                chip.binding.chipIcon.setOnClickListener {
                    val removedChip = binding.categoryList.children.firstOrNull { it == chip } as? EdfChip
                    sortAndFilterParams?.filters?.firstOrNull { it.type == FilterType.Category }?.items?.remove(removedChip?.tag)
                    binding.categoryList.removeView(removedChip)
                    binding.categoryList.visibility = if (binding.categoryList.childCount > 0) View.VISIBLE else View.GONE
                }
            }

            binding.categoryList.addView(chip)
        }
        binding.categoryList.visibility = if (binding.categoryList.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun setListeners(){

        // With params present they go back under "delegate" with RESULT_OK. The activity finishes
        // either way, so with no params the caller gets the default cancelled result.
        binding.applyButton.setOnClickListener {
            sortAndFilterParams?.let {
                val intent = Intent()
                intent.putExtra("delegate", it)
                requireActivity().setResult(Activity.RESULT_OK, intent)
            }
            requireActivity().finish()
        }

        binding.removeAllButton.setOnClickListener {
            // Each setter starts with removeAllViews, so rebuilding after clearing does not
            // duplicate chips.
            sortAndFilterParams?.clearFilters()
            setBrandChips()
            setCategoryChips()
            setPropertyChips()

            // Marks the chip whose tag equals the first default sort option and scrolls to it; if
            // no option is default, the sort chips are left as they were.
            sortAndFilterParams?.source?.firstOrNull { it.isDefault }?.let { defaultSort ->
                binding.chipSort.children.firstOrNull { it.tag == defaultSort }?.also { childView ->
                    (childView as? EdfChip)?.setChipSelection(true)
                    scrollToSelectedChip()
                }
            }
        }

        binding.brandSelectionButton.setOnClickListener {
            val bundle = Bundle()
            // The selection screen receives these params under "delegate" and returns its edited
            // copy on the back stack, where onViewCreated picks it up.
            bundle.putParcelable("delegate", sortAndFilterParams)
            findNavController().navigate("brandSelectionFragment", bundle)
        }

        binding.categorySelectionButton.setOnClickListener {
            val bundle = Bundle()
            bundle.putParcelable("delegate", sortAndFilterParams)
            findNavController().navigate("categorySelectionFragment", bundle)
        }

        binding.propertySelectionButton.setOnClickListener {
            val bundle = Bundle()
            bundle.putParcelable("delegate", sortAndFilterParams)
            findNavController().navigate("propertySelectionFragment", bundle)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the params with the copy returned from a selection screen and rebuilds the
        // filter chips.
        getBackStackData("delegate") { data: SortAndFilterParams ->
            sortAndFilterParams = data
            // Only the filter sections are rebuilt; the sort chips keep their current state.
            setBrandChips()
            setCategoryChips()
            setPropertyChips()
        }
    }

    private fun setTranslations()
    {
        binding.removeAllButton.text = TranslationManager.translate("RemoveAll")
        binding.applyButton.text = TranslationManager.translate("Apply")

        // The titles' layout text serves as the translation key, so this must run on the
        // untranslated text, once per view creation.
        binding.brandTitle.text = TranslationManager.translate(binding.brandTitle.text.toString())
        binding.categoryTitle.text = TranslationManager.translate(binding.categoryTitle.text.toString())
        binding.propertyTitle.text = TranslationManager.translate(binding.propertyTitle.text.toString())
    }
}
