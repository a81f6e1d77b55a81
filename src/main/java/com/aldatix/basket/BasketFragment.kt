/*
 * Shows the basket's sales lines in a list, with a total, a title of pieces and lines, an empty
 * view and a banner counting lines whose price changed, all read from BasketManager.
 * reloadBasketUI is the shared refresh path, and lifecycle callbacks, adapter callbacks and server
 * price checks all end in it. Prices are re-fetched in onViewCreated. On tablets they are also
 * re-fetched in onResume and on each GetUpdatedPrices broadcast, with the receiver living from
 * onCreate to onDestroy. lastLineId, kept across onStop and saved state, lets the list jump to the
 * end only when a new last line appeared.
 */
package com.aldatix.basket

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.base.BaseFragment
import com.aldatix.basket.activity.BasketOperationsActivity
import com.aldatix.basket.activity.HaveYouSeenTheseActivity
import com.aldatix.basket.activity.PriceUpdatedSalesLinesDialogFragment
import com.aldatix.libraries.ui.components.symbols.EdfActionLayout
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemDetailScreenFromBasketFragment
import com.aldatix.managers.showSalesLineDialogFragment
import com.aldatix.models.ListData
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.Utils
import analytics.AnalyticsLogger
import databinding.FragmentBasketBinding

class BasketFragment : BaseFragment(), SalesLinesAdapter.ActionListener {

    /**
     * Set in onCreateView and cleared in onDestroyView. Outside that window, binding throws a
     * NullPointerException, which reloadBasketUI catches.
     */
    private var _binding: FragmentBasketBinding? = null
    private val binding get() = _binding!!

    private var adapter: SalesLinesAdapter? = null

    /**
     * Id of the list's last line as seen at onStop or restored from saved state. scrollToBottom
     * compares it with the current last line, so an unforced scroll only happens when a new line
     * was appended.
     */
    private var lastLineId: String? = null

    /**
     * Entries of the more menu. The selectionCode of each entry picks the branch in the moreButton
     * handler.
     */
    private var moreList = ArrayList<ListData>()

    /**
     * Receives the result of the screen opened by the primary button when recommendations are on.
     * A CustomerMustChoose text in an OK result is shown as a closable toast, and any other result
     * is ignored.
     */
    var basketOperationsAr: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            val data = it.data
            val errorTextFromBasketOperation = data?.getStringExtra("CustomerMustChoose")
            if (errorTextFromBasketOperation != null) {
                dialogManager.showToast(errorTextFromBasketOperation, TranslationManager.translate("Close"), isCancelable = true, isTouchOutsideCancelable = true)
            }
        }
    }

    /**
     * Handed to showSalesLineDialogFragment in onLinePressed.
     */
    private val underCostReasonAr: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val data = it.data
        val salesLineId = data?.getStringExtra("salesLineId")
    }

    /**
     * Registered only on tablets, in onCreate. Each GetUpdatedPrices broadcast re-runs the server
     * price check, which ends by redrawing the basket.
     */
    private val getUpdatedPriceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "GetUpdatedPrices") {
                checkUpdatedPriceFromServer()
            }
        }
    }

    /**
     * The count comes from the header. For example, 3 changed lines give the text "3 Items", while
     * zero hides the banner entirely.
     */
    private fun checkAndUpdatePriceChangedView() {
        val priceChangedLineCount = BasketManager.getSalesHeader().actualPriceChangedLineCount
        if (priceChangedLineCount == 0) {
            binding.priceChangedLayout.visibility = View.GONE
        } else {
            binding.priceChangedText.text = "$priceChangedLineCount ${TranslationManager.translate("Items")}"
            binding.priceChangedLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Progress stays visible until either branch hides it. With items in the basket, the callback
     * rebuilds the header before redrawing, so totals include the new prices, and then shows a
     * non-empty callback message as a snackbar. With an empty basket, no request is made and the
     * UI is just redrawn.
     */
    private fun checkUpdatedPriceFromServer() {
        dialogManager2.showProgress()
        val itemIdsInBasket = BasketManager.getItemIdsInBasket()
        if (itemIdsInBasket.isNotEmpty()) {
            apiRequest.checkUpdatedPriceFromServer(itemIdsInBasket, realm, 1000) {
                BasketManager.updateBasketWithHeader()
                reloadBasketUI()
                dialogManager2.hide()
                if (it.isNullOrEmpty().not()) {
                    dialogManager2.showSnackBar(it)
                }
            }
        } else {
            reloadBasketUI()
            dialogManager2.hide()
        }
    }

    /**
     * The header is rebuilt first so the document reflects the current lines, and isPriceEnabled
     * chooses between the plain and the priced document. A null page prints nothing.
     */
    private fun createPrintHtml(isPriceEnabled: Boolean) {
        BasketManager.updateBasketWithHeader()
        val salesHeader = BasketManager.getSalesHeader()
        val html = salesHeader.generateHtmlForPreOrderDocument(requireActivity(), isPriceEnabled)

        html?.let {
            val webView = WebView(requireActivity())
            // The asset base URL lets the page resolve relative references to files bundled in the
            // app's assets. Printing itself happens in PrintWebViewClient once the page finishes
            // loading.
            webView.loadDataWithBaseURL("file:///android_asset/", it, "text/html", "UTF-8", null)
            this.printDocument(webView)
        }
    }

    private fun mergeLines() {
        AnalyticsLogger.logEvent("mergeButtonPressed", pageName)
        // Merging is offered only with two or more parent lines. Otherwise the press is logged and
        // nothing else happens.
        if (BasketManager.getParentLinesSize() > 1) {
            dialogManager2.showMessageDialog(TranslationManager.translate("Basket"), TranslationManager.translate("AreYouSureToMergeItems"), TranslationManager.translate("Yes"), true, true, object : DialogManager.DialogHandlers {
                override fun onOk() {
                    BasketManager.mergeLinesWithSameItems()
                }

                override fun onCancel() {
                    dialogManager2.hide()
                }
            })
        }
    }

    @SuppressLint("SetTextI18n")
    private fun prepareUIElements() {

        binding.emptyView.tvText.text = TranslationManager.translate("ThereAreNoItemsInYourCart")

        binding.priceChangedWarning?.text = TranslationManager.translate("PriceChangedWarning")
        binding.priceChangedLayout?.setOnClickListener {
            showPriceUpdatedSalesLinesDialog()
        }

        appBar!!.moreButton.visibility = View.VISIBLE
        val leftDescriptionTitle = TranslationManager.translate("TotalNoTax")
        binding.actionLayout.setTexts(leftDescriptionTitle, null, "", null, TranslationManager.translate("Apply"), "", "")

        // Cleared first because this runs on every onCreateView while the list outlives the view,
        // so entries would otherwise pile up.
        moreList.clear()
        moreList.add(ListData(TranslationManager.translate("MergeLines"), "MergeLines"))
        moreList.add(ListData(TranslationManager.translate("RemoveAllItems"), "RemoveAllItems"))
        moreList.add(ListData(TranslationManager.translate("Print"), "Print"))
        // The same print action with the app currency appended, e.g. "Print(EUR)" when the
        // currency setting is EUR.
        moreList.add(ListData(String.format("%s(${Utils.getAppSetting()?.applicationCurrency})", TranslationManager.translate("Print")), "PrintWithPrice"))

        // if 'more' list size is 0, we should hide the more button
        if (moreList.size == 0) {
            appBar!!.moreButton.visibility = View.GONE
        }

        // Each selection code maps to one action, and the print actions log an analytics event
        // before building the document.
        appBar!!.moreButton.setOnClickListener {
            dialogManager2.showSelectionSingleLineDialog(TranslationManager.translate("More"), moreList, null, null) { listData ->
                when (listData!!.selectionCode) {
                    "Print" -> {
                        AnalyticsLogger.logEvent("printButtonPressed", pageName)
                        createPrintHtml(false)
                    }
                    "PrintWithPrice" -> {
                        AnalyticsLogger.logEvent("printWithPriceButtonPressed", pageName)
                        createPrintHtml(true)
                    }
                    "RemoveAll" -> {
                        BasketManager.moveArchiveFromBasket()
                    }
                    "MergeLines" -> {
                        mergeLines()
                    }
                    "RemoveAllItems" -> removeAllItems()
                }
            }
        }
    }

    private fun printDocument(webView: WebView) {
        webView.webViewClient = PrintWebViewClient(webView, this@BasketFragment)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun reloadBasketUI() {
        try {
            val allSalesLineCount = BasketManager.getSalesLines().size
            // A header of type 2 shows a dash instead of an amount.
            binding.actionLayout.leftDescription = if (BasketManager.getSalesHeader().type == 2) "-" else Utils.getMoneyWith2Digits(BasketManager.getSalesHeader().amount)
            adapter!!.notifyDataSetChanged()

            val salesItems = BasketManager.getSalesLines()
            // items count that added to basket
            val parentSalesLineCount = salesItems.count { it.parentLineNo == 0 }

            // items quantity that added to basket
            val totalQuantityOfBasket = BasketManager.getTotalQuantityOfBasket()
            // Example: 7 pieces spread over 3 lines with parentLineNo 0 give "7 Piece (3 Items)".
            // Lines with a non-zero parentLineNo are not counted as items.
            setTitle("$totalQuantityOfBasket ${TranslationManager.translate("Piece")} ($parentSalesLineCount ${TranslationManager.translate("Items")})")
            if (allSalesLineCount == 0) {
                binding.recyclerView.visibility = View.GONE
                binding.actionLayout.visibility = View.GONE
                binding.emptyView.visibility = View.VISIBLE
                appBar!!.moreButton.visibility = View.GONE
                // Returning here skips the price banner update, so callers that can empty the
                // basket refresh the banner themselves.
                return
            } else {
                // review more menu visibility
                if (moreList.size == 0) {
                    appBar!!.moreButton.visibility = View.GONE
                } else {
                    appBar!!.moreButton.visibility = View.VISIBLE
                }
            }
            binding.actionLayout.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.VISIBLE
            if (BasketManager.getSalesLines().size == 0) {
                binding.emptyView.visibility = View.VISIBLE
            } else {
                binding.emptyView.visibility = View.GONE
            }
            // check price updates
            checkAndUpdatePriceChangedView()
        } catch (e: NullPointerException) {
            // A missing binding or adapter aborts the redraw partway, and views keep whatever was
            // already set.
            e.printStackTrace()
        }
    }

    /**
     * After confirmation the basket is emptied, a snackbar reports it, and the banner is
     * recomputed from the header.
     */
    private fun removeAllItems() {
        AnalyticsLogger.logEvent("removeAllButtonPressed", pageName)
        dialogManager2.showMessageDialog(TranslationManager.translate("Basket"), TranslationManager.translate("AreYouSureToRemoveAllItems"), TranslationManager.translate("Yes"), true, true, object : DialogManager.DialogHandlers {
            override fun onOk() {
                BasketManager.removeAllItemsFromBasket()
                dialogManager2.showSnackBar(TranslationManager.translate("AllItemsRemovedFromBasketMessage"))
                checkAndUpdatePriceChangedView()
            }

            override fun onCancel() {
                dialogManager2.hide()
            }
        })
    }

    /**
     * The scroll is posted so it runs after the list has laid out the latest data, and only lists
     * of more than two rows scroll. Without force, it jumps only when the last row's line id
     * differs from lastLineId. For example, with 5 rows the target is position 4, reached smoothly
     * on tablets and instantly on phones.
     */
    private fun scrollToBottom(force: Boolean = false) {
        adapter?.let {
            val count = it.itemCount
            val maxItemWithOffset = count - 1

            try {
                binding.recyclerView.post {
                    if (count > 2) {
                        if (lastLineId.isNullOrEmpty() || force) {
                            if (Utils.isTablet()) {
                                Utils.skipLinesAndScrollSmoothly(binding.recyclerView, 15, maxItemWithOffset)
                            } else {
                                binding.recyclerView.scrollToPosition(count - 1)
                            }
                        } else {
                            if (adapter!!.getSalesLineId(count - 1) != lastLineId) {
                                if (Utils.isTablet()) {
                                    Utils.skipLinesAndScrollSmoothly(binding.recyclerView, 15, maxItemWithOffset)
                                } else {
                                    binding.recyclerView.scrollToPosition(count - 1)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // failures while posting the scroll are ignored
            }
        }
    }

    /**
     * Runs on tablets only. correctIndex counts every sales line in BasketManager order, and a
     * lineNo match scrolls to that index, or one less when the item has a deposit. For example, a
     * deposit line at index 6 scrolls to 5.
     */
    private fun scrollToUpdatedLine(lineNo: Int) {
        if (Utils.isTablet()) {
            adapter?.let {
                val count = it.itemCount
                try {
                    binding.recyclerView.post {
                        var correctIndex = 0
                        for (s in BasketManager.getSalesLines()) {
                            if (s.lineNo == lineNo) {
                                // correct the index for lines with a deposit
                                val hasDeposit = s.item?.hasDeposit == true
                                val maxItemWithOffset = if (hasDeposit) correctIndex - 1 else correctIndex
                                Utils.skipLinesAndScrollSmoothly(binding.recyclerView, 15, maxItemWithOffset)
                            }
                            correctIndex++
                        }
                    }
                } catch (e: Exception) {
                    // failures while posting the scroll are ignored
                }
            }
        }
    }

    override fun onItemPressed(salesLine: SalesLine) {
        val itemNo = salesLine.item?.id
        itemNo?.let {
            // The unit code is forced non-null, so an item without a sales unit of measure throws
            // here.
            val unitOfMeasure = salesLine.item?.objSalesunitOfMeasure?.code!!
            presentItemDetailScreenFromBasketFragment(it, unitOfMeasure)
        }
    }

    private fun showPriceUpdatedSalesLinesDialog() {
        PriceUpdatedSalesLinesDialogFragment.newInstance().show(childFragmentManager, TranslationManager.translate("PriceChangedHeader"))
    }

    @SuppressLint("SetTextI18n")
    override fun onLinePressed(salesLine: SalesLine) {
        // The dialog opens only for lines where isValid() holds.
        if (salesLine.isValid()) {
            showSalesLineDialogFragment(salesLine, underCostReasonAr)
        }
    }

    override fun onDeletePressed(salesLine: SalesLine) {
        BasketManager.deleteLine(salesLine, null)
    }

    /**
     * New lines jump to the end regardless of lastLineId, while edited lines scroll to their own
     * row. The banner is recomputed afterwards because reloadBasketUI skips it when the basket has
     * become empty.
     */
    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) {
        reloadBasketUI()
        if (newItemAddedToBasket) {
            scrollToBottom(true)
        } else {
            scrollToUpdatedLine(lineNo)
        }
        checkAndUpdatePriceChangedView()
    }

    /**
     * The adapter's delegate is this fragment, so row presses and basket updates come back through
     * the ActionListener overrides. The initial scroll is not forced, so it respects lastLineId.
     */
    private fun prepareRecyclerView() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        binding.recyclerView.layoutManager = layoutManager
        adapter = SalesLinesAdapter(requireActivity(), realm)
        adapter?.delegate = this
        binding.recyclerView.adapter = adapter

        scrollToBottom()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FragmentBasketBinding.inflate(inflater, container, false)
        _binding = view

        prepareUIElements()
        binding.actionLayout.setHandlers(object : EdfActionLayout.ActionHandlers {
            // With recommendation enabled, that screen opens through basketOperationsAr and hands
            // the operations screen's result on to it; otherwise the operations screen opens
            // directly and its result is not observed.
            override fun primaryButtonHandler() {
                super.primaryButtonHandler()
                // if have you seen these enabled in app settings, the page is displayed before operations
                if (Utils.getAppSetting()?.basketRecommendationEnabled == true) {
                    val intent = Intent(activity, HaveYouSeenTheseActivity::class.java)
                    basketOperationsAr.launch(intent)
                } else {
                    startActivity(operationsIntent(requireActivity()))
                }
            }
        })

        // restore the id of the last line from the saved state
        val savedLastLineId = savedInstanceState?.getString("lineNo", "")
        // The key holds the last line id written by onSaveInstanceState. An empty or missing value
        // leaves lastLineId unchanged.
        if (savedLastLineId.isNullOrEmpty().not()) {
            lastLineId = savedLastLineId
        }
        prepareRecyclerView()
        return view.root
    }

    override val fragmentTag: String
        get() = Tag

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the destroyed view is not held by the fragment.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        appBar!!.layoutDivider.visibility = View.VISIBLE
        // review more menu visibility
        if (moreList.size == 0) {
            appBar?.moreButton?.visibility = View.GONE
        } else {
            appBar?.moreButton?.visibility = View.VISIBLE
        }
        // Hidden until reloadBasketUI recomputes it from the current header.
        binding.priceChangedLayout?.visibility = View.GONE
        reloadBasketUI()
        // Phones rely on onViewCreated for their price check, while tablets also check on every
        // resume.
        if (Utils.isTablet()) {
            // Auto reflect price changes to cart
            checkUpdatedPriceFromServer()
        }
    }

    override fun onStop() {
        super.onStop()
        appBar!!.moreButton.visibility = View.GONE
        // Without a current user, lastLineId keeps its previous value.
        if (Utils.currentUser == null) {
            return
        }
        // The row count comes from the layout manager, and the id of the last row is what
        // scrollToBottom later compares against.
        val lineCount = binding.recyclerView?.layoutManager?.itemCount
        if (lineCount != null && lineCount > 0) {
            // save id of last line in list
            lastLineId = adapter?.getSalesLineId(lineCount - 1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // binding may be null here
        if (_binding == null || Utils.currentUser == null) return
        val lineCount = binding.recyclerView?.layoutManager?.itemCount
        if (lineCount != null && lineCount > 0) {
            // save id of last line in list
            val line = adapter?.getSalesLineId(lineCount - 1)
            // Stored under lineNo and read back in onCreateView.
            outState.putString("lineNo", line)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Utils.isTablet()) {
            try {
                // Mirrors the tablet-only registration in onCreate. An exception from
                // unregistering is only printed.
                requireContext().unregisterReceiver(getUpdatedPriceReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // check updated price from server
        checkUpdatedPriceFromServer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // listen for price update broadcasts
        if (Utils.isTablet()) {
            val filter = IntentFilter()
            filter.addAction("GetUpdatedPrices")
            ContextCompat.registerReceiver(requireContext(), getUpdatedPriceReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }
    }

    companion object {
        const val Tag = "BasketFragment"

        /** The operations screen, titled with the basket's pieces and lines. */
        fun operationsIntent(context: Context): Intent {
            val intent = Intent(context, BasketOperationsActivity::class.java)
            val totalQuantityOfBasket = BasketManager.getTotalQuantityOfBasket()
            // The item count here covers every sales line, including those with a parentLineNo,
            // unlike reloadBasketUI's title, which counts only lines with parentLineNo 0.
            val title = "$totalQuantityOfBasket ${TranslationManager.translate("Piece")} (${BasketManager.getSalesLines().size} ${TranslationManager.translate("Items")})"
            intent.putExtra("appBarTitle", title)
            return intent
        }
    }
}
