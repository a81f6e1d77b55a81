/*
 * Lists the signed-in salesperson's parked orders from the local Realm, newest first, after asking
 * apiRequest to fetch them. reloadData drives everything: it turns on the refresh spinner and
 * hides the list, then runs the fetch. Its callback deletes parked orders whose customer is
 * flagged deleted, hands the query results to ParkedOrdersAdapter and shows either the list or the
 * empty view. Pull-to-refresh and basket updates call reloadData again. Any message from the fetch
 * waits in a field until onResume shows it once as a snackbar.
 */
package com.aldatix.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentParkedOrderDetailsScreenFromPhoneUIHolderFragment
import com.aldatix.models.Customer
import com.aldatix.models.SalesHeader
import com.aldatix.shared.utils.Utils
import databinding.OrdersListBinding
import io.realm.Sort

class ParkedOrdersFragment: BaseFragment(), ParkedOrdersAdapter.Delegate {
    /**
     * Set in onCreateView; the binding getter below throws if it is read while this is still null.
     */
    private var _binding: OrdersListBinding? = null
    lateinit var adapter: ParkedOrdersAdapter
    private var message = ""

    private val binding get() = _binding!!

    private fun prepareListView() {
        adapter = ParkedOrdersAdapter(realm)
        adapter.delegate = this
        binding.recyclerView.adapter = adapter
    }

    private fun reloadData() {
        // Ids of customers flagged deleted, read before the fetch starts. A null id becomes the
        // empty string, so a header with no customer id matches only if some deleted customer also
        // has no id.
        val customerIds = realm.where(Customer::class.java).equalTo("isDeleted", true)?.findAll()?.map { it.id ?: "" }

        // Parked orders of deleted customers are removed from the local database
        val deletableHeaders: MutableList<String> = mutableListOf()
        binding.swipeRefreshLayout.isRefreshing = true
        binding.recyclerView.visibility = View.GONE
        // The spinner stays on and the list stays hidden until this callback runs.
        apiRequest.getParkedOrders(this.realm, 1) { success, message ->
            val orders = realm.where(SalesHeader::class.java)
                .equalTo("status", SalesHeader.Status.Parked.value)
                .equalTo("salesPersonId", Utils.user?.id)
                .sort("date", Sort.DESCENDING)
                .findAll()
            orders.forEach { saleHeader ->
                if (customerIds?.contains(saleHeader.customerId ?: "") == true) {
                    deletableHeaders.add(saleHeader.id!!)
                }
            }

            // One transaction removes every flagged header at once; an empty id list deletes
            // nothing.
            realm.executeTransaction {
                val salesHeaders = realm.where(SalesHeader::class.java).`in`("id", deletableHeaders.toTypedArray()).findAll()
                salesHeaders.deleteAllFromRealm()
            }
            adapter.loadData(orders)
            binding.recyclerView.visibility = View.VISIBLE

            // With zero orders the list area shows the empty view and a translated notice.
            if (orders.size > 0) {
                binding.emptyView.visibility = View.GONE
            } else {
                binding.emptyView.visibility = View.VISIBLE
                binding.emptyView.tvText.text = TranslationManager.translate("YouDoNotHaveAnyOrders")
            }
            binding.swipeRefreshLayout.isRefreshing = false
            // The message is only stored here and shown once in onResume. A fetch without one
            // clears it.
            this.message = message ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.orders_list, container, false)
        _binding = OrdersListBinding.bind(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The grid manager is created on every device but attached only on tablets; phones get a
        // single-column linear list.
        gridLayoutManager = GridLayoutManager(activity, Utils.getColumnCountGridView())
        if (!Utils.isTablet()) {
            binding.recyclerView?.layoutManager = LinearLayoutManager(context)
        } else {
            binding.recyclerView.layoutManager = gridLayoutManager
        }
        // The adapter must exist before reloadData, because the fetch callback calls
        // adapter.loadData.
        prepareListView()
        reloadData()
        binding.swipeRefreshLayout.setOnRefreshListener { reloadData() }
    }

    override fun onResume() {
        super.onResume()
        // The message is cleared after it is shown, so coming back to the screen does not show it
        // again.
        if (this.message.isNotEmpty()) {
            dialogManager2.showSnackBar(message, TranslationManager.translate("OK"))
            message = ""
        }
        prepareListByTablet {  }
    }

    override fun onClickChangeParkState(salesHeader: SalesHeader?) {
        // A null header is ignored; otherwise its id opens the parked-order details with a
        // translated title.
        if (salesHeader != null) {
            presentParkedOrderDetailsScreenFromPhoneUIHolderFragment(salesHeader.id!!, TranslationManager.translate("ParkedOrders"))
        }
    }

    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {
        // Any basket change triggers a full refetch, and both arguments are ignored.
        reloadData()
    }

    override val fragmentTag: String get() {
        return Tag
    }

    companion object {
        const val Tag = "ParkedOrdersFragment"
        @JvmStatic
        fun create(): ParkedOrdersFragment {
            // The translated title goes into the arguments under kFragmentTitle and also into
            // tabTitle.
            val fragment = ParkedOrdersFragment()
            val bundle = Bundle()
            bundle.putString(kFragmentTitle, TranslationManager.translate("ParkedOrders"))
            fragment.arguments = bundle
            fragment.tabTitle = TranslationManager.translate("ParkedOrders")
            fragment.setEmbeddedInPhoneUIHolder(true)
            return fragment
        }
    }
}
