/*
 * Builds the home screen of pre-order campaigns: a rotating banner pager, a strip of pre-order
 * campaign headers and horizontal lists of discounted, new, popular and recommended items, all
 * read from Realm. onCreateView translates the section headers, wires their "view all" buttons and
 * sets up the campaign strip, banner and logo once per view. onResume rebuilds the item lists,
 * starts server fetches for popular and recommended items only while those lists are empty,
 * restarts the banner timer and resizes the banner. Adapters are created once and keep the same
 * list objects, which later code clears and refills in place before calling refresh, so the lists
 * on screen follow the new contents.
 */
package com.aldatix.preordercampaigns.fragment

import visuals.Visual
import visuals.VisualsAdapter

import helpers.NetworkUtils

import adapters.CardViewType
import adapters.DiscountedItemsAdapter
import app.basket.ui.PreOrderHeaderAdapter
import adapters.CompactItemsAdapter

import helpers.EdfSnapHelper

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2

import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.base.BaseFragment as EdfBaseFragment
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemDetailScreenFromTodayFragment
import com.aldatix.managers.presentItemsScreenFromTodayFragment
import com.aldatix.managers.presentPreOrderCampaignLinesScreenFromTodayFragment
import com.aldatix.managers.presentPreOrderCampaignsScreenFromTodayFragment
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.ScreenType
import com.aldatix.models.TodayHeader
import com.aldatix.shared.priceCalculation.PLLQueryHelper
import com.aldatix.shared.utils.Utils
import com.google.android.material.tabs.TabLayoutMediator

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort

import databinding.FragmentTodayBinding

import java.util.ArrayList

class TodayFragment : EdfBaseFragment() {
    companion object {
        /**
         * Returned by fragmentTag, so the base class sees this fragment under this fixed name.
         */
        const val Tag: String = "TodayFragment"

        /**
         * Both factories give a fragment with an empty arguments Bundle and no other setup; all
         * data is loaded later from Realm and the server.
         */
        @JvmStatic
        fun newInstance() = createInstance()

        fun createInstance() = TodayFragment().apply { arguments = Bundle() }
    }

    /// Binding Fields
    private lateinit var binding: FragmentTodayBinding

    /**
     * One snap helper per horizontal list, each attached to its own RecyclerView in the matching
     * prepare method.
     */
    private lateinit var snapHelperDiscountedItems: EdfSnapHelper
    private lateinit var snapHelperNewItems: EdfSnapHelper
    private lateinit var snapHelperPopularItems: EdfSnapHelper
    private lateinit var snapHelperRecommendedItems: EdfSnapHelper
    private lateinit var snapHelperPreOrderCampaigns: EdfSnapHelper

    /// Common
    private var currentSection = 0

    /// Item Lists
    private var discountedItemsAdapter: DiscountedItemsAdapter? = null
    /**
     * Adapter for the new-items list; the popular and recommended adapters below use the same
     * adapter class over their own lists.
     */
    private var compactItemsAdapter: CompactItemsAdapter? = null
    private var popularItemsAdapter: CompactItemsAdapter? = null
    private var recommendedItemsAdapter: CompactItemsAdapter? = null
    /**
     * Cleared and refilled by prepareDiscountedItemList; the discounted adapter is built over this
     * same instance.
     */
    private var campaignItems = RealmList<Item>()
    /**
     * The three lists below are vals so that the adapters built over them keep seeing their
     * contents after each clear and addAll.
     */
    private val newItems = RealmList<Item>()
    private val popularItems = RealmList<Item>()
    private val recommendedItems = RealmList<Item>()

    /// CampaignHeaderList
    private var preOrderCampaignHeaderAdapter: PreOrderHeaderAdapter? = null
    /**
     * Every campaign header sorted by sortOrder; only those with at least one line are copied into
     * campaignHeaderList for display.
     */
    private var headerList: RealmResults<PreOrderCampaignHeader>? = null
    /**
     * Backing list of the campaign strip adapter, cleared and refilled in place by
     * prepareCampaignHeaderList.
     */
    private val campaignHeaderList = ArrayList<PreOrderCampaignHeader>()

    // Banner Slider
    private var timer: CountDownTimer? = null
    /**
     * Banner timer state: a tick that finds 0 only increments it and doesn't turn the page. Page
     * selection, onResume and onPause set it back to 0.
     */
    private var counter: Int = 0
    /**
     * Realm result of every TodayHeader; visuals holds the same objects in display order.
     */
    private var banners: RealmResults<TodayHeader>? = null
    private var visualsAdapter: VisualsAdapter? = null
    /**
     * Backing list of the banner pager adapter; the click handler casts its entries back to
     * TodayHeader.
     */
    private val visuals = ArrayList<Visual>()

    /**
     * Supplies the companion Tag to the base fragment.
     */
    override val fragmentTag: String
        get() = Tag

    /**
     * Inflates the layout, makes the snap helpers and sets up the static header sections. The item
     * lists are filled in onResume, not here.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_today, container, false)
        binding = FragmentTodayBinding.bind(view)

        snapHelperDiscountedItems = EdfSnapHelper(requireContext())
        snapHelperNewItems = EdfSnapHelper(requireContext())
        snapHelperPopularItems = EdfSnapHelper(requireContext())
        snapHelperRecommendedItems = EdfSnapHelper(requireContext())
        snapHelperPreOrderCampaigns = EdfSnapHelper(requireContext())

        // Fixed messages for the empty campaign state and the two offline error views of the
        // popular and recommended lists.
        binding.empty.tvText.text = TranslationManager.translate("ThereAreNoAvailableCampagins")
        binding.popularLoadingError.tvText.text = TranslationManager.translate("NotConnectedToInternetError")
        binding.recommendedLoadingError.tvText.text = TranslationManager.translate("NotConnectedToInternetError")

        // pre-order campaigns
        binding.preOrderCampaignsHeader.binding.imageViewTitle.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.PrimaryBase
            )
        )
        // Each section title is translated using the text already set in the layout as the
        // translation key; the same pattern repeats for every header and "view all" label below.
        binding.preOrderCampaignsHeader.binding.tvTitle.text = TranslationManager.translate(
            binding.preOrderCampaignsHeader.binding.tvTitle.text.toString())

        binding.preOrderCampaignsHeader.binding.tvViewAll.text =
            TranslationManager.translate(binding.preOrderCampaignsHeader.binding.tvViewAll.text.toString())

        // Each "view all" opens the full screen of its section: the campaign list here, and the
        // items screen with the matching ScreenType for the other sections.
        binding.preOrderCampaignsHeader.binding.tvViewAll.setOnClickListener {
            presentPreOrderCampaignsScreenFromTodayFragment()
        }

        // discounted items
        binding.discountedItemsHeader.binding.imageViewTitle.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.PrimaryBase
            )
        )
        binding.discountedItemsHeader.binding.tvTitle.text = TranslationManager.translate(
            binding.discountedItemsHeader.binding.tvTitle.text.toString())

        binding.discountedItemsHeader.binding.tvViewAll.text =
            TranslationManager.translate(binding.discountedItemsHeader.binding.tvViewAll.text.toString())

        binding.discountedItemsHeader.binding.tvViewAll.setOnClickListener {
            presentItemsScreenFromTodayFragment(ScreenType.DiscountedItems)
        }

        // new items
        binding.newItemsHeader.binding.imageViewTitle.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.PrimaryBase
            )
        )
        binding.newItemsHeader.binding.tvTitle.text = TranslationManager.translate(
            binding.newItemsHeader.binding.tvTitle.text.toString())

        binding.newItemsHeader.binding.tvViewAll.text =
            TranslationManager.translate(binding.newItemsHeader.binding.tvViewAll.text.toString())

        binding.newItemsHeader.binding.tvViewAll.setOnClickListener {
            presentItemsScreenFromTodayFragment(ScreenType.NewItems)
        }

        // popular items
        binding.popularItemsHeader.binding.imageViewTitle.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.PrimaryBase
            )
        )
        binding.popularItemsHeader.binding.tvTitle.text = TranslationManager.translate(
            binding.popularItemsHeader.binding.tvTitle.text.toString())

        binding.popularItemsHeader.binding.tvViewAll.text =
            TranslationManager.translate(binding.popularItemsHeader.binding.tvViewAll.text.toString())

        binding.popularItemsHeader.binding.tvViewAll.setOnClickListener {
            presentItemsScreenFromTodayFragment(ScreenType.PopularItems)
        }

        // recommended items
        binding.recommendedItemsHeader.binding.imageViewTitle.setColorFilter(
            ContextCompat.getColor(
                requireContext(),
                R.color.PrimaryBase
            )
        )
        binding.recommendedItemsHeader.binding.tvTitle.text = TranslationManager.translate(
            binding.recommendedItemsHeader.binding.tvTitle.text.toString())

        binding.recommendedItemsHeader.binding.tvViewAll.text =
            TranslationManager.translate(binding.recommendedItemsHeader.binding.tvViewAll.text.toString())

        binding.recommendedItemsHeader.binding.tvViewAll.setOnClickListener {
            presentItemsScreenFromTodayFragment(ScreenType.RecommendedItems)
        }

        // The campaign strip and banner are read from Realm only when the view is created;
        // onResume doesn't rebuild them.
        prepareCampaignHeaderList()
        prepareBanner()
        prepareLayout()

        return view
    }

    /**
     * Ignores both arguments and redraws every item list, so basket state shown on the cards
     * matches the basket after any change.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {
        compactItemsAdapter?.notifyDataSetChanged()
        popularItemsAdapter?.notifyDataSetChanged()
        recommendedItemsAdapter?.notifyDataSetChanged()
        discountedItemsAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs each time the fragment returns to the foreground: resets the banner timer, resizes the
     * banner, then refreshes or fetches every item list.
     */
    override fun onResume() {
        super.onResume()
        // Uses a new default Realm instance to check the basket's pre-order campaign lines before
        // the lists are drawn.
        Utils.checkPreOrderCampaignsForBasket(Realm.getDefaultInstance())
        // Makes the first tick after the restart only count, so the banner doesn't jump as soon as
        // the screen appears.
        counter = 0
        // Restarts the auto-advance that onPause stopped. Cancelling first keeps the timer that
        // prepareBanner has just started from running twice.
        timer?.cancel()
        timer?.start()
        // Restarts the BIG/SMALL alternation of getCompactCardViewType, so adapters created during
        // this resume start again at BIG.
        currentSection = 0
        // Banner sizing only matters while the banner block is shown; prepareBanner hides it when
        // there are no visuals.
        if (binding.rLayout.visibility == View.VISIBLE) {
            prepareListByTablet {
                // Banner height follows a 21:9 ratio of the available width
                val convertPixel = (Utils.convertDpToPixel(32f, requireContext()).toInt() / 21.0 * 9.0).toInt()

                // Worked example: for a value of 1050 px and 32 dp equal to 64 px, convertPixel is
                // (64 / 21.0 * 9.0).toInt() = 27, and the height is 450 - 27 = 423 px.
                binding.viewPager2.layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (it.toInt() / 21.0 * 9.0).toInt() - convertPixel
                )
            }
        }

        // The server is asked only while a list is empty, so results already fetched survive later
        // resumes.
        if (popularItems.isEmpty())
            fetchPopularProducts()

        if (recommendedItems.isEmpty())
            fetchRecommendedProducts()

        // Rebuilds the four lists from Realm and binds their adapters; the popular and recommended
        // sections stop early when the recommendation engine is off, there is no customer or there
        // is no network.
        prepareDiscountedItemList()
        prepareNewItemList()
        preparePopularProducts()
        prepareRecommendedProducts()

        // Redraws each adapter that exists after its backing list has been refilled above.
        popularItemsAdapter?.refresh()
        discountedItemsAdapter?.refresh()
        recommendedItemsAdapter?.refresh()
        compactItemsAdapter?.refresh()

        // A new listener is added on every resume and removes itself on its first call, so it
        // reacts to only one layout pass.
        binding.rootLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                binding.rootLayout.removeOnLayoutChangeListener(this)
                val originalWidth = right - left
                // The banner is resized only when this layout pass changed the root width, for
                // example on rotation; a layout with the same width keeps the current height.
                if (originalWidth != oldRight - oldLeft) {
                    // Banner height follows a 21:9 ratio of the new width
                    val convertPixel = (Utils.convertDpToPixel(32f, requireContext()).toInt() / 21.0 * 9.0).toInt()

                    binding.viewPager2.layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (originalWidth / 21.0 * 9.0).toInt() - convertPixel
                    )
                }
            }
        })
    }

    /**
     * Stops auto-advance while the fragment is hidden; onResume starts the same timer again.
     */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
        counter = 0
    }

    /**
     * Asks the server for recommended item ids for the current customer and fills recommendedItems
     * with the matching local items.
     */
    private fun fetchRecommendedProducts() {
        // Requires Utils.appSetting and its flag to be set; the !! throws when either is null.
        // When the engine is off, nothing is requested.
        if (!Utils.appSetting?.recommendationEngineEnabled!!)
            return

        if (Utils.customer == null)
            return

        // Shows the spinner and hides both the error view and the list while the request runs.
        binding.recommendedLoading.visibility = View.VISIBLE
        binding.recommendedLoadingError.visibility = View.GONE
        binding.recommendedResultsError.visibility = View.GONE

        // Every response is passed to the session error listener first, then the spinner is
        // hidden, whether or not items arrived.
        apiRequest.getRecommendedProducts(15, Utils.customer?.id!!, 0) { items, _, _, _, error ->
            conSessionErrorListener.onErrorResponse(error)
            binding.recommendedLoading.visibility = View.GONE

            // Ids with no local Item are dropped; the others keep the server's order. A null
            // result leaves the previous list untouched.
            if (items != null) {
                var productList = RealmList<Item>()
                items.forEach { id ->
                    val item = Item.getItemQuery(realm, id, false).findFirst()
                    item?.let {
                        productList.add(item)
                    }
                }

                // Refilled in place so the adapter created in prepareRecommendedProducts over this
                // same list shows the new items after refresh.
                recommendedItems.clear()
                recommendedItems.addAll(productList)
                recommendedItemsAdapter?.refresh()
            }
        }
    }

    /**
     * Same flow as fetchRecommendedProducts, but for popular items, using the popularLoading,
     * popularLoadingError and popularResults views.
     */
    private fun fetchPopularProducts() {
        if (!Utils.appSetting?.recommendationEngineEnabled!!)
            return

        if (Utils.customer == null)
            return

        binding.popularLoading.visibility = View.VISIBLE
        binding.popularLoadingError.visibility = View.GONE
        binding.popularResults.visibility = View.GONE

        apiRequest.getPopularProducts(15, Utils.customer?.id!!, 0) { items, _, _, _, error ->
            conSessionErrorListener.onErrorResponse(error)
            binding.popularLoading.visibility = View.GONE

            if (items != null) {
                var productList = RealmList<Item>()
                items.forEach { id ->
                    val item = Item.getItemQuery(realm, id, false).findFirst()
                    item?.let {
                        productList.add(item)
                    }
                }

                popularItems.clear()
                popularItems.addAll(productList)
                popularItemsAdapter?.refresh()
            }
        }
    }

    /**
     * Loads every TodayHeader into visuals, then, only when the banner block is visible, starts
     * the auto-advance timer, attaches the pager adapter and shows page dots for more than one
     * banner.
     */
    private fun prepareBanner() {
        // With no banners, visuals stays empty and the whole banner block is hidden below.
        banners = realm.where(TodayHeader::class.java).findAll()
        visuals.clear()
        banners?.let { banners ->
            banners.sort("sortOrder")?.sortedWith(
                compareByDescending {
                    // sortedWith is stable, so main banners come first and the rest keep the order
                    // returned by sort("sortOrder").
                    it.isMain
                }
            )?.let { sortedList ->
                visuals.addAll(sortedList)
            }
        }

        // The hidden block also stops the timer from being created, so later timer calls find it
        // null and do nothing.
        if (visuals.isEmpty()) {
            binding.rLayout.visibility = View.GONE
        } else {
            // When the layout starts with the block hidden, no timer, adapter or tabs are set up.
            if (binding.rLayout.visibility == View.VISIBLE) {
                // Ticks every 5 seconds; onFinish restarts it after 100 seconds, so the banner
                // keeps rotating until onPause cancels it.
                timer = object : CountDownTimer(100000, 5000) {
                    override fun onFinish() {
                        start()
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // The tick that finds counter at 0 only counts, so the page doesn't change
                        // on the first tick after a start or a page selection.
                        if (counter != 0)
                        {
                            val viewPager2CurrentItem = binding.viewPager2.currentItem + 1
                            // Wraps around at the end: with 3 visuals on page 2, next is 3, which
                            // equals the size, so the pager goes back to page 0.
                            if (viewPager2CurrentItem == visuals.size)
                                binding.viewPager2.currentItem = 0
                            else
                                binding.viewPager2.currentItem = viewPager2CurrentItem
                        }

                        counter++
                    }
                }.start()

                // Any page selection, by swipe or by the timer, sets counter to 0 so the next tick
                // only counts.
                binding.viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        counter = 0
                    }
                })

                // Created only once, over the visuals list that prepareBanner has just refilled.
                if (visualsAdapter == null) {
                    visualsAdapter = VisualsAdapter(false, visuals, requireContext()) { position ->
                        banners?.let { bannerList ->
                            val header = visuals[position] as TodayHeader
                            // The banner's dataType picks the target: an item detail, an items
                            // screen for a category value, or a campaign's lines.
                            if (header.dataType == TodayHeader.DATATYPE.ITEM.dataType)
                            {
                                // The item screen opens only when the item id in value exists in
                                // the application Realm; otherwise the tap does nothing.
                                val item = Item.getItemQuery(EdafApplication.realm!!, header.value, false)
                                if (item.count() > 0) {
                                    header.value?.let { it1 ->
                                        presentItemDetailScreenFromTodayFragment(it1)
                                    }
                                }
                            } else if (header.dataType == TodayHeader.DATATYPE.CATEGORY.dataType)
                            {
                                // The banner value is passed as is to the items screen.
                                header.value?.let { it1 -> presentItemsScreenFromTodayFragment(it1) }
                            } else if (header.dataType == TodayHeader.DATATYPE.PRE_ORDER_CAMPAIGN.dataType) {
                                val value = header.value
                                // Opens the campaign lines only when a PreOrderCampaignHeader with
                                // that number exists locally.
                                if (value != null && realm.where(PreOrderCampaignHeader::class.java).equalTo("no", value).findFirst() != null) {
                                    presentPreOrderCampaignLinesScreenFromTodayFragment(value)
                                }
                            }
                        }
                    }
                }

                binding.viewPager2.adapter = visualsAdapter
                binding.viewPager2.orientation = ViewPager2.ORIENTATION_HORIZONTAL

                // A single banner needs no page dots, so the tab indicator is shown only for two
                // or more visuals.
                if (visuals.size > 1)
                {
                    binding.tabLayout.visibility = View.VISIBLE
                    TabLayoutMediator(
                        binding.tabLayout, binding.viewPager2
                    ) { _, _ -> }.attach()
                } else {
                    binding.tabLayout.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows the horizontal strip of campaigns that have lines, in ascending sortOrder, or hides
     * the whole block when there are none.
     */
    private fun prepareCampaignHeaderList() {
        headerList = realm.where(PreOrderCampaignHeader::class.java)
            .sort("sortOrder", Sort.ASCENDING).findAll()
        campaignHeaderList.clear()
        if (!headerList.isNullOrEmpty())
        {
            // Campaigns without lines are skipped, so a campaign with zero lines never appears in
            // the strip.
            for (header in headerList as RealmResults<PreOrderCampaignHeader>) {
                if (header.getPreOrderCampaignLineSize() > 0)
                    campaignHeaderList.add(header)
            }

            // When every campaign is empty the block is hidden and the RecyclerView is left
            // without an adapter.
            if (campaignHeaderList.isEmpty()) {
                binding.preOrderCampaignHeaderList.visibility = View.GONE
                return
            } else {
                binding.preOrderCampaignHeaderList.visibility = View.VISIBLE

                // Created only once, over campaignHeaderList, which is refilled in place above.
                if (preOrderCampaignHeaderAdapter == null) {
                    preOrderCampaignHeaderAdapter = PreOrderHeaderAdapter(
                        requireActivity(),
                        realm,
                        campaignHeaderList,
                        1
                    ) { value ->
                        presentPreOrderCampaignLinesScreenFromTodayFragment(value)
                    }
                }
            }

            binding.rvPreOrderCampaignHeaders.layoutManager = LinearLayoutManager(
                requireActivity().applicationContext, LinearLayoutManager.HORIZONTAL, false)
            binding.rvPreOrderCampaignHeaders.adapter = preOrderCampaignHeaderAdapter
            snapHelperPreOrderCampaigns.attachToRecyclerView(binding.rvPreOrderCampaignHeaders)
        } else
            binding.preOrderCampaignHeaderList.visibility = View.GONE
    }

    /**
     * Fills campaignItems with the items that have promotions for the customer's price and
     * discount groups and shows them when any are found.
     */
    private fun prepareDiscountedItemList() {
        if (Utils.customer == null)
            return

        // Needs a logged-in customer, checked above; the ids come from the customer's id, price
        // group and discount group.
        val disCountedItemIds = PLLQueryHelper.getPromotionItemIds(Utils.customer!!.id, Utils.customer!!.priceGroup, Utils.customer!!.discountGroup)
        // Cleared on every call, so the list only reflects the promotions found in this pass.
        campaignItems.clear()
        if (disCountedItemIds.isNotEmpty()) {
            for (id in disCountedItemIds) {
                campaignItems.add(realm.where(Item::class.java).equalTo("id", id).findFirst())
            }
        }

        // The section is visible only when at least one promotion item was found.
        if (campaignItems.isNotEmpty()) {
            binding.campaignHeader.visibility = View.VISIBLE
            if (discountedItemsAdapter == null) {
                // The result is not used; the call only advances currentSection, so the new,
                // popular and recommended adapters created after it shift one step in the
                // BIG/SMALL alternation.
                getCompactCardViewType()
                discountedItemsAdapter = DiscountedItemsAdapter(requireContext(), realm, true, campaignItems) { item ->
                    presentItemDetailScreenFromTodayFragment(item.itemId!!)
                }
            }

            binding.rvDiscountedItems.layoutManager = LinearLayoutManager(
                this.activity, LinearLayoutManager.HORIZONTAL, false)
            binding.rvDiscountedItems.adapter = discountedItemsAdapter
            snapHelperDiscountedItems.attachToRecyclerView(binding.rvDiscountedItems)
        } else {
            binding.campaignHeader.visibility = View.GONE
        }
    }

    /**
     * Shows every item flagged isNew, ordered by sortOrderForNewItems and then by id as a
     * tie-breaker.
     */
    private fun prepareNewItemList() {
        val itemsTotal = Item.getItemsQuery(realm, false)?.equalTo("isNew", true)?.findAll()
        newItems.clear()
        // The !! requires the query to return results.
        newItems.addAll(itemsTotal?.sortedWith(compareBy({ it?.sortOrderForNewItems }, { it?.id }))!!)

        // The section appears only for a logged-in customer with at least one new item; otherwise
        // it is hidden.
        if (Utils.customer != null && newItems.isNotEmpty()) {
            binding.newProductHeader.visibility = View.VISIBLE
            // Created only once, so its card size is set by the first call to
            // getCompactCardViewType during the resume in which it is built.
            if (compactItemsAdapter == null) {
                compactItemsAdapter = CompactItemsAdapter(getCompactCardViewType(), requireContext(), realm, newItems,
                    { id, unitOfMeasureCode -> presentItemDetailScreenFromTodayFragment(id, unitOfMeasureCode) },
                    { })
            }

            binding.rvNewItems.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false)
            binding.rvNewItems.adapter = compactItemsAdapter
            snapHelperNewItems.attachToRecyclerView(binding.rvNewItems)
        } else
            binding.newProductHeader.visibility = View.GONE
    }

    /**
     * Toggles only the logo; the other sections size themselves elsewhere.
     */
    private fun prepareLayout()
    {
        // The logo is shown only on phones.
        val isPhone = !Utils.isTablet()
        binding.ivLogo.visibility = if (isPhone) View.VISIBLE else View.GONE
    }

    /**
     * Binds the popular list and shows the right state: offline error, no results, spinner or
     * list, depending on network and fetch state.
     */
    private fun preparePopularProducts() {
        if (!Utils.appSetting?.recommendationEngineEnabled!!)
            return

        if (Utils.customer == null)
            return

        binding.popularProductHeader.visibility = View.VISIBLE
        // Offline: an error replaces the list and the method returns before binding the adapter.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            binding.popularLoadingError.visibility = View.VISIBLE
            binding.popularLoading.visibility = View.GONE
            binding.popularResults.visibility = View.GONE
            binding.popularLoadingError.tvText.text = TranslationManager.translate("NotConnectedToInternetError")
            return
        }

        // An empty list with no spinner running means no fetch is pending, so NoResults is shown
        // instead of the list.
        if (popularItems.isEmpty() && binding.popularLoading.visibility == View.GONE) {
            binding.popularResults.visibility = View.GONE
            binding.popularLoadingError.visibility = View.VISIBLE
            binding.popularLoadingError.tvText.text = TranslationManager.translate("NoResults")
        }

        // Created only once, over popularItems, which fetchPopularProducts refills in place.
        if (popularItemsAdapter == null) {
            popularItemsAdapter = CompactItemsAdapter(getCompactCardViewType(), requireContext(), realm, popularItems,
                { id, unitOfMeasureCode -> presentItemDetailScreenFromTodayFragment(id, unitOfMeasureCode) },
                {
                    // When the adapter calls this, it hides the spinner and shows either NoResults
                    // for an empty list or the list itself.
                    binding.popularLoading.visibility = View.GONE
                    if (popularItems.isEmpty()) {
                        binding.popularResults.visibility = View.GONE
                        binding.popularLoadingError.visibility = View.VISIBLE
                        binding.popularLoadingError.tvText.text = TranslationManager.translate("NoResults")
                    } else {
                        binding.popularLoadingError.visibility = View.GONE
                        binding.popularResults.visibility = View.VISIBLE
                    }
                })
        }

        binding.popularResults.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false)
        binding.popularResults.adapter = popularItemsAdapter
        snapHelperPopularItems.attachToRecyclerView(binding.popularResults)
    }

    /**
     * Same flow as preparePopularProducts for the recommended list, where recommendedResultsError
     * is the RecyclerView that holds the items.
     */
    private fun prepareRecommendedProducts() {
        if (!Utils.appSetting?.recommendationEngineEnabled!!)
            return

        if (Utils.customer == null)
            return

        binding.recommendedItems.visibility = View.VISIBLE
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            binding.recommendedLoadingError.visibility = View.VISIBLE
            binding.recommendedLoading.visibility = View.GONE
            binding.recommendedResultsError.visibility = View.GONE
            binding.recommendedLoadingError.tvText.text = TranslationManager.translate("NotConnectedToInternetError")
            return
        }

        // An empty list with no spinner running shows NoResults and hides the list.
        if (recommendedItems.isEmpty() && binding.recommendedLoading.visibility == View.GONE) {
            binding.recommendedLoadingError.visibility = View.VISIBLE
            binding.recommendedResultsError.visibility = View.GONE
            binding.recommendedLoadingError.tvText.text = TranslationManager.translate("NoResults")
        }

        // Created only once, over recommendedItems, which fetchRecommendedProducts refills in
        // place.
        if (recommendedItemsAdapter == null) {
            recommendedItemsAdapter = CompactItemsAdapter(getCompactCardViewType(), requireContext(), realm, recommendedItems,
                { id, unitOfMeasureCode -> presentItemDetailScreenFromTodayFragment(id, unitOfMeasureCode) },
                {
                    // When the adapter calls this, it shows NoResults for an empty list, or
                    // otherwise hides the error and shows the list.
                    binding.recommendedLoading.visibility = View.GONE
                    if (recommendedItems.isEmpty()) {
                        binding.recommendedLoadingError.visibility = View.VISIBLE
                        binding.recommendedLoadingError.tvText.text = TranslationManager.translate("NoResults")
                    } else {
                        binding.recommendedLoadingError.visibility = View.GONE
                        binding.recommendedResultsError.visibility = View.VISIBLE
                    }
                })
        }

        // Binds the RecyclerView named recommendedResultsError to the recommended adapter with a
        // horizontal layout.
        binding.recommendedResultsError.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false)
        binding.recommendedResultsError.adapter = recommendedItemsAdapter
        snapHelperRecommendedItems.attachToRecyclerView(binding.recommendedResultsError)
    }

    /**
     * Alternates card sizes between sections by advancing currentSection on each call.
     */
    private fun getCompactCardViewType(): CardViewType {
        // Pre-increment: after the reset in onResume, the first call gives 1, so BIG, and the
        // second gives 2, so SMALL. With promotions present, the discounted list takes BIG, so new
        // items get SMALL, popular BIG and recommended SMALL.
        return if (++currentSection % 2  == 0) CardViewType.SMALL else CardViewType.BIG
    }
}
