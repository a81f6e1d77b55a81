/*
 * Binds SalesLine records to rows inflated from parked_order_line_row and sends row taps to one
 * optional Listener set through setListener. updateItems replaces the whole list and redraws every
 * row.
 */
package com.aldatix.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.Item
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.Utils
import io.realm.Realm

/**
 * Rows of a parked order's lines: item, quantity with unit, and price; a tap on a row reports its
 * item and unit to the [Listener].
 */
class ParkedOrderLinesAdapter(
    private val realm: Realm,
    private var lines: List<SalesLine>,
    private val context: Context
) : RecyclerView.Adapter<ParkedOrderLinesAdapter.ViewHolder>() {

    interface Listener {
        fun onClickItemArea(item: Item, unitOfMeasureCode: String)
    }

    /**
     * Null until setListener is called, so taps before then do nothing.
     */
    private var listener: Listener? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.lineItemName)
        val quantity: TextView = view.findViewById(R.id.lineQuantity)
        val price: TextView = view.findViewById(R.id.linePrice)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    @Suppress("NotifyDataSetChanged")
    fun updateItems(lines: List<SalesLine>) {
        // The new list replaces the old one outright and every row is redrawn, since no per-row
        // change is worked out.
        this.lines = lines
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.parked_order_line_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val line = lines[position]
        holder.name.text = line.item?.itemName
        // Shows the formatted quantity, a space, then the unit code, or an empty code when the
        // line has no unit.
        holder.quantity.text = "${Utils.getDoubleToShow(line.quantity)} ${line.unitOfMeasure?.code ?: ""}"
        holder.price.text = Utils.getMoney(line.actualPrice)
        holder.itemView.setOnClickListener {
            // A line with no item reports nothing on tap, and a missing unit is reported as an
            // empty code.
            line.item?.let { listener?.onClickItemArea(it, line.unitOfMeasure?.code ?: "") }
        }
    }

    override fun getItemCount(): Int = lines.size
}
