/*
 * Dialog that lists the basket lines whose actual price has changed, sorted by line number. It
 * closes itself when there are none. Views are bound in onCreateView and then filled in. When the
 * basket is updated, the list is redrawn. If that fails, it is rebuilt from the basket, keeping
 * the first visible row as the scroll position.
 */
package com.aldatix.basket.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldatix.R
import com.aldatix.base.BaseDialogFragment
import com.aldatix.basket.SalesLineListAdapter
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.SalesLine
import databinding.PriceUpdatedSalesLinesDialogBinding

class PriceUpdatedSalesLinesDialogFragment : BaseDialogFragment(), SalesLineListAdapter.ActionListener {
    private var binding: PriceUpdatedSalesLinesDialogBinding? = null
    private var adapter: SalesLineListAdapter? = null
    /**
     * Only non-zero after a failed refresh; it tells prepareRecyclerView where to scroll the
     * rebuilt list.
     */
    private var currentScrollPosition = 0

    private fun addClickListeners() {
        binding?.closeButton?.setOnClickListener {
            dismiss()
        }
    }

    private fun prepareRecyclerView() {
        // Each call takes a fresh snapshot of the changed lines. An adapter built from it does not
        // follow later basket changes until this method runs again.
        val list = BasketManager.getSalesHeader().getActualPriceChangedLines()
            .sortedBy { it.lineNo }
        if(list.isNotEmpty()) {
            val linearLayoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            binding?.recyclerView?.layoutManager = linearLayoutManager
            adapter = SalesLineListAdapter(requireActivity(), realm, list)
            adapter!!.delegate = this
            binding?.recyclerView?.adapter = adapter
            // Position 0 is already the top of the list, so no scroll is needed.
            if (currentScrollPosition != 0) {
                binding?.recyclerView?.scrollToPosition(currentScrollPosition)
            }
        } else{
            // With no changed lines the dialog closes, even when this runs during onCreateView.
            this.dismiss();
        }
    }

    private fun setTexts() {
        binding?.title?.text = TranslationManager.translate("PriceChangedHeader")
        binding?.noResult?.tvText?.text = TranslationManager.translate("ThereAreNoPriceChangedItemsInYourCart")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = PriceUpdatedSalesLinesDialogBinding.bind(
            inflater.inflate(
                R.layout.price_updated_sales_lines_dialog, container,
                false
            )
        )
        setTexts()
        addClickListeners()
        prepareRecyclerView()
        return binding!!.root
    }

    override fun onLinePressed(salesLine: SalesLine) {
    }

    override fun onDeletePressed(salesLine: SalesLine) {
        // Only redraws the list; the lines themselves are not reloaded here.
        adapter?.notifyDataSetChanged()
    }

    override fun onItemPressed(salesLine: SalesLine) {
    }

    override fun onReceivedBasketUpdated() {
        try {
            // Touching each line's Realm is a check only; the result is discarded. Any exception
            // it raises sends control to the rebuild below.
            adapter?.getSalesLines()?.map { it.getRealm() }
            adapter?.notifyDataSetChanged()
        } catch (ex: java.lang.Exception) {
            // On failure the list is rebuilt, keeping the scroll position
            currentScrollPosition =
                (binding?.recyclerView?.layoutManager as? LinearLayoutManager)
                    ?.findFirstVisibleItemPosition() ?: 0
            prepareRecyclerView()
        }
    }

    companion object {
        fun newInstance(): PriceUpdatedSalesLinesDialogFragment {
            return PriceUpdatedSalesLinesDialogFragment()
        }
    }
}
