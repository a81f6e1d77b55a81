/*
 * Shows a scrollable list of catalogue items, taken either from the local Realm store or from
 * paged server requests, with the source chosen by the mode text in the navigation parameters.
 * onViewCreated turns the parameters into mode flags and attaches a linear manager on phones or a
 * grid manager on tablets. It then runs exactly one reload path; the category path flattens a
 * category tree into group-title and item rows, with subcategory chips that follow the scroll
 * position. The reload paths fill listItems, hand it to an ItemsAdapter and notify it, while
 * positions marks the rows that span the full grid width. Four paged modes share pageNumber and
 * hasNextPage and request 15 items per page as the user nears the end. A broadcast receiver,
 * registered in onViewCreated and unregistered in onDestroy, rebinds rows when favorites or the
 * basket change.
 */
package com.aldatix.item.fragment

import banner.SpecialBannerBinding

import helpers.ImageManager
import helpers.NetworkUtils

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.item.adapter.ItemsAdapter
import com.aldatix.libraries.ui.components.chips.EdfChipMulti
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemDetailScreenFromItemsFragment
import com.aldatix.models.Brand
import com.aldatix.models.Category
import com.aldatix.models.Item
import com.aldatix.models.ListItem
import com.aldatix.models.enum_.ItemLayoutType
import com.aldatix.shared.extensions.FastSmoothScrollGridLayoutManager
import com.aldatix.shared.extensions.FastSmoothScrollLayoutManager
import com.aldatix.shared.extensions.prepareLayoutFor
import com.aldatix.shared.extensions.setItemCount
import com.aldatix.shared.priceCalculation.PLLQueryHelper
import com.aldatix.shared.utils.GridSpacingItemDecoration
import com.aldatix.shared.utils.Utils
import com.aldatix.sortfilter.activities.SortFilterMainActivity
import com.aldatix.sortfilter.fragments.SortFilterMainFragment.SortAndFilterParams
import com.aldatix.sortfilter.providers.ItemFilterProvider
import com.google.android.material.appbar.AppBarLayout

import sorting.CategoryFilterItem
import sorting.FilterGroup
import sorting.FilterType
import sorting.ListItemSortType
import sorting.SortField
import sorting.SortType

import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort

import kotlin.math.roundToInt

import ui.AppBarStateListener
import ui.setStatusBarColor
import extensions.tint as tintIcon

import databinding.ItemsFragmentBinding

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * checkArgs sets at most one mode flag from the mode text, except forHaveYouSeenThis, which can
 * also come from its own parameter; every lifecycle callback below reads those flags.
 */
class ItemsFragment : BaseFragment() {

    /**
     * The category whose tree or best sellers are shown; in this class only reloadAllItems and
     * reloadBestSellers assign it. Unless it is set from outside, it stays null in the other
     * modes, so their itemCardType checks fall back to each item's own productListLayoutType.
     */
    var category: Category? = null
    /**
     * Id from the navigation parameters; fillData uses it to find the selected category and to
     * decide which leaf categories get their own group title.
     */
    private var selectedCategoryId: String? = null
    /**
     * Both managers are created in onViewCreated, but only one is attached to rvItems: linear on
     * phones, grid on tablets. Scroll listeners query both. The unattached one has no children, so
     * its first visible position is NO_POSITION and the checks made on it fail.
     */
    var linearLayoutManager: FastSmoothScrollLayoutManager? = null
    var gridManager: FastSmoothScrollGridLayoutManager? = null
    var itemsAdapter: ItemsAdapter? = null
    /**
     * Width in pixels passed to every ItemsAdapter as the item width; onViewCreated sets it to the
     * display width and halves it on tablets, so a 1600 px display gives 800.
     */
    private var screenWidth = 0
    /**
     * Rows shown by rvItems: group titles of type GroupTitle, which carry a category, and item
     * rows, which carry an item. The reload paths clear or append to it and then notify the
     * adapter; counts shown on the filter button include only rows that hold an item.
     */
    var listItems = ArrayList<ListItem>()

    // Indexes of rows that span the whole grid width (group titles)
    var positions = ArrayList<Int>()
    private var campaignHeaderNo = ""
    /**
     * Holds the app bar divider's visibility as it was when onResume hid it, so onPause can put it
     * back.
     */
    private var layoutDividerVisibility: Int = View.GONE

    /**
     * Group-title rows taken from listItems; one chip is built per entry, and the chips are
     * matched to this list by index during highlighting.
     */
    private var subCategoryList = ArrayList<ListItem>()
    /**
     * Sort choices for the sort/filter screen; buildSortList fills it once, and it needs an entry
     * flagged default before that screen's default parameters can be built.
     */
    private var listItemSortList = ArrayList<ListItemSortType>()

    private val args: ItemsFragmentArgs by navArgs()

    /**
     * onViewCreated tests these flags in its own fixed order, and that order decides which reload
     * path runs when more than one is true.
     */
    private var forBestSellers = false
    private var forMissedItems = false
    private var forSimilarProducts = false
    private var forPopularItems = false
    private var forRecommendedItems = false

    private var forPreviouslyPurchasedItems = false
    private var forDiscountedItems = false
    private var forNewItems = false

    /**
     * Page state shared by the four paged modes. A load advances pageNumber only while hasNextPage
     * is true, and each reply then overwrites both values; the scroll listeners also compare the
     * row count with pageNumber * 15.
     */
    private var pageNumber = 0
    private var hasNextPage = false
    private var forFavoriteItems = false
    /**
     * When set, the popular and recommended loaders send the basket's item ids to the
     * basket-filtered endpoints instead of calling the plain ones.
     */
    private var forHaveYouSeenThis = false

    /**
     * Current sort and filter choice. It is restored from the saved-state key "sortSource",
     * replaced by the sort/filter screen's result, and applied by fillData to each category's
     * items.
     */
    private var currentSortAndFilterParams: SortAndFilterParams? = null

    /**
     * Tag under which the item filter provider stores and reads its results; the same tag goes
     * into the sort/filter parameters. fragmentTag reports the favorites tag instead when the
     * "favorite" argument is true.
     */
    private val tagForItems = "ItemsFragment"
    private val tagForFavorites = "FavoriteItemsFragment"

    private var forBrandItems: Boolean = false
    /**
     * Bound in onCreateView to the included banner view; only brand mode makes it visible and
     * drives it.
     */
    private lateinit var specialBanner: SpecialBannerBinding

    override val fragmentTag: String get() {
        return if (isFavorites()) tagForFavorites else tagForItems
    }

    private lateinit var binding: ItemsFragmentBinding

    /**
     * Runs on the main thread 25 ms after onCreateView. It sets up the filter button with the
     * current sort choice and the number of rows that hold an item, so 2 group titles and 10 items
     * give 10; pressing sort or filter on the button reloads the category tree.
     */
    private fun onCreateViewPostDelayed() {
        // The screen may have been left within the delay.
        if (!isAdded) return
        with(binding) {
            filterButton.prepareLayoutFor(
                requireActivity(),
                currentSortAndFilterParams,
                listItems.count { it.item != null },
                onSortAndFilterPressed = { reloadAllItems() })
        }
    }

    /**
     * Inflates and binds the layout, then restores any saved sort/filter choice before
     * onViewCreated runs, so buildSortList keeps that choice instead of applying the default.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.items_fragment, container, false)
        // Change animations are turned off right after these bindings, so the notifyItemChanged
        // calls made by the broadcast receiver redraw a row in place instead of cross-fading it.
        binding = ItemsFragmentBinding.bind(rootView)
        specialBanner = SpecialBannerBinding.bind(rootView.findViewById(R.id.special_banner))
        (binding.rvItems.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        
        if (savedInstanceState != null) {
            // API 33 (Tiramisu) and later use the typed getParcelable overload; earlier versions
            // use the untyped one.
            currentSortAndFilterParams = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelable<SortAndFilterParams>("sortSource")
            } else {
                savedInstanceState.getParcelable("sortSource", SortAndFilterParams::class.java)
            }
        }

        // Posted instead of run here, because listItems is only filled later by onViewCreated; the
        // count the button shows is read when the post runs.
        Handler(Looper.getMainLooper()).postDelayed({ onCreateViewPostDelayed() }, 25)

        return rootView
    }

    /**
     * Unregisters the receiver registered in onViewCreated; any exception, such as the one thrown
     * when the receiver is not registered, is printed and not rethrown.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            requireContext().unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * In brand mode it resets the status bar colour that the banner listener changes, and in every
     * mode it restores the divider visibility saved in onResume.
     */
    override fun onPause() {
        super.onPause()

        if (forBrandItems) {
            activity?.let {
                context?.let { context -> it.setStatusBarColor(context, R.color.border_line) }
            }
        }
        appBar?.layoutDivider?.let {
            it.visibility = layoutDividerVisibility
        }
    }

    /**
     * Hides the app bar in brand mode, where the banner takes its place, then saves and hides the
     * divider and reconfigures the grid. prepareListByTablet hands back a width in pixels, which
     * sets the adapter's column count in dp; then the span count and a lookup are set that give
     * group-title rows the full width. With 3 columns and positions [0, 5], row 0 spans 3 and row
     * 1 spans 1. The final notifyDataSetChanged rebinds every row so the new sizes apply.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onResume() {
        super.onResume()

        if (forBrandItems) {
            appBar?.visibility = View.GONE
        }
        appBar?.layoutDivider?.let {
            layoutDividerVisibility = it.visibility
        }
        appBar?.layoutDivider?.visibility = View.GONE
        this.prepareListByTablet { width ->
            itemsAdapter?.let { adapter ->
                adapter.setColumnCount(Utils.convertPixelsToDp(width, requireContext())
                    .toInt())
            }
            // gridManager is created in onViewCreated, which the lifecycle runs before onResume,
            // so it is non-null here even on phones, where it is not attached.
            gridManager!!.spanCount = Utils.columnCountGridView
            gridManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (positions.contains(position)) {
                        Utils.columnCountGridView
                    } else {
                        1
                    }
                }
            }
        }

        // Installs the same lookup at once, without depending on when the callback above runs.
        gridManager!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (positions.contains(position)) {
                    Utils.columnCountGridView
                } else {
                    1
                }
            }
        }

        itemsAdapter?.notifyDataSetChanged()
    }

    /**
     * Saves the sort/filter choice under the key that onCreateView reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("sortSource", currentSortAndFilterParams)
    }

    /**
     * checkArgs runs first because the mode flags it sets pick the reload branch below. Phones get
     * the linear manager with a fixed size; tablets get the grid plus a spacing decoration. After
     * loading, the receiver is registered. The top divider is shown only when the filter button or
     * the banner is gone: a visible button with a gone banner shows it, and both visible hide it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.checkArgs()

        gridManager = FastSmoothScrollGridLayoutManager(activity, Utils.columnCountGridView)
        linearLayoutManager = FastSmoothScrollLayoutManager(activity)

        if (!Utils.isTablet()) {
            binding.rvItems.layoutManager = linearLayoutManager
            binding.rvItems.setHasFixedSize(true)
        } else {
            val spacing = resources.getDimensionPixelSize(R.dimen.item_spacing)
            binding.rvItems.addItemDecoration(
                GridSpacingItemDecoration(Utils.columnCountGridView, spacing, true, 0)
            )
            binding.rvItems.layoutManager = gridManager
        }
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        if (Utils.isTablet()) {
            screenWidth /= 2
        }

        // Exactly one branch runs. Most set a title from a TranslationManager key, while the
        // favorites, previously purchased and brand branches leave the title unchanged here.
        if (forFavoriteItems) {
            this.reloadFavoriteItems()
        } else if (forNewItems) {
            title = TranslationManager.translate("NewItems")
            this.reloadNewItems()
        } else if (forSimilarProducts) {
            title = TranslationManager.translate("SimilarProducts")
            this.reloadSimilarProducts()
        } else if (forDiscountedItems) {
            title = TranslationManager.translate("DiscountedItems")
            this.reloadDiscountedItems()
        } else if (forPreviouslyPurchasedItems) {
            this.reloadPreviouslyPurchasedListData()
        } else if (forPopularItems) {
            title = TranslationManager.translate("Popular")
            this.reloadPopularItems()
        } else if (forRecommendedItems) {
            title = TranslationManager.translate("Recommended")
            this.reloadRecommendedItems()
        } else if (forMissedItems) {
            title = TranslationManager.translate("PurchasedBefore")
            this.reloadMissedItems()
        } else if (forBrandItems) {
            this.reloadBrandItems()
        } else if (forBestSellers) {
            title = TranslationManager.translate("Bestsellers")
            this.reloadBestSellers()
        } else {
            // Category mode: both branches build the sort list; the app setting only decides
            // whether the filter button is shown.
            if (Utils.appSetting?.filterCategoryDisabled == true) {
                binding.filterButton.root.isVisible = false
                buildSortList()
            } else {
                binding.filterButton.root.isVisible = true
                buildSortList()
            }
            this.reloadAllItems()
        }

        // Listens for "FavoritesChanged" and for the basket update action so that the affected
        // rows can be rebound; onDestroy removes the receiver again.
        val filter = IntentFilter()
        filter.addAction("FavoritesChanged")
        filter.addAction(BasketManager.updateBasketIntent.action)
        ContextCompat.registerReceiver(
            requireContext(),
            broadcastReceiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED
        )

        binding.topDivider.root.isVisible = false
        binding.filterButton.btnFilter.setOnClickListener {
            openSortFilterMainFragment()
        }

        // Leaves the divider hidden when both the filter button and the banner take space; if
        // either is gone, the line below shows it.
        if (binding.filterButton.root.visibility != View.GONE && specialBanner.root.visibility != View.GONE) return
        binding.topDivider.root.isVisible = true
    }

    /**
     * Keeps the chip highlight in line with manual scrolling. A check runs at most once per
     * second, gated by lastScrollStateCheck, and each check schedules a highlight 250 ms later for
     * the first visible row. Both managers are queried, and only the attached one yields a
     * position.
     */
    private fun addRVItemsOnScrollListeners(subCategoriesList: ArrayList<ListItem>) {
        binding.rvItems.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (System.currentTimeMillis() - lastScrollStateCheck > 1000) {
                    super.onScrolled(recyclerView, dx, dy)
                    linearLayoutManager?.let {
                        val firstVisiblePosition = it.findFirstVisibleItemPosition()
                        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                            Handler(Looper.getMainLooper()).postDelayed({
                                refreshSelectedSubCategory(firstVisiblePosition, subCategoriesList)
                            }, 250)
                        }
                    }
                    gridManager?.let { it ->
                        val firstVisiblePosition = it.findFirstVisibleItemPosition()
                        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                            Handler(Looper.getMainLooper()).postDelayed({
                                refreshSelectedSubCategory(firstVisiblePosition, subCategoriesList)
                            }, 250)
                        }
                    }
                    lastScrollStateCheck = System.currentTimeMillis()
                }
            }
        })
    }

    /**
     * Time in milliseconds of the last highlight check; it starts at 0, so the first scroll always
     * passes the one-second gate.
     */
    private var lastScrollStateCheck = 0L

    /**
     * Copies the navigation parameters into fields. The mode text maps to at most one flag; an
     * unknown or null text leaves them all false, which makes onViewCreated fall through to the
     * category listing. forHaveYouSeenThis can be set either by its own parameter or by the
     * "forHaveYouSeenThis" text.
     */
    private fun checkArgs() {
        selectedCategoryId = args.params.selectedCategoryId
        forHaveYouSeenThis = args.params.forHaveYouSeenThese
        if (args.params.headerNo != null) {
            campaignHeaderNo = args.params.headerNo ?: ""
        }

        when (args.params.forWhat?.text) {
            "forBestSellers" -> forBestSellers = true
            "forMissedItems" -> forMissedItems = true
            "forPopularItems" -> forPopularItems = true
            "forRecommendedItems" -> forRecommendedItems = true
            "forPreviouslyPurchasedItems" -> forPreviouslyPurchasedItems = true
            "forDiscountedItems" -> forDiscountedItems = true
            "forNewItems" -> forNewItems = true
            "favorite" -> forFavoriteItems = true
            "forSimilarProducts" -> forSimilarProducts = true
            "forHaveYouSeenThis" -> forHaveYouSeenThis = true
            "forBrandItems" -> forBrandItems = true
        }
    }

    /**
     * Builds the category listing. The adapter is created only while listItems is empty, as on the
     * first load; later loads reattach the existing one. listItems and positions are cleared and
     * refilled by fillData. When exactly one group title results, that title and its position are
     * removed, so [title, item, item] becomes [item, item] with positions empty. The chips are
     * then rebuilt from the titles left, which leaves the strip empty.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun loadData(category: Category, selectedCategoryId: String) {
        if (listItems.isEmpty()) {
            itemsAdapter = ItemsAdapter(
                requireActivity(),
                realm,
                listItems,
                linear = true,
                itemWidth = screenWidth
            ) { itemId ->
                this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                    itemId
                )
            }
            binding.rvItems.adapter = itemsAdapter
        } else {
            binding.rvItems.adapter = itemsAdapter
        }
        listItems.clear()
        positions.clear()
        fillData(listItems, category, selectedCategoryId)
        if (listItems.filter { it.type == ItemLayoutType.GroupTitle }.count() == 1) {
            listItems.first { it.type == ItemLayoutType.GroupTitle }.let { listItem ->
                val index = listItems.indexOf(listItem)
                // positions holds Int values, so remove here takes out the element equal to index
                // rather than the element at that position; with a single title both are the same
                // entry.
                positions.remove(index)
                listItems.remove(listItem)
                subCategoryList.clear()
                subCategoryList = checkSubCategoriesList()
                loadCategoryFilter(subCategoryList)
            }
        }
        itemsAdapter?.notifyDataSetChanged()
        
        with(binding) {
            // Shows the number of item rows, leaving out group titles.
            filterButton.setItemCount(listItems.count { it.item != null })
        }
    }

    private val categoryIdList = ArrayList<String>()

    /**
     * In favorites mode, a favorites change rebuilds the whole list, so rows can appear or
     * disappear. Otherwise, and for basket updates, only the row for the "itemId" extra is
     * rebound. A negative index from indexOfItem means the item is not listed, and nothing
     * happens.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "FavoritesChanged" -> {
                    // Nothing is done before any adapter exists.
                    if (itemsAdapter != null) {
                        if (forFavoriteItems) {
                            reloadFavoriteItems()
                        } else {
                            val itemId = intent.getStringExtra("itemId")
                            itemId?.let {
                                itemsAdapter?.let { adapter ->
                                    val index = adapter.indexOfItem(it)
                                    if (index >= 0) adapter.notifyItemChanged(index)
                                }
                            }
                        }
                    }
                }
                BasketManager.updateBasketIntent.action -> {
                    intent.getStringExtra("itemId")?.let { itemId ->
                        itemsAdapter?.let { adapter ->
                            adapter.indexOfItem(itemId).takeIf { it >= 0 }?.let { position ->
                                adapter.notifyItemChanged(position)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first row index whose category is the given one or has it as its first parent
     * category; in the rows fillData builds, only group titles carry a category. The parent test
     * comes first for each row. With no match it returns 0, the top of the list.
     */
    private fun findIndexForCategory(category: Category): Int {
        var index = 0
        for (listItem in listItems) {
            listItem.category?.let {
                val categories = it.parentCategories
                if (categories != null && categories.size > 0) {
                    categories.first()?.let { parentCategory ->
                        if (parentCategory.id == category.id) {
                            return index
                        }
                    }
                }
                if (it.id == category.id) {
                    return index
                }
            }
            index++
        }
        return 0
    }

    /**
     * Returns the item category's path relative to the selected category. Both full paths come
     * from getParentPath, and the item path is split on the escaped selected path followed by " >
     * ". With a selected path "Food" and an item path "Food > Dairy > Milk", the result is "Dairy
     * > Milk". When the selected path does not occur there, the split yields one part and the
     * result is empty.
     */
    private fun getCategoryPath(category: Category, itemCategory: Category): String {
        val parentPath = category.getParentPath(category, category.name)
        val itemCategoryPath = itemCategory.getParentPath(itemCategory, itemCategory.name)
        val pathParts = Regex(Regex.escape("$parentPath > ")).split(itemCategoryPath, 0)
        if (pathParts.size > 1) {
            return pathParts[1]
        }
        return ""
    }

    /**
     * Rebuilds the chip strip from scratch, with one chip per group-title row. A chip is titled
     * with the category name for main entries and with the relative path otherwise. A tap removes
     * the scroll listeners so the smooth scroll does not move the highlight, scrolls to the
     * category's first row, highlights its chip and re-adds the listener 2 s later. After 500 ms,
     * if the list cannot scroll up, it is at the top and the first chip is highlighted.
     */
    private fun loadCategoryFilter(subCategoriesList: ArrayList<ListItem>) {
        binding.layoutCategoryFilter.removeAllViews()
        subCategoriesList.indices.forEach { index ->
            val chip = EdfChipMulti(requireContext(), null, 0)
            if (subCategoriesList[index].isMain()) {
                chip.setTitleText(subCategoriesList[index].category?.name!!)
            } else {
                chip.setTitleText(subCategoriesList[index].subCategoryName!!)
            }
            chip.layout.background = ContextCompat.getDrawable(
                requireContext(), R.drawable.category_chip_background
            )
            val layoutParams = chip.layout.layoutParams as ViewGroup.MarginLayoutParams
            // This margin is in pixels, since setMargins takes pixels; the 16 used for the end
            // icon below is converted from dp first.
            layoutParams.setMargins(0, 0, 12, 0)
            chip.layoutParams = layoutParams

            chip.imgEndIcon.layoutParams.height =
                Utils.convertDpToPixel(16f, requireContext()).roundToInt()
            chip.imgEndIcon.layoutParams.width =
                Utils.convertDpToPixel(16f, requireContext()).roundToInt()
            chip.imgEndIcon.setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), R.drawable.ic_chevron_next_15)
            )
            chip.imgEndIcon.imageTintList =
                ContextCompat.getColorStateList(requireActivity(), R.color.text_medium_opaque)

            chip.setOnClickListener {
                binding.rvItems.clearOnScrollListeners()
                val categoryIndex = findIndexForCategory(subCategoriesList[index].category!!)
                binding.rvItems.smoothScrollToPosition(categoryIndex)
                refreshSelectedSubCategory(categoryIndex, subCategoriesList)
                Handler(Looper.getMainLooper()).postDelayed({
                    addRVItemsOnScrollListeners(subCategoriesList)
                }, 2000)
            }

            binding.layoutCategoryFilter.addView(chip)
        }
        addRVItemsOnScrollListeners(subCategoriesList)

        Handler(Looper.getMainLooper()).postDelayed({
            if (!binding.rvItems.canScrollVertically(-1)) {
                refreshSelectedSubCategory(0, subCategoriesList)
            }
        }, 500)
    }

    /**
     * Highlights the chip whose section contains index and resets the others. For chip i, the
     * section starts at that category's first row from findIndexForCategory and extends by the
     * number of displayed rows whose item's subCategoryId is the category id, both ends inclusive.
     * A start of 5 and a count of 3 cover rows 5 to 8. It returns at once when the fragment has no
     * context.
     */
    private fun refreshSelectedSubCategory(index: Int, subCategoriesList: ArrayList<ListItem>) {
        val context = this.context ?: return

        var i = 0
        binding.layoutCategoryFilter.children.forEach { view ->
            val chip: EdfChipMulti = view as EdfChipMulti
            try {
                val firstVisiblePositionCategoryIndex = findIndexForCategory(subCategoriesList[i].category!!)
                val count = itemsAdapter?.getDisplayedItems()?.count { item ->
                    item.item?.subCategoryId == subCategoriesList[i].category?.id
                }

                if (index in firstVisiblePositionCategoryIndex..firstVisiblePositionCategoryIndex + (count
                        ?: 0)) {
                    chip.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.menu_background))
                    chip.imgEndIcon.imageTintList =
                        ContextCompat.getColorStateList(requireActivity(), R.color.white)
                    chip.layout.background =
                        ContextCompat.getDrawable(context, R.drawable.category_chip_selected_background)
                    // Scrolls the chip strip over 250 ms so the selected chip is centred. With
                    // chip x 400, chip width 100 and strip width 300, scrollX goes to 400 - 150 +
                    // 50 = 300.
                    ObjectAnimator.ofInt(
                        binding.scrollCategoryFilter, "scrollX",
                        chip.x.toInt() - (binding.scrollCategoryFilter.measuredWidth / 2) + (chip.measuredWidth / 2)
                    ).setDuration(250).start()
                } else {
                    chip.tvTitle.setTextColor(ContextCompat.getColor(context, R.color.text_dark))
                    chip.imgEndIcon.imageTintList =
                        ContextCompat.getColorStateList(requireActivity(), R.color.text_medium_opaque)
                    chip.layout.background =
                        ContextCompat.getDrawable(context, R.drawable.category_chip_background)
                }
                // i advances only after a chip is handled. When there are more chips than list
                // entries, the IndexOutOfBoundsException is printed and the remaining chips keep
                // their current look.
                i += 1
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Maps a sort choice to the Realm field to sort on. BestMatch, any other unlisted field and
     * null give null, which makes fillData keep the default order of sortOrder, then id.
     */
    private fun getSortFieldName(field: SortField?): String? = when(field) {
        SortField.ItemId -> "id"
        SortField.ItemName -> "name"
        SortField.PurchasedBefore -> "lastPurchaseDate"
        else -> null
    }

    /**
     * Appends one category's rows to listItems, then recurses depth-first into its visible
     * subcategories in stored order, so for Food with Dairy and Bakery it adds Food's rows, then
     * Dairy's, then Bakery's. Items are sorted by the chosen field, or by sortOrder then id, and
     * then narrowed by the current filters. An exception ends only the call it occurs in; rows
     * already added stay, and sibling categories still load.
     */
    private fun fillData(listItems: ArrayList<ListItem>, category: Category, selectedCategoryId: String) {
        try {
            // The selected category counts only when it is not hidden; when it is hidden or
            // missing, no relative paths are set and no leaf titles are added.
            val selectedCategory = realm.where(Category::class.java).equalTo("id", selectedCategoryId)
                .and()
                .equalTo("isHidden", false)
                .findFirst()

            // The chosen direction maps to Realm's ascending or descending order; this branch is
            // reached only when a field name was found, so the selected entry is non-null.
            var itemsRealm = getSortFieldName(currentSortAndFilterParams?.selected?.field)?.let { fieldName ->
                category.getItems(realm).sort(
                    fieldName,
                    if (currentSortAndFilterParams!!.selected!!.isAscending) Sort.ASCENDING else Sort.DESCENDING
                )
            } ?: run {
                category.getItems(realm).where()
                    .sort("sortOrder", Sort.ASCENDING, "id", Sort.ASCENDING)
                    .findAll()
            }

            // The filter provider is looked up with the items tag; with no sort/filter choice, the
            // sorted results are used unfiltered.
            itemsRealm = currentSortAndFilterParams?.let {
                ItemFilterProvider.forTag(tagForItems)
                    .calculateFilters(it, null, itemsRealm)
            } ?: itemsRealm

            // When getItemsCount and getSubCategorySize are both positive, a full-width title row
            // goes before the category's items; its last argument is true, unlike the leaf title
            // below.
            if (category.getItemsCount(realm) > 0 && category.getSubCategorySize(realm) > 0) {
                listItems.add(ListItem(0, null, null, category, ItemLayoutType.GroupTitle, true))
                positions.add(listItems.size - 1)
            }

            // A non-main category gets a title only when it has no subcategories and at least one
            // filtered item, differs from the selected category, and the selected category is
            // visible and has items or subcategories. Selecting Food gives the leaf Dairy a title
            // with path "Dairy"; selecting Dairy itself adds no title for it.
            if (!category.isMain()) {
                if (category.getSubCategorySize(realm) > 0 || itemsRealm.size > 0) {
                    val listItem =
                        ListItem(0, null, null, category, ItemLayoutType.GroupTitle, false)
                    if (selectedCategory != null) {
                        listItem.subCategoryName = getCategoryPath(selectedCategory, category)
                    }

                    if (category.getSubCategorySize(realm) == 0) {
                        if (listItem.category!!.id != selectedCategoryId && selectedCategory != null) {
                            if (selectedCategory.itemCount > 0 || selectedCategory.getSubCategorySize(
                                    realm
                                ) > 0
                            ) {
                                listItems.add(listItem)
                                positions.add(listItems.size - 1)
                            }
                        }
                    }
                }
            }

            // i counts every item, including those skipped for lacking a sales unit of measure, so
            // ListItem indexes can have gaps.
            var i = 0
            for (item in itemsRealm) {
                // A category's itemCardType overrides each item's own layout type unless it is 0.
                val itemLayoutType = ItemLayoutType.get(
                    if (category.itemCardType == 0) {
                        item.productListLayoutType
                    } else {
                        category.itemCardType
                    },
                )

                val listItem = ListItem(i, item, null, null, itemLayoutType, false)
                if (selectedCategory != null) {
                    listItem.subCategoryName = getCategoryPath(selectedCategory, category)
                }
                // Only items with a sales unit of measure are listed.
                if (item?.objSalesunitOfMeasure != null) {
                    listItems.add(listItem)
                }
                i++
            }
            // Leaf categories add their id to categoryIdList; the others recurse into each
            // subcategory whose isHidden is false.
            if (category.subCategories != null && category.subCategories!!.size == 0) {
                categoryIdList.add(category.id!!)
            } else {
                for (subCategory in category.subCategories!!) {
                    if (!subCategory.isHidden!!) {
                        fillData(listItems, subCategory, selectedCategoryId)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Best-seller mode for the category in the parameters; an empty category name becomes a
     * single-space title. Without a network, the empty view shows an error and nothing loads.
     * Otherwise the first page loads when the list is empty. A scroll listener asks for the next
     * page once the last row is visible, the server has reported more pages, and at least
     * pageNumber * 15 rows exist. For example, pageNumber 2 with 5 rows visible from position 25
     * of 30 gives 30 >= 30 and loads.
     */
    private fun reloadBestSellers() {
        val selectedCategoryId = args.params.selectedCategoryId
        category = realm.where(Category::class.java).equalTo("id", selectedCategoryId).findFirst()
        title = category?.name

        if (title?.isEmpty() == true) {
            title = " "
        }

        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId -> this@ItemsFragment.presentItemDetailScreenFromItemsFragment(itemId) }
        binding.rvItems.adapter = itemsAdapter

        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            binding.emptyView.visibility = View.VISIBLE
            binding.emptyView.tvText.text = TranslationManager.translate("NotConnectedToInternetError")
        } else {
            if (listItems.isEmpty()) {
                reloadMoreBestSellers(selectedCategoryId)
            }
            binding.rvItems.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    linearLayoutManager?.let {
                        val visibleItemCount = it.childCount
                        val totalItemCount = it.itemCount
                        val firstVisibleItemPosition = it.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMoreBestSellers(selectedCategoryId)
                                }
                            }
                        }
                    }
                    gridManager?.let { mgr ->
                        val visibleItemCount = mgr.childCount
                        val totalItemCount = mgr.itemCount
                        val firstVisibleItemPosition = mgr.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMoreBestSellers(selectedCategoryId)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Shows the progress bar, which the reply hides again. The page advances only when the last
     * reply reported more. A null category id ends the call before any request.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun reloadMoreBestSellers(categoryId: String?) {
        binding.progressBar.visibility = View.VISIBLE

        if (hasNextPage) {
            pageNumber += 1
        }
        if (categoryId == null)
            return
        val customerId = Utils.customer?.id!!
        // Requests 15 best sellers of the category for the current page; the reply is used only
        // while the fragment still has a context. Returned items are matched to local items
        // through Item.getItemQuery, and unmatched ones are dropped. The server's hasNext (false
        // when absent) and its page number replace the local values, and the matched items are
        // appended. The empty view appears only when a reply brings nothing and the list is still
        // empty.
        apiRequest.getBestSellersForCategory(
            15,
            customerId,
            categoryId,
            pageNumber
        ) { results, tempHasNext, tempPageNumber ->
            this@ItemsFragment.context?.let {
                binding.progressBar.visibility = View.GONE
                if (results != null) {
                    val itemList = RealmList<Item>()
                    for (item in results) {
                        val realmItem = Item.getItemQuery(realm, item, false).findFirst()
                        if (realmItem != null) {
                            itemList.add(realmItem)
                        }
                    }
                    hasNextPage = tempHasNext ?: false
                    if (tempPageNumber != null) {
                        pageNumber = tempPageNumber
                    }

                    for (item in itemList) {
                        val itemLayoutType = ItemLayoutType.get(
                            if (category?.itemCardType != 0 && category != null) {
                                category?.itemCardType!!
                            } else {
                                item.productListLayoutType
                            },
                        )

                        listItems.add(ListItem(0, item, null, null, itemLayoutType, false))
                    }
                    itemsAdapter?.notifyDataSetChanged()
                }
                if (results == null || results.isEmpty()) {
                    if (listItems.size == 0) {
                        binding.emptyView.visibility = View.VISIBLE
                        binding.emptyView.tvText.text = TranslationManager.translate("NoResults")
                    }
                }
            }
        }
    }

    /**
     * Starts from Item.getItemsQuery with isShowInactive false, keeps items flagged isNew and
     * orders them by sortOrderForNewItems, then id. The list is rebuilt and a fresh adapter is
     * attached.
     */
    private fun reloadNewItems() {
        val itemsQuery = Item.getItemsQuery(realm, isShowInactive = false)
        val items =
            itemsQuery?.equalTo("isNew", true)?.sort("sortOrderForNewItems", Sort.ASCENDING, "id", Sort.ASCENDING)?.findAll()
        listItems.clear()
        for (item in items!!) {
            val itemLayoutType = ItemLayoutType.get(
                (if (category?.itemCardType != 0 && category != null) {
                    category?.itemCardType
                } else {
                    item?.productListLayoutType
                })!!,
            )

            listItems.add(ListItem(0, item, null, null, itemLayoutType, false))
        }

        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId ->
            this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                itemId
            )
        }
        binding.rvItems.adapter = itemsAdapter
    }

    /**
     * Lists, in the returned order, the items whose ids PLLQueryHelper gives for the customer's
     * id, price group and discount group. Ids with no local item are skipped. With no customer,
     * the id list is null and no adapter is attached.
     */
    private fun reloadDiscountedItems() {
        val promotionItemIds = Utils.customer?.let { customer ->
            PLLQueryHelper.getPromotionItemIds(
                customer.id,
                customer.priceGroup,
                customer.discountGroup
            )
        }

        listItems.clear()
        if (promotionItemIds != null) {
            for (promotionItem in promotionItemIds) {
                val item: Item? = realm.where(Item::class.java).equalTo("id", promotionItem).findFirst() ?: continue

                val itemLayoutType = ItemLayoutType.get(
                    (if (category?.itemCardType != 0 && category != null) {
                        category?.itemCardType
                    } else {
                        item?.productListLayoutType
                    })!!,
                )

                val listItem = ListItem(0, item, null, null, itemLayoutType, false)
                if (listItem.item != null) {
                    listItems.add(listItem)
                }
            }

            itemsAdapter = ItemsAdapter(
                requireContext(), realm, listItems, true, screenWidth
            ) { itemId ->
                this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                    itemId
                )
            }
            binding.rvItems.adapter = itemsAdapter
        }
    }

    /**
     * Similar-products mode for the item in the parameters; a null or empty id returns before an
     * adapter is attached. Rows already present are kept and no request is made. Otherwise the
     * request passes the item id, the customer id and 50. Errors go to the session error listener,
     * matched local items are appended, and a null or empty reply shows the empty view.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun reloadSimilarProducts() {
        val itemId = args.params.selectedItemId

        if (itemId == null || itemId.isEmpty()) return

        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId -> this@ItemsFragment.presentItemDetailScreenFromItemsFragment(itemId) }
        binding.rvItems.adapter = itemsAdapter

        if (listItems.isNotEmpty()) return

        val customerId = Utils.customer?.id!!
        apiRequest.getSimilarProducts(itemId, customerId, 50) { results, _, error ->
            conSessionErrorListener.handleError(error)
            this.context?.let {
                if (results != null && results.isNotEmpty()) {
                    binding.emptyView.visibility = View.GONE
                    for (item in results) {
                        val itemSelected = Item.getItemQuery(realm, item, false).findFirst()
                        if (itemSelected != null) {
                            val itemLayoutType = ItemLayoutType.get(
                                if (category?.itemCardType != 0 && category != null) {
                                    category?.itemCardType!!
                                } else {
                                    itemSelected.productListLayoutType
                                },
                            )

                            listItems.add(ListItem(0, itemSelected, null, null, itemLayoutType, false))
                        }
                    }
                    itemsAdapter?.notifyDataSetChanged()
                } else {
                    binding.emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Popular mode; it uses the same network check and paging listener as best sellers, calling
     * reloadMorePopularItems.
     */
    private fun reloadPopularItems() {
        itemsAdapter = ItemsAdapter(requireContext(), realm, listItems, true, screenWidth) { itemId ->
            this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                itemId
            )
        }
        binding.rvItems.adapter = itemsAdapter
        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            binding.emptyView.visibility = View.VISIBLE
            binding.emptyView.tvText.text = TranslationManager.translate("NotConnectedToInternetError")
        } else {
            if (listItems.isEmpty()) {
                reloadMorePopularItems()
            }
            binding.rvItems.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    linearLayoutManager?.let { mgr ->
                        val visibleItemCount = mgr.childCount
                        val totalItemCount = mgr.itemCount
                        val firstVisibleItemPosition = mgr.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMorePopularItems()
                                }
                            }
                        }
                    }
                    gridManager?.let { mgr ->
                        val visibleItemCount = mgr.childCount
                        val totalItemCount = mgr.itemCount
                        val firstVisibleItemPosition = mgr.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMorePopularItems()
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Loads the next page of 15 popular items from the plain endpoint. In the forHaveYouSeenThis
     * case it uses the basket-filtered endpoint instead, sending an object such as
     * {"itemsInBasket": ["A1", "B2"]} built from the basket's sales lines. Both replies are
     * handled alike: errors go to the session listener, paging state comes from the reply, matched
     * local items are appended, and the empty view is shown only when nothing is listed.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun reloadMorePopularItems() {
        binding.progressBar.visibility = View.VISIBLE

        if (hasNextPage) {
            pageNumber++
        }
        if (!forHaveYouSeenThis) {
            val customerId = Utils.customer?.id!!
            apiRequest.getPopularProducts(
                15,
                customerId,
                pageNumber
            ) { results, tempHasNext, tempPageNumber, _, error ->
                conSessionErrorListener.handleError(error)

                this.context?.let {
                    binding.progressBar.visibility = View.GONE
                    if (results != null) {
                        val itemList = RealmList<Item>()
                        for (currentItem in results) {
                            val item =
                                Item.getItemQuery(realm, currentItem, false).findFirst()
                            if (item != null) {
                                itemList.add(item)
                            }
                        }
                        hasNextPage = tempHasNext ?: false
                        if (tempPageNumber != null) {
                            pageNumber = tempPageNumber
                        }
                        for (item in itemList) {
                            val itemLayoutType = ItemLayoutType.get(
                                (if (category?.itemCardType != 0 && category != null) {
                                    category?.itemCardType
                                } else {
                                    item?.productListLayoutType
                                })!!,
                            )

                            listItems.add(ListItem(0, item, null, null, itemLayoutType, false))
                        }
                        itemsAdapter?.notifyDataSetChanged()
                    }
                    if (results == null || results.isEmpty()) {
                        if (listItems.size == 0) {
                            binding.emptyView.visibility = View.VISIBLE
                            binding.emptyView.tvText.text = TranslationManager.translate("NoResults")
                        }
                    }
                }
            }
        } else {
            // A JSON put failure on one sales line is printed, and the loop goes on with the next
            // line.
            val basketItemIds = JSONObject()
            val basketItems = JSONArray()
            for (item in BasketManager.salesLines) {
                try {
                    basketItems.put(item.item?.id!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            try {
                basketItemIds.put("itemsInBasket", basketItems)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val customerId = Utils.customer?.id!!
            apiRequest.getPopularProductsFilterByBasket(
                basketItemIds, 15, customerId, pageNumber
            ) { results, tempHasNext, tempPageNumber, _, error ->
                conSessionErrorListener.handleError(error)

                this.context?.let {
                    binding.progressBar.visibility = View.GONE
                    if (results != null) {
                        val itemList = RealmList<Item>()
                        for (currentItem in results) {
                            val item =
                                Item.getItemQuery(realm, currentItem, false).findFirst()
                            if (item != null) {
                                itemList.add(item)
                            }
                        }
                        hasNextPage = tempHasNext ?: false
                        if (tempPageNumber != null) {
                            pageNumber = tempPageNumber
                        }

                        for (item in itemList) {
                            val itemLayoutType = ItemLayoutType.get(
                                if (category?.itemCardType != 0 && category != null) {
                                    category?.itemCardType!!
                                } else {
                                    item.productListLayoutType
                                },
                            )

                            listItems.add(
                                ListItem(
                                    0, item, null, null, itemLayoutType, false
                                )
                            )
                        }
                        itemsAdapter?.notifyDataSetChanged()
                    }

                    if (results == null || results.isEmpty()) {
                        if (listItems.size == 0) {
                            binding.emptyView.visibility = View.VISIBLE
                            binding.emptyView.tvText.text =
                                TranslationManager.translate("NoResults")
                        }
                    }
                }
            }
        }
    }

    /**
     * Recommended mode; it uses the same network check and paging listener as popular mode,
     * calling reloadMoreRecommendedItems.
     */
    private fun reloadRecommendedItems() {
        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId -> this@ItemsFragment.presentItemDetailScreenFromItemsFragment(itemId) }
        binding.rvItems.adapter = itemsAdapter

        if (!NetworkUtils.isNetworkAvailable(requireContext())) {
            binding.emptyView.visibility = View.VISIBLE
            binding.emptyView.tvText.text = TranslationManager.translate("NotConnectedToInternetError")
        } else {
            if (listItems.isEmpty()) {
                reloadMoreRecommendedItems()
            }
            binding.rvItems.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    linearLayoutManager?.let { mgr ->
                        val visibleItemCount = mgr.childCount
                        val totalItemCount = mgr.itemCount
                        val firstVisibleItemPosition = mgr.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMoreRecommendedItems()
                                }
                            }
                        }
                    }
                    gridManager?.let { mgr ->
                        val visibleItemCount = mgr.childCount
                        val totalItemCount = mgr.itemCount
                        val firstVisibleItemPosition = mgr.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMoreRecommendedItems()
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Follows reloadMorePopularItems step for step with the recommended endpoints, except that
     * every row uses ItemLayoutType.Normal, whatever the category or item settings.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun reloadMoreRecommendedItems() {
        binding.progressBar.visibility = View.VISIBLE

        if (hasNextPage) {
            pageNumber++
        }
        if (!forHaveYouSeenThis) {
            val customerId = Utils.customer?.id!!
            apiRequest.getRecommendedProducts(
                15,
                customerId,
                pageNumber
            ) { results, tempHasNext, tempPageNumber, _, error ->
                conSessionErrorListener.handleError(error)
                this.context?.let {
                    binding.progressBar.visibility = View.GONE
                    if (results != null) {
                        val itemList = RealmList<Item>()
                        for (currentItem in results) {
                            val item =
                                Item.getItemQuery(realm, currentItem, false).findFirst()
                            if (item != null) {
                                itemList.add(item)
                            }
                        }
                        hasNextPage = tempHasNext ?: false
                        if (tempPageNumber != null) {
                            pageNumber = tempPageNumber
                        }

                        for (item in itemList) {
                            listItems.add(ListItem(0, item, null, null, ItemLayoutType.Normal, false))
                        }
                        itemsAdapter?.notifyDataSetChanged()
                        binding.progressBar.visibility = View.GONE
                    }
                    if (results == null || results.isEmpty()) {
                        if (listItems.size == 0) {
                            binding.emptyView.visibility = View.VISIBLE
                            binding.emptyView.tvText.text = TranslationManager.translate("NoResults")
                        }
                    }
                }
            }
        } else {
            val basketItemIds = JSONObject()
            val basketItems = JSONArray()
            for (item in BasketManager.salesLines) {
                try {
                    basketItems.put(item.item?.id!!)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            try {
                basketItemIds.put("itemsInBasket", basketItems)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val customerId = Utils.customer?.id!!
            apiRequest.getRecommendedProductsFilterByBasket(
                basketItemIds, 15, customerId, pageNumber
            ) { results, tempHasNext, tempPageNumber, _, error ->
                conSessionErrorListener.handleError(error)
                this.context?.let {
                    binding.progressBar.visibility = View.GONE
                    if (results != null) {
                        val itemList = RealmList<Item>()
                        for (currentItem in results) {
                            val item =
                                Item.getItemQuery(realm, currentItem, false).findFirst()
                            if (item != null) {
                                itemList.add(item)
                            }
                        }
                        hasNextPage = tempHasNext ?: false
                        if (tempPageNumber != null) {
                            pageNumber = tempPageNumber
                        }

                        for (item in itemList) {
                            listItems.add(ListItem(0, item, null, null, ItemLayoutType.Normal, false))
                        }
                        itemsAdapter?.notifyDataSetChanged()
                        binding.progressBar.visibility = View.GONE
                    }

                    if (results == null || results.isEmpty()) {
                        if (listItems.size == 0) {
                            binding.emptyView.visibility = View.VISIBLE
                            binding.emptyView.tvText.text =
                                TranslationManager.translate("NoResults")
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists items with isLiked set, ordered by sortOrder then id, and rebuilds the list and its
     * adapter each time. The receiver calls it on every favorites change in favorites mode, so
     * unliked items drop out, and the empty view is shown or hidden to match.
     */
    private fun reloadFavoriteItems() {
        val itemsQuery = Item.getItemsQuery(realm, isShowInactive = false)
        val items = itemsQuery?.and()
            ?.equalTo("isLiked", true)
            ?.sort("sortOrder", Sort.ASCENDING, "id", Sort.ASCENDING)
            ?.findAll()
        listItems.clear()
        for (item in items!!) {
            val itemLayoutType = ItemLayoutType.get(
                (if (category?.itemCardType != 0 && category != null) {
                    category?.itemCardType
                } else {
                    item?.productListLayoutType
                })!!,
            )
            listItems.add(ListItem(0, item, null, null, itemLayoutType, false))
        }

        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId ->
            this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                itemId
            )
        }
        binding.rvItems.adapter = itemsAdapter

        if (listItems.isEmpty() && listItems.size == 0) {
            binding.emptyView.visibility = View.VISIBLE
            binding.emptyView.tvText.text = TranslationManager.translate("NoResults")
        } else {
            binding.emptyView.visibility = View.GONE
        }
    }

    /**
     * Missed-items mode; it uses the same network check and paging listener as best sellers,
     * calling reloadMoreMissedItems.
     */
    private fun reloadMissedItems() {
        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId ->
            this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                itemId
            )
        }
        binding.rvItems.adapter = itemsAdapter

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            binding.emptyView.visibility = View.VISIBLE
            binding.emptyView.tvText.text = TranslationManager.translate("NotConnectedToInternetError")
        } else {
            if (listItems.isEmpty()) {
                reloadMoreMissedItems()
            }
            binding.rvItems.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    linearLayoutManager?.let { mgr ->
                        val visibleItemCount = mgr.childCount
                        val totalItemCount = mgr.itemCount
                        val firstVisibleItemPosition = mgr.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMoreMissedItems()
                                }
                            }
                        }
                    }
                    gridManager?.let { mgr ->
                        val visibleItemCount = mgr.childCount
                        val totalItemCount = mgr.itemCount
                        val firstVisibleItemPosition = mgr.findFirstVisibleItemPosition()

                        if (hasNextPage && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            if (firstVisibleItemPosition >= 0) {
                                if (totalItemCount >= (pageNumber * 15)) {
                                    reloadMoreMissedItems()
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Always uses the basket-filtered endpoint. The basket's item ids go into an "itemsInBasket"
     * array, 15 items are requested for the page, and the reply is handled as in the other paged
     * loaders.
     */
    private fun reloadMoreMissedItems() {
        binding.progressBar.visibility = View.VISIBLE

        if (hasNextPage) {
            pageNumber++
        }

        val basketItemIds = JSONObject()
        val basketItems = JSONArray()
        for (item in BasketManager.salesLines) {
            try {
                basketItems.put(item.item?.id!!)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        try {
            basketItemIds.put("itemsInBasket", basketItems)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val customerId = Utils.customer?.id!!
        apiRequest.getMissedItemsFilterByBasket(
            basketItemIds, 15, customerId, pageNumber
        ) { results, tempHasNext, tempPageNumber, _, error ->
            conSessionErrorListener.handleError(error)

            this.context?.let {
                binding.progressBar.visibility = View.GONE
                if (results != null) {
                    val itemList = RealmList<Item>()
                    for (currentItem in results) {
                        val item =
                            Item.getItemQuery(realm, currentItem, false).findFirst()
                        if (item != null) {
                            itemList.add(item)
                        }
                    }
                    hasNextPage = tempHasNext ?: false
                    if (tempPageNumber != null) {
                        pageNumber = tempPageNumber
                    }

                    for (item in itemList) {
                        val itemLayoutType = ItemLayoutType.get(
                            if (category?.itemCardType != 0 && category != null) {
                                category?.itemCardType!!
                            } else {
                                item.productListLayoutType
                            },
                        )

                        listItems.add(ListItem(0, item, null, null, itemLayoutType, false))
                    }
                    itemsAdapter?.notifyDataSetChanged()

                    binding.progressBar.visibility = View.GONE
                }
                if (results == null || results.isEmpty()) {
                    if (listItems.size == 0) {
                        binding.emptyView.visibility = View.VISIBLE
                        binding.emptyView.tvText.text = TranslationManager.translate("NoResults")
                    }
                }
            }
        }
    }

    /**
     * Entry point of category mode, run again after each sort/filter change. It reads the category
     * from the parameters again; the title is its name, or its id when the name is null or empty.
     * A Realm object that is no longer valid is fetched again. After loadData, the chip strip is
     * shown and filled when any group titles remain.
     */
    private fun reloadAllItems() {
        selectedCategoryId = args.params.selectedCategoryId
        category = realm.where(Category::class.java).equalTo("id", selectedCategoryId).findFirst()
        title = category!!.name
        if (title.isNullOrEmpty()) {
            title = category!!.id
        }
        if (!category!!.isValid) {
            category = realm.where(Category::class.java).equalTo("id", selectedCategoryId).findFirst()
        }
        loadData(category!!, selectedCategoryId!!)

        subCategoryList.clear()
        subCategoryList = checkSubCategoriesList()
        if (subCategoryList.size != 0) {
            binding.layoutCategoryFilter.visibility = View.VISIBLE
            loadCategoryFilter(subCategoryList)
        }
    }

    /**
     * Collects group-title rows in list order; a row equal to one already collected is skipped, so
     * the result has one entry per distinct title.
     */
    private fun checkSubCategoriesList(): ArrayList<ListItem> {
        val subCategoryListItemList = ArrayList<ListItem>()
        for (i in listItems.indices) {
            if (listItems[i].type == ItemLayoutType.GroupTitle) {
                if (!subCategoryListItemList.contains(listItems[i])) {
                    subCategoryListItemList.add(listItems[i])
                }
            }
        }
        return subCategoryListItemList
    }

    /**
     * Opens the sort/filter screen with the current choice. With no current choice, it builds a
     * default from listItemSortList and a category filter that holds only this category; first
     * throws when no entry is flagged default. Before launching, all of the category's items are
     * stored in the filter provider under the items tag. When getAllItems returns null, nothing is
     * launched.
     */
    private fun openSortFilterMainFragment() {
        val intent = Intent(requireContext(), SortFilterMainActivity::class.java)
        val categoryFilterItems = ArrayList<CategoryFilterItem>()
        categoryFilterItems.add(CategoryFilterItem(category?.id!!, category!!.name))
        val filterGroups = ArrayList<FilterGroup>().apply {
            add(FilterGroup(FilterType.Category, categoryFilterItems))
        }
        val params = currentSortAndFilterParams ?: SortAndFilterParams(
            listItemSortList,
            listItemSortList.first { it.isDefault },
            filterGroups,
            tagForItems,
            false
        )
        // The same "delegate" key carries the updated choice back to the result handler.
        intent.putExtra("delegate", params)

        category?.let { category ->
            category.getAllItems(realm)?.let {
                ItemFilterProvider.forTag(tagForItems).setResult(it)
                startSortFilterMainActivity.launch(intent)
            }
        }
    }

    /**
     * Only RESULT_OK with a "delegate" extra changes anything: the choice is stored, the category
     * tree is reloaded, and the filter button is rebuilt with the new choice and item count. Any
     * other result leaves the listing as it is.
     */
    private val startSortFilterMainActivity = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val extras = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                result.data?.getParcelableExtra<SortAndFilterParams>("delegate")
            } else {
                result.data?.getParcelableExtra("delegate", SortAndFilterParams::class.java)
            }
            if (extras != null) {
                currentSortAndFilterParams = extras
                reloadAllItems()
                with(binding){
                    filterButton.prepareLayoutFor(
                        requireActivity(),
                        currentSortAndFilterParams!!,
                        listItems.count { it.item != null },
                        onSortAndFilterPressed = { reloadAllItems() },
                    )
                }
            }
        }
    }

    /**
     * The default choice is the entry flagged default with no filter groups; first throws when no
     * entry carries that flag.
     */
    private fun sortItemsByDefault() {
        this.currentSortAndFilterParams = SortAndFilterParams(
            this.listItemSortList,
            this.listItemSortList.first { it.isDefault },
            ArrayList(),
            tagForItems,
            false
        )
    }

    /**
     * Builds the six sort entries once, and later calls return at once. Each entry is flagged
     * default when the app setting's defaultSortType equals its SortType value.
     */
    private fun buildSortList() {
        if (listItemSortList.isNotEmpty()) {
            return
        }
        listItemSortList.add(
            ListItemSortType(
                name = TranslationManager.translate("BestMatch"),
                field = SortField.BestMatch,
                isAscending = false,
                iconResId = null,
                isDefault = Utils.appSetting?.defaultSortType == SortType.BestMatch.value,
            )
        )
        listItemSortList.add(
            ListItemSortType(
                name = TranslationManager.translate("ProductNo"),
                field = SortField.ItemId,
                isAscending = true,
                iconResId = R.drawable.ic_arrow_up,
                isDefault = Utils.appSetting?.defaultSortType == SortType.ItemIdAsc.value,
            )
        )

        listItemSortList.add(
            ListItemSortType(
                name = TranslationManager.translate("ProductNo"),
                field = SortField.ItemId,
                isAscending = false,
                iconResId = R.drawable.ic_arrow_down,
                isDefault = Utils.appSetting?.defaultSortType == SortType.ItemIdDesc.value,
            )
        )

        listItemSortList.add(
            ListItemSortType(
                name = TranslationManager.translate("Name"),
                field = SortField.ItemName,
                isAscending = true,
                iconResId = R.drawable.ic_arrow_up,
                isDefault = Utils.appSetting?.defaultSortType == SortType.ItemNameAsc.value,
            )
        )

        listItemSortList.add(
            ListItemSortType(
                name = TranslationManager.translate("Name"),
                field = SortField.ItemName,
                isAscending = false,
                iconResId = R.drawable.ic_arrow_down,
                isDefault = Utils.appSetting?.defaultSortType == SortType.ItemNameDesc.value,
            )
        )

        listItemSortList.add(
            ListItemSortType(
                name = TranslationManager.translate("AlreadyPurchased"),
                field = SortField.PurchasedBefore,
                isAscending = false,
                iconResId = R.drawable.ic_arrow_down,
                isDefault = Utils.appSetting?.defaultSortType == SortType.PurchasedBeforeDesc.value,
            )
        )
        // A sort/filter choice restored from the saved state in onCreateView is kept.
        if (currentSortAndFilterParams == null) sortItemsByDefault()
    }

    /**
     * Reads the "favorite" boolean from the fragment arguments, giving false when the key or the
     * arguments are missing; it is separate from the "favorite" mode text.
     */
    private fun isFavorites(): Boolean {
        return arguments?.getBoolean("favorite", false) ?: false
    }

    /**
     * Lists items with soldToCustomer set, ordered by sortOrder then id; an empty result shows the
     * empty view with the "YouDoNotHaveAnyItems" text.
     */
    private fun reloadPreviouslyPurchasedListData() {
        val itemsQuery = Item.getItemsQuery(realm, isShowInactive = false)
        val items = itemsQuery?.and()
            ?.equalTo("soldToCustomer", true)
            ?.sort("sortOrder", Sort.ASCENDING, "id", Sort.ASCENDING)
            ?.findAll()
        listItems.clear()
        for (item in items!!) {
            val itemLayoutType = ItemLayoutType.get(
                (if (category?.itemCardType != 0 && category != null) {
                    category?.itemCardType
                } else {
                    item?.productListLayoutType
                })!!,
            )
            listItems.add(ListItem(0, item, null, null, itemLayoutType, false))
        }

        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId ->
            this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                itemId
            )
        }
        binding.rvItems.adapter = itemsAdapter

        if (listItems.isEmpty()) {
            if (listItems.size == 0) {
                binding.emptyView.visibility = View.VISIBLE
                binding.emptyView.tvText.text = TranslationManager.translate("YouDoNotHaveAnyItems")
            }
        }
    }

    /**
     * Brand mode shows the banner with the brand's image, its description and a back button that
     * pops the navigation stack. It then lists items whose brand.code matches, ordered by
     * sortOrder then id. When no brand is found, the image is hidden and the title text is null.
     */
    private fun reloadBrandItems() {
        specialBanner.root.isVisible = true
        val brandCode = args.params.brandCode
        val brand = realm.where(Brand::class.java).equalTo("code", brandCode).findFirst()
        val brandDescription = brand?.description

        brand?.let {
            ImageManager.loadImage(
                specialBanner.root.findViewById<AppCompatImageView>(R.id.special_banner_view),
                it.visualUrl!!
            )
        } ?: run {
            specialBanner.root.findViewById<AppCompatImageView>(R.id.special_banner_view).isVisible = false
        }

        specialBanner.root.findViewById<LinearLayout>(R.id.special_banner_back_layout).setOnClickListener {
            findNavController().popBackStack()
        }

        specialBanner.root.findViewById<AppCompatTextView>(R.id.special_banner_title).text = brandDescription
        // As the banner collapses, the image fades: alpha is 1 minus the percentage over 100, so
        // 40 gives 0.6. Expanded states use white for the title and back icon with the icon_dark
        // status bar colour, and collapsed states reverse this; other states change only the
        // alpha. The status bar is changed only on phones, and onPause resets it.
        specialBanner.root.addOnOffsetChangedListener(object : AppBarStateListener() {
            override fun onStateChanged(appBarLayout: AppBarLayout?, state: State?, percentage: Int) {
                specialBanner.root.findViewById<AppCompatImageView>(R.id.special_banner_view).alpha =
                    1f - (percentage / 100.0).toFloat()
                // Title color, back icon tint and status bar color for each banner state
                val colors = when (state) {
                    State.EXPANDED, State.IDLE1 -> intArrayOf(R.color.white, R.color.white, R.color.icon_dark)
                    State.COLLAPSED, State.IDLE2 -> intArrayOf(R.color.text_title, R.color.icon_dark, R.color.white)
                    else -> null
                } ?: return

                context?.let { context ->
                    specialBanner.root.findViewById<AppCompatTextView>(R.id.special_banner_title)
                        .setTextColor(ContextCompat.getColor(context, colors[0]))
                    specialBanner.root.findViewById<AppCompatImageView>(R.id.special_banner_icon_back).let {
                        it.tintIcon(ContextCompat.getColor(context, colors[1]))
                    }
                    if (Utils.isTablet().not()) {
                        activity?.let { activity ->
                            activity.setStatusBarColor(context, colors[2])
                        }
                    }
                }
            }
        })

        val itemsQuery = Item.getItemsQuery(realm, isShowInactive = false)
        val items: RealmResults<Item>? = itemsQuery?.and()
            ?.equalTo("brand.code", brandCode)
            ?.sort("sortOrder", Sort.ASCENDING, "id", Sort.ASCENDING)
            ?.findAll()
        listItems.clear()

        for (item in items!!) {
            val itemLayoutType = ItemLayoutType.get(
                (if (category?.itemCardType != 0 && category != null) {
                    category?.itemCardType
                } else {
                    item?.productListLayoutType
                })!!,
            )

            listItems.add(ListItem(0, item, null, null, itemLayoutType, false))
        }

        itemsAdapter = ItemsAdapter(
            requireContext(), realm, listItems, true, screenWidth
        ) { itemId ->
            this@ItemsFragment.presentItemDetailScreenFromItemsFragment(
                itemId
            )
        }
        binding.rvItems.adapter = itemsAdapter
    }

    /**
     * Basket changes reach this screen's rows through the broadcast receiver; this callback does
     * nothing.
     */
    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {}
}

/**
 * Hands a failed request's error to the session error listener; a null error (success) is
 * ignored.
 */
private fun com.android.volley.Response.ErrorListener.handleError(error: com.android.volley.VolleyError?) {
    error?.let { onErrorResponse(it) }
}
