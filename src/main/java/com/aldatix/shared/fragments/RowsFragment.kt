package com.aldatix.shared.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.libraries.ui.components.symbols.EdfComponentContentNoResult
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

/**
 * A screen made of a list of rows (fragment_list): the rows, or the empty text when there are none; a
 * tap hands over the index of the row.
 */
abstract class RowsFragment : BaseFragment() {
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var emptyView: EdfComponentContentNoResult

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        emptyView = view.findViewById(R.id.emptyView)
    }

    /** Does nothing once the view is gone (an answer that comes late). */
    fun showRows(rows: List<RecyclerViewSelectionAdapter.Row>, emptyText: String?, onSelect: (Int) -> Unit) {
        if (view == null) return
        recyclerView.adapter = RecyclerViewSelectionAdapter(rows) { onSelect(rows.indexOf(it)) }
        emptyView.tvText.text = emptyText
        emptyView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {}
}
