/*
 * Shows a fixed list of sales lines as basket rows, using one of two layouts. The view type comes
 * from parentLineNo and also picks the layout in onCreateViewHolder. Each bind looks up the line's
 * pre-order campaign line in Realm and hands it to LineViewHolder.bind. Only main lines get tap
 * listeners, and those listeners report to the delegate.
 */
package com.aldatix.basket

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.viewHolder.LineViewHolder
import io.realm.Realm

/**
 * The rows of a given list of sales lines (e.g. the lines whose price changed), in the list's
 * order; line, item and remove taps go to [delegate]. Deposit lines show as deposit rows.
 */
class SalesLineListAdapter(val context: Activity, val realm: Realm, private val salesLines: List<SalesLine>) :
    RecyclerView.Adapter<LineViewHolder>() {
    var delegate: ActionListener? = null

    fun getSalesLines(): List<SalesLine> = salesLines

    override fun getItemCount(): Int = salesLines.size

    /**
     * parentLineNo 0 marks a top-level line, and any other value marks a deposit attached to a
     * parent. For example, parentLineNo 3 gives a Deposit row.
     */
    override fun getItemViewType(position: Int): Int =
        if (salesLines[position].parentLineNo == 0) LineViewHolder.ViewType.Line.value else LineViewHolder.ViewType.Deposit.value

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        val layout = if (viewType == LineViewHolder.ViewType.Line.value) R.layout.cart_line_item else R.layout.cart_line_deposit_item
        return LineViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        val salesLine = salesLines[position]
        // The query runs on every bind, on the thread that owns realm. findFirst gives null when
        // the line has no matching campaign line, and that null is passed on to bind.
        val preOrderCampaignLine = realm.where(PreOrderCampaignLine::class.java)
            .equalTo("lineNo", salesLine.preOrderCampaignLineNo)
            .and()
            .equalTo("headerNo", salesLine.preOrderCampaignNo)
            .findFirst()
        holder.bind(salesLine, context, preOrderCampaignLine, holder.itemViewType, realm)
        // Deposit rows are display-only, so listener setup stops here for them.
        if (holder.itemViewType != LineViewHolder.ViewType.Line.value) return

        // A managed Realm object becomes invalid once it is deleted, so a tap on a line removed
        // since binding is ignored instead of reaching the delegate.
        holder.removeItemButton?.setOnClickListener { if (salesLine.isValid) delegate?.onDeletePressed(salesLine) }
        holder.itemClickArea?.setOnClickListener { if (salesLine.isValid) delegate?.onItemPressed(salesLine) }
        holder.lineDetailLayout?.setOnClickListener { if (salesLine.isValid) delegate?.onLinePressed(salesLine) }
    }

    interface ActionListener {
        fun onLinePressed(salesLine: SalesLine)
        fun onDeletePressed(salesLine: SalesLine)
        fun onItemPressed(salesLine: SalesLine)
    }
}
