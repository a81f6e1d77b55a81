/*
 * Shows the basket's sales lines in a RecyclerView, ordered by line number, and forwards taps on
 * them to a listener. Lines whose parentLineNo is 0 use the main line layout; all other lines use
 * the deposit layout. While binding, each row also looks up its matching pre-order campaign line
 * in Realm. The delegate must be set before taps can reach anyone; until then taps do nothing.
 */
package com.aldatix.basket

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.managers.BasketManager
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.viewHolder.LineViewHolder
import io.realm.Realm

class SalesLinesAdapter(val context: Activity, val realm: Realm) :
    RecyclerView.Adapter<LineViewHolder>() {
    var delegate: ActionListener? = null

    /**
     * Re-read and re-sorted on every access, so item count, view type and binding all follow the
     * current basket contents. This holds even when the adapter was not notified.
     */
    private val salesLines: List<SalesLine>
        get() = BasketManager.salesLines.sortedBy { it.lineNo }

    override fun getItemCount(): Int {
        return salesLines.size
    }

    override fun getItemViewType(position: Int): Int{
        // For example, a line with parentLineNo 0 gets the Line type; a line with parentLineNo 3
        // gets the Deposit type.
        return when(salesLines[position].parentLineNo){
            0 -> LineViewHolder.ViewType.Line.value
            else -> LineViewHolder.ViewType.Deposit.value
        }
    }

    fun getSalesLineId(position: Int): String{
        // Throws if the line at this position has a null id.
        return salesLines[position].id!!
    }
    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        val salesLine = salesLines[position]
        // Matches on both the campaign line number and its header number; findFirst gives null
        // when no campaign line matches, and that null is passed to bind.
        val preOrderCampaignLine = realm.where(PreOrderCampaignLine::class.java)
            .equalTo("lineNo", salesLine.preOrderCampaignLineNo)
            .and()
            .equalTo("headerNo", salesLine.preOrderCampaignNo)
            .findFirst()

        holder.bind(salesLine, context,preOrderCampaignLine, holder.itemViewType, realm)

        // Deposit rows get no click handlers at all.
        if(holder.itemViewType == LineViewHolder.ViewType.Line.value){
            holder.removeItemButton?.setOnClickListener(View.OnClickListener {
                // Clears its own listener on the first tap, so a double tap cannot send two
                // deletes for the same row before it is rebound.
                holder.removeItemButton!!.setOnClickListener(null)
                // isValid guards against handing the delegate a Realm object that has already been
                // deleted.
                if (salesLine.isValid) {
                    delegate?.onDeletePressed(salesLine)
                }
            })

            holder.itemClickArea?.setOnClickListener(View.OnClickListener {
                if (salesLine.isValid) {
                    delegate?.onItemPressed(salesLine)
                }
            })

            holder.lineDetailLayout?.setOnClickListener(View.OnClickListener {
                if (salesLine.isValid) {
                    delegate?.onLinePressed(salesLine)
                }
            })

            // Taps on the campaign info area go to the same onLinePressed callback as taps on the
            // line detail area.
            holder.layoutCampaignInfo.setOnClickListener(View.OnClickListener {
                if (salesLine.isValid) {
                    delegate?.onLinePressed(salesLine)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        // The viewType here is the value chosen by getItemViewType, so any value other than Line
        // gets the deposit layout.
        return if(viewType == LineViewHolder.ViewType.Line.value) {
            LineViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cart_line_item,
                    parent,
                    false
                )
            )
        } else {
            LineViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cart_line_deposit_item,
                    parent,
                    false
                )
            )
        }
    }

    interface ActionListener {
        fun onDeletePressed(line: SalesLine)
        fun onItemPressed(line: SalesLine)
        fun onLinePressed(line: SalesLine)
    }
}
