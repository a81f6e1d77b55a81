/*
 * Shows the lines of one pre-order campaign, chosen by the header number in the navigation
 * arguments, and opens an item's detail screen when a line is tapped. When that number is
 * non-empty, onCreateView runs prepareCampaignLineList. It looks up the header and loads its lines
 * in sortOrder. It keeps a line only if its item is visible and its unit of measure passes the
 * base-unit rule, then sets up the adapter and a phone or tablet layout. A broadcast receiver
 * registered in onViewCreated and unregistered in onDestroy redraws the list when favorites
 * change. Basket updates redraw it only on tablets.
 */
package com.aldatix.preordercampaigns.fragment

import app.basket.ui.PreOrderCampaignAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemDetailScreenFromPreOrderCampaignLinesFragment
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.shared.utils.GridSpacingItemDecoration
import com.aldatix.shared.utils.Utils
import io.realm.Sort
import navargs.CampaignLinesFragmentArgs

class PreOrderCampaignLinesFragment: BaseFragment() {

    private val args: CampaignLinesFragmentArgs by navArgs()

    /**
     * Kept so the view inflated in onCreateView can be passed to the list setup and returned.
     */
    var rootView: View? = null
    private var campaignHeaderNo: String? = null
    /**
     * Stays null until prepareCampaignLineList runs, so the refresh calls below do nothing before
     * then.
     */
    var adapter: PreOrderCampaignAdapter? = null

    private fun prepareCampaignLineList(v: View, campaignHeaderNo: String) {
        val campaignHeader = realm.where(PreOrderCampaignHeader::class.java).equalTo("no", campaignHeaderNo).findFirst()
        // A missing header leaves the screen without building the list.
        if (campaignHeader == null) {
            findNavController().popBackStack()
            return
        }
        // Replaces the generic title set in onCreateView with the campaign's own name.
        this.setTitle(campaignHeader?.name)
        val campaignLines = realm.where(PreOrderCampaignLine::class.java)
            .equalTo("headerNo", campaignHeaderNo)
            .sort("sortOrder", Sort.ASCENDING)
            .findAll()
        val filteredList: MutableList<PreOrderCampaignLine> = mutableListOf()
        campaignLines.forEach { line ->
            val item = realm.where(Item::class.java).equalTo("id", line.itemId).and().equalTo("isHidden", false).findFirst()
            item?.let { it ->
                val filteredUnitOfMeasures = it.itemUnitOfMeasures!!.filter { it.code == line.unitOfMeasureCode }
                // The line is added once for each of the item's units of measure that has the
                // line's code. No match drops the line, and two matches add it twice.
                filteredUnitOfMeasures.forEach { unitOfMeasure ->
                    // Base unit lines are only shown when base unit sales are allowed or the base unit is also the sales unit
                    if (Utils.appSetting?.baseUnitOfMeasureSalesAllowed!! || (it.objBaseUnitOfMeasure?.code != line.unitOfMeasureCode || (it.objSalesunitOfMeasure?.code == it.objBaseUnitOfMeasure?.code)))
                    // For example, with base unit sales not allowed, base unit PCS and sales unit
                    // BOX, a BOX line is kept and a PCS line is dropped. If base and sales unit
                    // are both PCS, a PCS line is kept.
                    filteredList.add(line)
                }
            }
        }
        // Here the adapter and layout are still built after leaving.
        if (filteredList.isEmpty()) {
            findNavController().popBackStack()
        }

        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Tapping a line opens item detail with the line's item id, header number and line number.
        this.adapter = PreOrderCampaignAdapter(filteredList, realm, requireActivity()) { item: PreOrderCampaignLine ->
            presentItemDetailScreenFromPreOrderCampaignLinesFragment(item.itemId.toString(), item.headerNo.toString(), item.lineNo)
        }
        val campaignLineListView: RecyclerView = v.findViewById(R.id.recyclerView)
        val columnCountGridView = Utils.getColumnCountGridView()
        this.gridLayoutManager = GridLayoutManager(activity, columnCountGridView)
        // Phones get a single-column list. Tablets get a grid with that column count and spacing
        // taken from the grid_spacing dimension.
        if (!Utils.isTablet()) {
            campaignLineListView.layoutManager = LinearLayoutManager(requireActivity().applicationContext)
        } else {
            val spacingInPixels = resources.getDimensionPixelSize(R.dimen.grid_spacing)
            campaignLineListView.addItemDecoration(GridSpacingItemDecoration(Utils.getColumnCountGridView(), spacingInPixels, true, 0))
            campaignLineListView.layoutManager = gridLayoutManager
        }
        campaignLineListView.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.preodercampaigns_list, container, false)
        setTitle(TranslationManager.translate("PreorderCampaigns"))
        this.campaignHeaderNo = args.params.headerNo
        // A null or empty header number leaves the inflated layout with no list and no adapter.
        if (campaignHeaderNo?.isNotEmpty() == true) {
            campaignHeaderNo?.let {
                prepareCampaignLineList(rootView!!, it)
            }
        }
        return rootView
    }

    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {
        // Only tablets redraw on basket changes.
        if (Utils.isTablet()) {
            adapter?.notifyDataSetChanged()
        }
    }

    override val fragmentTag: String get() {
        return "PreOrderCampaignsFragment"
    }

    override fun onResume() {
        super.onResume()
        prepareListByTablet {  }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the FavoritesChanged action is handled; it redraws rows from the already
            // filtered list without running the filter again.
            if (intent.action == "FavoritesChanged") {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IntentFilter().apply {
            addAction("FavoritesChanged")
        }.also {
            // Registered with the host context, so it keeps receiving until onDestroy unregisters
            // it.
            ContextCompat.registerReceiver(requireContext(),
                broadcastReceiver, it, ContextCompat.RECEIVER_EXPORTED)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered, and requireContext throws
        // once the fragment is detached; both cases are caught and only logged.
        try {
            requireContext().unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
