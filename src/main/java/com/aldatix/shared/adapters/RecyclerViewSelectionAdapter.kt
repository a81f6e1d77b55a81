package com.aldatix.shared.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * List of selectable rows, each showing its overline above its title; a tap hands the row to
 * onSelect.
 */
class RecyclerViewSelectionAdapter(
    private val items: List<SelectionItem>,
    private val onSelect: (SelectionItem) -> Unit
) : RecyclerView.Adapter<RecyclerViewSelectionAdapter.ViewHolder>() {

    interface SelectionItem {
        val title: String?
        val overLine: String?
    }

    /** A plain row; rows are told apart by identity, so a screen finds what a tapped row stands for by its index. */
    class Row(override val title: String?, override val overLine: String?) : SelectionItem

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val overLine: TextView = view.findViewById(android.R.id.text1)
        val title: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.overLine.text = item.overLine
        holder.title.text = item.title
        holder.itemView.setOnClickListener { onSelect(item) }
    }

    override fun getItemCount() = items.size
}
