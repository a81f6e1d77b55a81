/*
 * Binds the fragment_today layout onto an existing view, resolving its views by id in the
 * constructor. Besides the logo, empty view, tab layout and pager, the home page has five
 * sections: pre-order campaigns, discounted, new, popular and recommended items. Each section has
 * a container and a SectionHeaderView, and each has a list of results. The popular and recommended
 * sections also carry a loading view and an error view.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.aldatix.R
import com.aldatix.libraries.ui.components.symbols.EdfComponentContentNoResult
import com.aldatix.shared.views.SectionHeaderView
import com.google.android.material.tabs.TabLayout

/** View binding of layout fragment_today. */
class FragmentTodayBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Every lookup is eager, so an id dropped from the layout throws as soon as bind is called,
     * not when the field is first used.
     */
    val rootLayout: View = rootView.findViewById(R.id.rootLayout)
    val ivLogo: ImageView = rootView.findViewById(R.id.ivLogo)
    val empty: EdfComponentContentNoResult = rootView.findViewById(R.id.empty)
    val rLayout: RelativeLayout = rootView.findViewById(R.id.rLayout)
    val viewPager2: ViewPager2 = rootView.findViewById(R.id.viewPager2)
    val tabLayout: TabLayout = rootView.findViewById(R.id.tabLayout)

    /**
     * Each section container is a plain View, paired with the header and list fields that follow
     * it.
     */
    val preOrderCampaignHeaderList: View = rootView.findViewById(R.id.preOrderCampaignHeaderList)
    val preOrderCampaignsHeader: SectionHeaderView = rootView.findViewById(R.id.preOrderCampaignsHeader)
    val rvPreOrderCampaignHeaders: RecyclerView = rootView.findViewById(R.id.rvPreOrderCampaignHeaders)

    val campaignHeader: View = rootView.findViewById(R.id.campaignHeader)
    val discountedItemsHeader: SectionHeaderView = rootView.findViewById(R.id.discountedItemsHeader)
    val rvDiscountedItems: RecyclerView = rootView.findViewById(R.id.rvDiscountedItems)

    val newProductHeader: View = rootView.findViewById(R.id.newProductHeader)
    val newItemsHeader: SectionHeaderView = rootView.findViewById(R.id.newItemsHeader)
    val rvNewItems: RecyclerView = rootView.findViewById(R.id.rvNewItems)

    val popularProductHeader: View = rootView.findViewById(R.id.popularProductHeader)
    val popularItemsHeader: SectionHeaderView = rootView.findViewById(R.id.popularItemsHeader)
    /**
     * Loading, error and result views of a section are separate fields, and nothing in this
     * binding sets their visibility.
     */
    val popularLoading: View = rootView.findViewById(R.id.popularLoading)
    val popularLoadingError: EdfComponentContentNoResult = rootView.findViewById(R.id.popularLoadingError)
    val popularResults: RecyclerView = rootView.findViewById(R.id.popularResults)

    val recommendedItems: View = rootView.findViewById(R.id.recommendedItems)
    val recommendedItemsHeader: SectionHeaderView = rootView.findViewById(R.id.recommendedItemsHeader)
    val recommendedLoading: View = rootView.findViewById(R.id.recommendedLoading)
    val recommendedLoadingError: EdfComponentContentNoResult = rootView.findViewById(R.id.recommendedLoadingError)
    val recommendedResultsError: RecyclerView = rootView.findViewById(R.id.recommendedResultsError)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Wraps an already inflated view and inflates nothing itself.
         */
        fun bind(view: View): FragmentTodayBinding = FragmentTodayBinding(view)
    }
}
