/*
 * Lists pre-order campaign headers that have at least one line, and opens a campaign's lines
 * screen by its number when one is tapped. The list is built once in onCreateView from a filtered
 * copy of the Realm headers. It is laid out as a single column on phones and as a grid on tablets.
 * Basket updates are ignored.
 */
package com.aldatix.preordercampaigns.fragment

import app.basket.ui.PreOrderHeaderAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentPreOrderCampaignLinesScreenFromPreOrderCampaignsFragment
import com.aldatix.models.PreOrderCampaignHeader
import com.aldatix.shared.utils.Utils

class PreOrderCampaignsFragment: BaseFragment() {
    private fun populateCampaignList(v: View) {
        val allHeaders = realm.where(PreOrderCampaignHeader::class.java).findAll()
        // Only campaigns that have lines are listed
        val headers = allHeaders.filter { it.getPreOrderCampaignLineSize() > 0 }
        val campaignListView: RecyclerView = v.findViewById(R.id.recyclerView)
        // The filtered headers form a plain list fixed when the view is created, so campaigns that
        // gain or lose lines later show up only when the view is built again.
        val preOrderHeaderAdapter =
            PreOrderHeaderAdapter(
                requireActivity(),
                realm,
                headers,
                2
            ) { campaignNo: String -> presentPreOrderCampaignLinesScreenFromPreOrderCampaignsFragment(campaignNo) }
        val columnCountGridView = Utils.getColumnCountGridView()
        this.gridLayoutManager = GridLayoutManager(activity, columnCountGridView)
        // Phones get a single-column list; tablets use the grid with the column count from Utils.
        if (!Utils.isTablet()) {
            campaignListView.layoutManager = LinearLayoutManager(requireActivity().applicationContext)
        } else {
            campaignListView.layoutManager = gridLayoutManager
        }
        campaignListView.adapter = preOrderHeaderAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.preodercampaigns_list, container, false)
        setTitle(TranslationManager.translate("PreorderCampaigns"))
        populateCampaignList(v)
        return v
    }

    override fun onResume() {
        super.onResume()
        prepareListByTablet {  }
    }

    /**
     * Left empty, so basket updates leave this list unchanged.
     */
    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {
    }
}
