/*
 * Lists either the customer's sent orders or the lines of one posted document, chosen by whether
 * the params carry a posted header. Headers come from getOrdersByCustomer and are shown by the
 * shared showHeaders, whose tap opens the details screen with that header. Lines come from the
 * invoice or order details request and are shown through a single completion. The Reorder button
 * passes all of those lines to BasketManager.importProducts, which reports back through a
 * callback.
 */
package com.aldatix.order

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.android.volley.VolleyError
import com.aldatix.R
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemDetailScreenFromOrderDetailsFragment
import com.aldatix.managers.presentOrderDetailsScreenFromPhoneUIHolderFragment
import com.aldatix.models.PostedHeader
import com.aldatix.models.PostedHeaderType
import com.aldatix.models.PostedLine
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter.Row
import com.aldatix.shared.fragments.RowsFragment
import com.aldatix.shared.utils.Utils

/**
 * The customer's sent orders (a page of the orders tab); a tap opens the order. With a posted header in
 * its params (the order details screen) it lists the lines of that order or invoice, which "Reorder"
 * adds to the basket unless the params limit the screen's functions.
 */
class OrdersFragment : RowsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a current customer nothing is requested, and the screen stays empty.
        val customerId = Utils.getCustomer()?.id ?: return
        val params = getParams()
        val header = params?.postedHeader
        // No header in the params means the list mode.
        if (header == null) {
            loadOrders(customerId)
            return
        }
        setTitle(params.title)
        // A single completion serves both requests: null lines show as an empty list, and
        // reordering is offered unless the functions are limited.
        val completion = { lines: List<PostedLine>?, message: String?, _: VolleyError? ->
            showLines(lines.orEmpty(), message, !params.limitedFunctionality)
        }
        // Invoice details also take the header's status; order details take only the id.
        if (header.postedHeaderType == PostedHeaderType.TypeInvoice) {
            apiRequest.getInvoiceDetails(customerId, header.id!!, header.status, completion)
        } else {
            apiRequest.getOrderDetails(customerId, header.id!!, completion)
        }
    }

    private fun loadOrders(customerId: String) {
        // When the server sends no message, the translated "no orders" text is shown for an empty
        // list.
        apiRequest.getOrdersByCustomer(customerId) { orders, message, _ ->
            showHeaders(this, orders.orEmpty(), message ?: TranslationManager.translate("YouDoNotHaveAnyOrders"), false)
        }
    }

    private fun showLines(lines: List<PostedLine>, message: String?, reorder: Boolean) {
        // Each row shows the description, then the quantity followed by the unit code.
        showRows(lines.map { Row(it.description, "${Utils.getDoubleToShow(it.quantity.toDouble())} ${it.unitOfMeasureCode}") }, message) {
            // The tap opens the item's details in the line's unit, or with an empty code when the
            // line has none.
            presentItemDetailScreenFromOrderDetailsFragment(lines[it].itemId!!, lines[it].unitOfMeasureCode ?: "")
        }
        // A fragment whose view is gone returns here, after the rows are set but before the
        // button.
        val button = view?.findViewById<Button>(R.id.listActionButton) ?: return
        // The button is hidden when reordering is off or there is nothing to reorder.
        button.visibility = if (reorder && lines.isNotEmpty()) View.VISIBLE else View.GONE
        button.text = TranslationManager.translate("Reorder")
        button.setOnClickListener {
            // Every listed line is sent at once; a snackbar reports success and a toast shows the
            // failure's message.
            BasketManager.importProducts(lines, object : BasketCallback {
                override fun onSuccess(message: String?) {
                    dialogManager2.showSnackBar(TranslationManager.translate("AddedToBasketMessage"))
                }

                override fun onFailure(failure: BasketManager.BasketResult) {
                    dialogManager2.showToast(failure.message, TranslationManager.translate("Close"), true, true)
                }
            })
        }
    }

    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {}

    companion object {
        /**
         * The same translated title serves as the fragment argument and the tab label; the flag
         * marks it as a page inside the phone UI holder.
         */
        fun create(): OrdersFragment = OrdersFragment().apply {
            val title = TranslationManager.translate("Orders")
            arguments = Bundle().apply { putString(kFragmentTitle, title) }
            tabTitle = title
            embeddedInPhoneUIHolder = true
        }

        /** Rows of posted orders or invoices (number, date and amount); a tap opens the document's lines. */
        fun showHeaders(fragment: RowsFragment, headers: List<PostedHeader>, emptyText: String?, limitedFunctionality: Boolean) {
            // The date keeps its first ten characters, the day part of yyyy-MM-ddTHH:mm:ss, and
            // the amount follows after two spaces.
            fragment.showRows(headers.map { Row(it.id, "${it.date?.take(10)}  ${Utils.getMoney(it.amount)}") }, emptyText) {
                // A header without an id is passed with an empty id.
                fragment.presentOrderDetailsScreenFromPhoneUIHolderFragment(headers[it], headers[it].id ?: "", limitedFunctionality)
            }
        }
    }
}
