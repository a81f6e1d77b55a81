/*
 * Lists the current customer's invoices for one status. createFilter stores the status and the
 * translated title in the arguments and also sets the tab title. onViewCreated then fetches the
 * invoices for that status and passes them to OrdersFragment.showHeaders for display.
 */
package com.aldatix.invoice

import android.os.Bundle
import android.view.View
import com.aldatix.managers.TranslationManager
import com.aldatix.order.OrdersFragment
import com.aldatix.shared.fragments.RowsFragment
import com.aldatix.shared.utils.Utils

/**
 * The customer's invoices of one status (a page of the invoices tab); a tap opens the invoice's lines
 * on the order details screen, without reorder.
 */
class InvoicesFragment : RowsFragment() {

    /**
     * value is the number sent to getInvoices, stored under the "status" argument.
     */
    enum class InvoiceStatus(val value: Int) {
        Open(0),
        Closed(1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a stored customer no request is made.
        val customerId = Utils.getCustomer()?.id ?: return
        // The fragment must have arguments, as createFilter gives it. A message from the response
        // replaces the default empty text, and a null invoice list is shown as empty.
        apiRequest.getInvoices(customerId, requireArguments().getInt(kStatus)) { invoices, message, _ ->
            OrdersFragment.showHeaders(this, invoices.orEmpty(), message ?: TranslationManager.translate("YouDoNotHaveAnyInvoices"), true)
        }
    }

    companion object {
        private const val kStatus = "status"

        fun createFilter(status: InvoiceStatus): InvoicesFragment = InvoicesFragment().apply {
            // One title serves both as the fragment title argument and as the tab label.
            val title = TranslationManager.translate(if (status == InvoiceStatus.Open) "OpenInvoices" else "ClosedInvoices")
            arguments = Bundle().apply {
                putInt(kStatus, status.value)
                putString(kFragmentTitle, title)
            }
            tabTitle = title
            embeddedInPhoneUIHolder = true
        }
    }
}
