/*
 * Feeds parked SalesHeader rows into a RecyclerView. loadData takes the Realm query results and
 * redraws every row. onBindViewHolder looks up each order's customer in the Realm held by the
 * adapter. Taps go to the public delegate, which may be null.
 */
package com.aldatix.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.utils.Utils
import io.realm.Realm
import io.realm.RealmResults

/**
 * Rows of parked orders: customer, date and amount; a tap hands the order to the [delegate].
 */
class ParkedOrdersAdapter(private val realm: Realm) : RecyclerView.Adapter<ParkedOrdersAdapter.ViewHolder>() {

    interface Delegate {
        fun onClickChangeParkState(salesHeader: SalesHeader?)
    }

    var delegate: Delegate? = null
    /**
     * Starts empty, so no rows show until loadData is called.
     */
    private var orders: List<SalesHeader> = emptyList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val customer: TextView = view.findViewById(R.id.orderCustomer)
        val date: TextView = view.findViewById(R.id.orderDate)
        val amount: TextView = view.findViewById(R.id.orderAmount)
    }

    @Suppress("NotifyDataSetChanged")
    fun loadData(orders: RealmResults<SalesHeader>) {
        this.orders = orders
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.parked_order_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = orders[position]
        // Shows the customer's name when that customer is found in the Realm with a name, else the
        // raw customerId; a null id leaves the field blank.
        holder.customer.text = order.customerId?.let { Customer.getCustomer(realm, it)?.name } ?: order.customerId
        // A null date leaves the field empty.
        holder.date.text = order.date?.let { Utils.orderDateFormat.format(it) }
        holder.amount.text = Utils.getMoney(order.amount)
        // The tapped order is passed on as it is; with no delegate set, the tap is ignored.
        holder.itemView.setOnClickListener { delegate?.onClickChangeParkState(order) }
    }

    override fun getItemCount(): Int = orders.size
}
