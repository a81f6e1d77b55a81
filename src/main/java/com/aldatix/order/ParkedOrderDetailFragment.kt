/*
 * Shows a parked sales order's lines from the local Realm store and lets the user continue that
 * order into a basket. onCreateView reads the header id from the navigation args and leaves the
 * screen if the header or its lines are missing. It then wires the continue button and calls
 * checkUpdatedPriceFromServer, which runs the price check and then calls loadOrRefreshData. That
 * method fetches the lines, filters and sorts them into parkedOrderLines, feeds the adapter and
 * recomputes the total, and a swipe repeats both steps. Continuing runs the customer checks in the
 * button handler, then validateCustomer picks a basket header and continueParkedOrder asks the
 * server to continue the order before the success callback runs.
 */
package com.aldatix.order

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.libraries.ui.components.symbols.EdfActionLayout
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemDetailScreenFromParkedOrderDetailFragment
import com.aldatix.models.Customer
import com.aldatix.models.Direction
import com.aldatix.models.Item
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesHeader
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import databinding.FragmentParkedOrderDetailBinding

/**
 * Acts as the lines adapter's listener, so a tap on an item area opens that item's detail screen.
 */
class ParkedOrderDetailFragment : BaseFragment(), ParkedOrderLinesAdapter.Listener {
    private lateinit var adapter: ParkedOrderLinesAdapter
    /**
     * Set from the navigation args in onCreateView. The later non-null assertions rely on the
     * early return there, which rejects a null or empty id.
     */
    private var salesHeaderId: String? = ""
    /**
     * Holds only the lines kept by the parent filter in loadOrRefreshData. It is cleared and
     * refilled on each successful load, and the adapter receives a sorted copy.
     */
    private val parkedOrderLines = ArrayList<SalesLine>()
    private lateinit var binding: FragmentParkedOrderDetailBinding
    private val args: ParkedOrderDetailFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appBar?.layoutDivider?.visibility = View.VISIBLE

        // The snackbar appears only on first creation, not when the fragment is recreated from
        // saved state.
        if (savedInstanceState == null) {
            dialogManager2.showSnackBar(
                TranslationManager.translate("ItemsMayUpdated"),
                TranslationManager.translate("Close")
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_parked_order_detail, container, false)
        binding = FragmentParkedOrderDetailBinding.bind(rootView)


        salesHeaderId = args.params.salesHeaderId
        title = args.params.title

        // The inflated view is still returned after popping, because onCreateView must return a
        // non-null View.
        if (salesHeaderId.isNullOrEmpty()) {
            findNavController().popBackStack()
            return rootView
        }

        val customerOrder =
            realm.where(SalesHeader::class.java)
                .equalTo("id", salesHeaderId)
                .findFirst()
        // A header that is missing, or that has no lines list, also pops back before any listener
        // is attached.
        if (customerOrder?.lines == null) {
            findNavController().popBackStack()
            return rootView
        }

        title = "#${customerOrder.id?.substring(0, 10)}"

        var totalNoTax = 0.0

        // Each line uses the campaign price when a campaign line matches both its lineNo and
        // headerNo, and its own actualPrice otherwise. For example, quantity 3 at actualPrice 2.5
        // adds 7.5, but with a matching campaign price of 2.0 it adds 6.0.
        customerOrder.lines!!.forEach {
            val preOrderCampaign = realm
                .where(PreOrderCampaignLine::class.java)
                .equalTo("lineNo", it.preOrderCampaignLineNo)
                .and()
                .equalTo("headerNo", it.preOrderCampaignNo)
                .findFirst()

            totalNoTax += if (preOrderCampaign == null) {
                it.actualPrice * it.quantity
            } else {
                preOrderCampaign.price * it.quantity
            }
        }

        // The left description starts with the header's stored amount. loadOrRefreshData later
        // replaces it with the total computed from the lines.
        binding.actionLayout.setTexts(
            TranslationManager.translate("TotalNoTax"),
            null,
            Utils.getMoney(customerOrder.amount),
            null,
            TranslationManager.translate("Continue"),
            null,
            null
        )

        binding.actionLayout.setHandlers(object : EdfActionLayout.ActionHandlers {
            override fun primaryButtonHandler() {
                super.primaryButtonHandler()
                // Check customer is still active before continuing.
                val customer = customerOrder.customerId?.let { Customer.getCustomer(realm, it) }

                // A null result covers both a customer that is not found and a header whose
                // customerId is null, since let is skipped on null.
                if (customer == null) {
                    dialogManager2.showToast(
                        TranslationManager.translate("CustomerInactive"),
                        TranslationManager.translate("OK")
                    )
                    return
                }

                // Only an explicit true blocks here; a null isDeleted counts as not deleted.
                if (customer.isDeleted == true) {
                    dialogManager2.showToast(
                        TranslationManager.translate("CustomerInactive"),
                        TranslationManager.translate("OK")
                    )
                    return
                }


                // If the selected customer matches the ordered customer on parked order,
                // check the blockStatus.
                val selectedCustomer = Utils.getCustomer()
                if (selectedCustomer != null &&
                    selectedCustomer.id.contentEquals(customerOrder.customerId ?: "")
                ) {
                    var blockWarning: String? = null

                    // A blockStatus of 1 or 2 selects one of two warning texts. Any other value
                    // gives no warning and goes straight to validateCustomer.
                    if (customer.blockStatus == 1) {
                        blockWarning = TranslationManager.translate("CustomerIsBlockedToShipAreYouSure")
                    } else if (customer.blockStatus == 2) {
                        blockWarning = TranslationManager.translate("CustomerIsBlockedToInvoiceAreYouSure")
                    }

                    if (blockWarning != null) {
                        // Only onOk continues. Dismissing the dialog leaves the screen unchanged.
                        dialogManager2.showMessageDialog(
                            TranslationManager.translate("ParkedOrders"),
                            blockWarning,
                            TranslationManager.translate("Yes"), true, false,
                            object : DialogManager.DialogHandlers {
                                override fun onOk() {
                                    super.onOk()
                                    validateCustomer(customerOrder)
                                }
                            })
                    } else {
                        validateCustomer(customerOrder)
                    }
                } else {
                    validateCustomer(customerOrder)
                }
            }
        })

        // On first creation parkedOrderLines is still empty, so the adapter starts with no rows
        // until loadOrRefreshData fills it.
        val parkedOrderLinesSorted = parkedOrderLines.sortedBy { it.lineNo }

        adapter = ParkedOrderLinesAdapter(realm, parkedOrderLinesSorted, requireContext())
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter

        // The price check shows progress and calls loadOrRefreshData from its callback, so this
        // single call also loads the lines.
        checkUpdatedPriceFromServer(customerOrder)

        // A swipe repeats both the price check and the line load.
        binding.swipeRefreshLayout.setOnRefreshListener {
            checkUpdatedPriceFromServer(customerOrder)
            loadOrRefreshData(salesHeaderId!!, customerOrder)
        }

        adapter.setListener(this)
        binding.emptyView.tvText.text = TranslationManager.translate("YouDoNotHaveAnyItems")

        return rootView
    }

    private fun loadOrRefreshData(id: String, customerOrder: SalesHeader) {
        binding.swipeRefreshLayout.isRefreshing = true
        // The action bar and list stay hidden until the lines are loaded. On the error path the
        // action bar stays hidden, while the list comes back and the spinner stops, so a swipe can
        // retry.
        binding.actionLayout.visibility = View.GONE
        binding.recyclerView.visibility = View.GONE
        // The callback receives an error message, or null when the lines were fetched.
        apiRequest.getParkedOrderLines(realm, id) {
            if (it != null) {
                dialogManager2.showToast(
                    it,
                    TranslationManager.translate("OK"),
                    true,
                    true
                )
                binding.recyclerView.visibility = View.VISIBLE
                binding.swipeRefreshLayout.isRefreshing = false
            } else {
                // When the managed lines list is no longer valid, the header is queried again by
                // id after 500 ms and the load restarts with the fresh object. If no header with
                // that id exists, the retry stops there.
                if (customerOrder.lines?.isValid == false) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        val customerOrder2 =
                            realm.where(SalesHeader::class.java).equalTo("id", id)
                                .findFirst()
                                ?: return@postDelayed

                        loadOrRefreshData(id, customerOrder2)
                    }, 500)

                    return@getParkedOrderLines
                }

                parkedOrderLines.clear()

                customerOrder.lines?.forEach { line ->
                    if (line.parentLineNo == 0 || customerOrder.lines!!
                            .any { it.lineNo == line.parentLineNo }
                    ) {
                        parkedOrderLines.add(line)
                    }
                }


                val parkedOrderLinesSorted = parkedOrderLines.sortedBy { it.lineNo }
                adapter.updateItems(parkedOrderLinesSorted)
                binding.recyclerView.visibility = View.VISIBLE

                var totalCash = 0.0

                // The total runs over every line of the header, including lines that the parent
                // filter dropped from the list. Campaign prices take precedence, as in
                // onCreateView.
                customerOrder.lines!!.forEach { orderLine ->
                    // Get campaign line correspondent.
                    val campainLine = realm
                        .where(PreOrderCampaignLine::class.java)
                        .equalTo("lineNo", orderLine.preOrderCampaignLineNo)
                        .and()
                        .equalTo("headerNo", orderLine.preOrderCampaignNo)
                        .findFirst()

                    val actualPrice = if (campainLine == null) {
                        orderLine.actualPrice
                    } else {
                        campainLine.price
                    }

                    totalCash += actualPrice * orderLine.quantity
                }

                binding.actionLayout.setLeftDescription(Utils.getMoneyWith2Digits(totalCash))

                // With no rows, the action bar stays hidden and the empty view is shown in its
                // place.
                binding.actionLayout.visibility =
                    if (parkedOrderLinesSorted.isEmpty()) View.GONE else View.VISIBLE


                binding.emptyView.visibility = if (parkedOrderLinesSorted.isEmpty()) View.VISIBLE else View.GONE

                binding.swipeRefreshLayout.isRefreshing = false
            }
        }
    }


    override val fragmentTag: String
        get() = "ParkedOrderDetailFragment"

    /**
     * Opens the item detail screen with the item's id and its sales unit code. If either is null,
     * the tap does nothing.
     */
    override fun onClickItemArea(item: Item, unitOfMeasureCode: String) {
        val itemNo = item.id
        val uoM = item.objSalesunitOfMeasure?.code

        if (itemNo == null || uoM == null) {
            return
        }

        presentItemDetailScreenFromParkedOrderDetailFragment(itemNo, uoM)
    }

    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {
    }

    private fun validateCustomer(customerOrder: SalesHeader) {
        // Detect if selected customer is the same as ordered customer.
        val selectedCustomerId = Utils.getCustomer()?.id
        // When the selected customer owns the parked order, the current basket header is used. The
        // success path marks the order continued before navigating, and the non-empty-basket path
        // only navigates.
        if (selectedCustomerId != null && selectedCustomerId.contentEquals(customerOrder.customerId)) {
            continueParkedOrder(
                BasketManager.getSalesHeader(),
                {
                    changeBasketParkStatus(customerOrder)
                    // On phones the back stack is popped and the bottom navigation switches to the
                    // basket tab. On tablets the screen is only popped.
                    if (!Utils.isTablet()) {
                        findNavController().popBackStack()
                        requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
                            .selectedItemId = R.id.basketmenu
                    } else {
                        // Show last stack on nav controller.
                        findNavController().popBackStack()
                    }
                },
                {
                    if (!Utils.isTablet()) {
                        findNavController().popBackStack()
                        requireActivity().findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
                            .selectedItemId = R.id.basketmenu
                    } else {
                        // Show last stack on nav controller.
                        findNavController().popBackStack()
                    }
                })
        } else {
            // Otherwise continue with the sales header of the ordered customer.
            val context = context ?: return
            val customerNo = customerOrder.customerId ?: return

            // Continues into the basket header of the order's own customer rather than the
            // selected one.
            val customerSalesHeader = BasketManager.getSelectedCustomerSalesHeader(customerNo)

            continueParkedOrder(
                customerSalesHeader,
                {
                    // Both paths go through controlSelectedCustomer with the order's customer
                    // number. Only the continue path also marks the order continued, and the
                    // second callback is empty in both.
                    Utils.controlSelectedCustomer(context, realm, customerNo, {
                        findNavController().popBackStack()
                        changeBasketParkStatus(customerOrder)
                    }, {
                    })
                },
                {
                    Utils.controlSelectedCustomer(context, realm, customerNo, {
                        findNavController().popBackStack()
                    }, {
                    })
                }
            )
        }
    }

    /**
     * Passes the whole header to BasketManager.continueOrder, which updates the parked order's
     * basket status.
     */
    private fun changeBasketParkStatus(customerOrder: SalesHeader) {
        BasketManager.continueOrder(customerOrder)
    }

    private fun continueParkedOrder(
        basketSalesHeader: SalesHeader?, onContinue: () -> Unit,
        basketSizeErrorHandler: () -> Unit
    ) {
        // A null header or a null lines list returns silently, with no dialog or navigation.
        if (basketSalesHeader?.lines == null)
            return

        // Continuing is allowed only into an empty basket. The user confirms, and then the server
        // is asked to continue the order.
        if (basketSalesHeader.lines!!.size == 0) {
            dialogManager2.showMessageDialog(
                TranslationManager.translate("Basket"),
                TranslationManager.translate("AreYouSureWantToContinue"),
                TranslationManager.translate("Yes"), true, true,
                object : DialogManager.DialogHandlers {
                    override fun onOk() {
                        super.onOk()
                        dialogManager.showProgress()
                        // Sends the fragment's parked-order id, not the id of basketSalesHeader.
                        apiRequest.continueParkedOrder(salesHeaderId!!) {
                            if (it != null) {
                                dialogManager.hide()
                                dialogManager2.showToast(
                                    it,
                                    TranslationManager.translate("OK"),
                                    true,
                                    true
                                )
                            } else {
                                // The progress dialog is hidden on both paths. On error the toast
                                // is shown instead of continuing.
                                dialogManager.hide()
                                onContinue()
                            }
                        }
                    }
                })
        } else {
            // A non-empty basket shows a snackbar with duration 0L and then runs the error
            // handler, which navigates to the basket.
            dialogManager2.showSnackBar(
                TranslationManager.translate("EmptyBasketToContinue"),
                TranslationManager.translate("Close"),
                0L
            )
            basketSizeErrorHandler()
        }
    }

    private fun checkUpdatedPriceFromServer(customerOrder: SalesHeader) {
        // Progress is hidden in both branches before loadOrRefreshData runs, and that method then
        // shows its own swipe spinner.
        dialogManager2.showProgress()
        val customerOrderItems = customerOrder.getItemIdsInSalesHeader()
        // An order with no item ids skips the server check and loads the lines directly.
        if (customerOrderItems.isNotEmpty()) {
            apiRequest.checkUpdatedPriceFromServer(
                customerOrderItems,
                realm,
                1000
            ) { errorMessage ->
                dialogManager2.hide()
                // The lines are reloaded even when the price check fails, and the error is shown
                // afterwards as a snackbar.
                loadOrRefreshData(salesHeaderId!!, customerOrder)
                if (!errorMessage.isNullOrEmpty()) {
                    dialogManager2.showSnackBar(errorMessage)
                }
            }
        } else {
            dialogManager2.hide()
            loadOrRefreshData(salesHeaderId!!, customerOrder)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(id: String) = create(id)

        /**
         * The title and salesHeaderId are stored as plain bundle entries under these keys, and as
         * the navigation arguments ("params") that onCreateView reads.
         */
        fun create(salesHeaderId: String) = ParkedOrderDetailFragment().apply {
            // Both title entries use the ParkedOrders translation, but onCreateView overwrites the
            // title with the first ten characters of the order id once the header is found.
            arguments = Bundle().apply {
                putString(kFragmentTitle, TranslationManager.translate("ParkedOrders"))
                putString("salesHeaderId", salesHeaderId)
                putParcelable("params", Direction().apply {
                    setSalesHeaderId(salesHeaderId)
                    setTitle(TranslationManager.translate("ParkedOrders"))
                })
            }
        }
    }
}
