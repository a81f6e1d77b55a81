/*
 * Lists pre-order campaign lines in a RecyclerView, binding each row from the Realm Item whose id
 * matches the line's itemId, plus the line's own dates, prices, discount and a last-price chart.
 * Basket changes go through BasketManager, keyed by the line's headerNo and lineNo: the add and
 * remove buttons change the quantity by 1.0, and the quantity label and add icon open a dialog
 * that sets an absolute quantity. Each basket call receives a callback object holding the row's
 * holder, which redraws that row's quantity controls on success and shows a message on failure.
 * The callbacks read and write the adapter's ready flag and use its dialogManager, so both are
 * shared state across rows. Clicks on four areas of a row all hand the campaign line to the
 * listener given to the constructor.
 */
package app.basket.ui

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.ui.charts.LastPriceChartHelper
import app.ui.helpers.formatUnitPrice
import helpers.ImageManager

import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.AppSetting
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.KeyboardUtils
import com.aldatix.shared.utils.Utils

import io.realm.Realm
import io.realm.Sort

import java.text.DecimalFormat

/**
 * RecyclerView adapter for displaying pre-order campaign lines.
 * Supports limited editing: quantity can be changed and items can be removed from basket.
 */
class PreOrderCampaignAdapter(
    private val lines: List<PreOrderCampaignLine>,
    private val realm: Realm,
    private val context: Context,
    private val onItemClickListener: (PreOrderCampaignLine) -> Unit
) : RecyclerView.Adapter<PreOrderCampaignAdapter.PreOrderLineViewHolder>() {

    /**
     * Starts true. The add callback sets it back to true on success and on failure alike, so a
     * successful add after a failed one still runs the animation and quantity refresh.
     */
    private var ready = true
    /**
     * When true, bindItem hides the price, the add and remove buttons, the stock text and the
     * new-item label; it starts false and nothing in this class changes it.
     */
    private var readOnly = false
    /**
     * Shared by every row's add and remove callbacks to show failure snackbars; the quantity
     * dialog builds its own DialogManager.
     */
    private val dialogManager = DialogManager(context)

    /** ColorStateList used to tint quantity text/buttons for pressed/unpressed states. */
    val tintList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_pressed)
        ),
        intArrayOf(
            ContextCompat.getColor(context, R.color.color_button_green),
            ContextCompat.getColor(context, R.color.color_main_200)
        )
    )

    /**
     * Returning the position makes every row its own view type, so RecyclerView only hands a
     * recycled holder back to the same position, and onCreateViewHolder runs once per distinct
     * position shown.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return lines.size
    }

    /**
     * viewType is ignored, so every row inflates the same layout; it is not attached to the parent
     * here because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreOrderLineViewHolder {
        val itemLayoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.l_basket_order_item_2, parent, false)
        return PreOrderLineViewHolder(itemLayoutView)
    }

    /**
     * A fresh Realm query runs on every bind; if no Item has the line's itemId, bindItem is
     * skipped and the row keeps its inflated or earlier content, yet the four click listeners
     * below are still attached.
     */
    override fun onBindViewHolder(holder: PreOrderLineViewHolder, position: Int) {
        val campaignLine = lines[position]
        val item = realm.where(Item::class.java).equalTo("id", campaignLine.itemId).findFirst()
        item?.let { holder.bindItem(it, campaignLine) }

        holder.itemLayout.setOnClickListener { view ->
            notifyRowClick(this@PreOrderCampaignAdapter, campaignLine, view)
        }
        holder.lastPriceLayout.setOnClickListener { view ->
            notifyCellClick(this@PreOrderCampaignAdapter, campaignLine, view)
        }
        holder.extraLayout.setOnClickListener { view ->
            notifyLineClick(this@PreOrderCampaignAdapter, campaignLine, view)
        }
        holder.campaignInfoLayout.setOnClickListener { view ->
            notifyInfoClick(this@PreOrderCampaignAdapter, campaignLine, view)
        }
    }

    /**
     * This method and the three below do the same thing, passing the campaign line to the
     * constructor's listener; their view parameters are not read.
     */
    private fun notifyRowClick(
        adapter: PreOrderCampaignAdapter,
        campaignLine: PreOrderCampaignLine,
        view: View
    ) {
        adapter.onItemClickListener(campaignLine)
    }

    /**
     * Fired by the last-price area of the row.
     */
    private fun notifyCellClick(
        adapter: PreOrderCampaignAdapter,
        campaignLine: PreOrderCampaignLine,
        view: View
    ) {
        adapter.onItemClickListener(campaignLine)
    }

    /**
     * Fired by the extra area inside the quantity panel.
     */
    private fun notifyLineClick(
        adapter: PreOrderCampaignAdapter,
        campaignLine: PreOrderCampaignLine,
        view: View
    ) {
        adapter.onItemClickListener(campaignLine)
    }

    /**
     * Fired by the campaign info area that shows the order and delivery dates.
     */
    private fun notifyInfoClick(
        adapter: PreOrderCampaignAdapter,
        campaignLine: PreOrderCampaignLine,
        view: View
    ) {
        adapter.onItemClickListener(campaignLine)
    }

    /**
     * ViewHolder for campaign line items.
     */
    inner class PreOrderLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /** Item visual / product image. */
        val itemImage: AppCompatImageView = itemView.findViewById(R.id.item_visual_image_view)
        /** Item name. */
        val itemNameText: AppCompatTextView = itemView.findViewById(R.id.item_name_textView)
        /** Item number. */
        val itemNumberText: AppCompatTextView = itemView.findViewById(R.id.item_number_textView)
        /** Measure text. */
        val measureText: AppCompatTextView = itemView.findViewById(R.id.measure_textView)
        /** Price text. */
        val priceText: AppCompatTextView = itemView.findViewById(R.id.price_textView)
        /** Stock text. */
        val stockText: AppCompatTextView = itemView.findViewById(R.id.text_in_stock_textView)
        /** "New item" label text. */
        val newItemLabel: TextView = itemView.findViewById(R.id.new_item_text_textView)
        /** New item badge. */
        val newItemBadge: LinearLayout = itemView.findViewById(R.id.new_item_linearLayout)
        /** Item name layout container. */
        val itemLayout: LinearLayout = itemView.findViewById(R.id.item_name_linearLayout)
        /** Quantity panel. */
        val contentView: View = itemView.findViewById(R.id.content_cardView)
        /** Quantity text. */
        val quantityText: AppCompatTextView = contentView.findViewById(R.id.quantity_textView)
        /** Add icon. */
        val addIcon: AppCompatImageView = contentView.findViewById(R.id.add_item_imageView)
        /** Add button. */
        val addButton: Button = contentView.findViewById(R.id.add_button)
        /** Remove button. */
        val removeButton: Button = contentView.findViewById(R.id.remove_button)
        /** Campaign information layout item. */
        val campaignInfoLayout: LinearLayout = itemView.findViewById(R.id.campaign_info_linearLayout)
        /** Delivery dates item. */
        val deliveryDatesText: AppCompatTextView = campaignInfoLayout.findViewById(R.id.delivery_dates_textView)
        /** Order dates item. */
        val orderDatesText: AppCompatTextView = campaignInfoLayout.findViewById(R.id.order_dates_textView)
        /** Discount text. */
        val discountText: AppCompatTextView = itemView.findViewById(R.id.discount_textView)
        /** Sales price text. */
        val salesPriceText: AppCompatTextView = itemView.findViewById(R.id.sales_price_textView)
        /** Last price layout. */
        val lastPriceLayout: LinearLayout = contentView.findViewById(R.id.last_price_linearLayout)
        /** Chart container. */
        val chartContainer: LinearLayout = contentView.findViewById(R.id.chart_linearLayout)
        /** Ships from text. */
        val shipsFromText: AppCompatTextView = itemView.findViewById(R.id.ships_from_textView)
        /** Ships from layout. */
        val shipsFromLayout: LinearLayout = itemView.findViewById(R.id.ships_from_linearLayout)
        /** Extra layout. */
        val extraLayout: LinearLayout = contentView.findViewById(R.id.extra_linearLayout)

        /**
         * Binds the item data and the campaign line information.
         */
        fun bindItem(item: Item, line: PreOrderCampaignLine) {
            // Get unit of measure
            val unitOfMeasure = line.getUnitOfMeasure(item)

            // Set basic item information
            itemNameText.text = item.itemName
            // The item id is shown with a leading "#".
            itemNumberText.text = "#${item.id}"
            // Left empty when the line has no unit of measure for this item, which the click
            // handlers below treat as normal too.
            measureText.text = unitOfMeasure?.let { item.getMeasureTextForUnit(it) }
            // Provisional text only: it is replaced further down by the campaign line's money
            // price, and again by the unit-formatted price when the line's unit code matches one
            // of the item's units.
            priceText.text = item.getPriceForUnits()
            itemLayout.tag = item.id

            // Load item image
            ImageManager.loadImage(itemImage, item.getVisual() ?: "")

            // Set new-item label
            newItemLabel.text = TranslationManager.translate("NewItem")

            // Configure stock visibility and text
            val appSettings = Utils.getAppSetting()
            // Stock is shown only for the two inventory status types checked here; any other
            // value, or no app setting at all, hides it.
            if (appSettings?.getInventoryStatusType() == AppSetting.InventoryStatusType.InventoryStatusTypeTextWithBackground.value ||
                Utils.getAppSetting()?.getInventoryStatusType() == AppSetting.InventoryStatusType.InventoryStatusTypeAmounts.value
            ) {
                stockText.visibility = View.VISIBLE
                // Amounts mode shows the item's long quantity text, while text-with-background
                // mode shows its stock text.
                if (Utils.getAppSetting()?.getInventoryStatusType() == AppSetting.InventoryStatusType.InventoryStatusTypeAmounts.value) {
                    stockText.text = item.getLongQuantityText()
                } else if (Utils.getAppSetting()?.getInventoryStatusType() == AppSetting.InventoryStatusType.InventoryStatusTypeTextWithBackground.value) {
                    stockText.text = item.getStockText()
                }
                // The foreground and background colours are applied in both modes.
                stockText.setTextColor(item.getStockForegroundColor(context))
                // mutate gives this row its own background, so one row's stock colour does not
                // tint the others.
                stockText.background.mutate().setTint(item.getStockBackgroundColor(context))
            } else {
                // Hidden rows still leave the stock colours untouched from any earlier bind.
                stockText.visibility = View.GONE
            }

            // Configure UI styles
            priceText.setTextColor(ContextCompat.getColorStateList(context, R.color.white))
            // The button's background drawable is tinted as-is, without a mutate call.
            addButton.background.setTint(ContextCompat.getColor(context, R.color.color_accent_400))
            var addDrawable = ContextCompat.getDrawable(context, R.drawable.plus)
            // Mutating gives this button its own copy of the plus drawable, so the tint list
            // applied below does not reach other users of the same resource; the non-null
            // assertion throws if the resource cannot be loaded.
            addDrawable = addDrawable!!.mutate()

            addButton.setCompoundDrawablesWithIntrinsicBounds(null, addDrawable, null, null)
            // compoundDrawableTintList exists only from API 23, so older devices keep the plus
            // icon untinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                addButton.compoundDrawableTintList =
                    ContextCompat.getColorStateList(context, R.color.button_icons)
            }

            // Set new-item badge visibility
            if (item.isNew!!) {
                newItemBadge.visibility = View.VISIBLE
            } else {
                newItemBadge.visibility = View.GONE
            }

            // Click handlers for quantity controls
            quantityText.setOnClickListener { view ->
                onQuantityLabelClick(item, line, view)
            }
            // Both views turn the green colour while pressed and the main_200 colour otherwise.
            quantityText.backgroundTintList = tintList
            addIcon.backgroundTintList = tintList
            // The add icon and the quantity label both open the same quantity dialog.
            addIcon.setOnClickListener { view ->
                onAddIconClick(item, line, view)
            }

            // Configure last-price chart visibility
            lastPriceLayout.visibility = View.GONE
            val itemId = item.id
            // Only last prices of this type are charted.
            val lastPriceType = 3
            // Picks the newest LastPrice of that type for this item by date, or null when there is
            // none, and hands it to the chart helper.
            val lastPrice = realm.where(LastPrice::class.java)
                .equalTo("itemId", itemId)
                .equalTo("type", lastPriceType)
                .sort("date", Sort.DESCENDING)
                .findFirst()

            // The chart is drawn into chartContainer, and the returned number decides whether the
            // last-price area is visible.
            val chartResult = LastPriceChartHelper.instance.drawChart(
                context, item, lastPrice, chartContainer, 16f
            )
            // A result of 0 keeps the area hidden; any other value shows it.
            if (chartResult == 0) {
                lastPriceLayout.visibility = View.GONE
            } else {
                lastPriceLayout.visibility = View.VISIBLE
            }

            // Update quantity and controls
            val headerNo = line.headerNo!!
            // headerNo is asserted non-null just above, so binding a line without one throws;
            // headerNo together with lineNo picks out this line's entry in the basket.
            val lineNo = line.lineNo
            // Sets the visibility of the remove button, add icon and quantity label from the
            // current basket quantity.
            refreshQuantityControls(removeButton, quantityText, item, headerNo, lineNo, line)

            // Button click listeners
            addButton.setOnClickListener { view ->
                onIncreaseClick(unitOfMeasure, item, line, this@PreOrderCampaignAdapter, view)
            }
            // Both button listeners capture the unit of measure found at bind time; when it is
            // null, a press does nothing.
            removeButton.setOnClickListener { view ->
                onDecreaseClick(unitOfMeasure, item, line, this@PreOrderCampaignAdapter, view)
            }

            // Campaign-specific configuration
            // Hide elements in read-only mode
            if (readOnly) {
                // This block runs after the stock setup, so in read-only mode it overrides the
                // VISIBLE set earlier; the quantity label and add icon are not hidden here.
                priceText.visibility = View.GONE
                addButton.visibility = View.GONE
                removeButton.visibility = View.GONE
                stockText.visibility = View.GONE
                newItemLabel.visibility = View.GONE
            }

            // Show campaign info layout
            campaignInfoLayout.visibility = View.VISIBLE

            // Order dates
            orderDatesText.text =
                PreOrderCampaignLine.getDayAndMonth(line.orderDateStart) + "-" +
                PreOrderCampaignLine.getDayAndMonth(line.orderDateEnd)

            // Delivery dates
            deliveryDatesText.text =
                PreOrderCampaignLine.getDayAndMonth(line.deliveryDateStart) + "-" +
                PreOrderCampaignLine.getDayAndMonth(line.deliveryDateEnd)

            // Price formatted with currency
            priceText.text = Utils.getMoney(line.price)

            // Update price with unit of measure formatting and remember the matching unit
            val unitOfMeasures = item.itemUnitOfMeasures
            // Stays null when no unit of the item has the line's unit code, and is then passed
            // as-is to the sales price formatting below.
            var measure: UnitOfMeasure? = null
            // The non-null assertion throws when the item has no unit list. The loop does not stop
            // at the first match, so if several units share the code, the last one wins.
            for (j in unitOfMeasures?.indices!!) {
                val unitOfMeasureCode = line.unitOfMeasureCode
                // Example: with line code "BOX" and item units [PCS, BOX], only j = 1 matches, so
                // the price is formatted per BOX and BOX becomes the measure.
                if (unitOfMeasureCode == unitOfMeasures!![j].code) {
                    val price = line.price
                    priceText.text = formatUnitPrice(price, unitOfMeasures!![j])
                    measure = unitOfMeasures!![j]
                }
            }

            // Discount percentage - only show if visible
            if (line.isDiscountPercentageVisible) {
                // The text is the calculated discount percentage passed through
                // Utils.getNumberWithPercentageSign.
                discountText.visibility = View.VISIBLE
                discountText.text = Utils.getNumberWithPercentageSign(
                    line.calculatedDiscountPercentage
                )
            } else {
                discountText.visibility = View.GONE
            }

            // Sales price - only show if visible
            if (line.isSalesPriceVisible) {
                salesPriceText.visibility = View.VISIBLE
                // Formatted with the unit matched above, which may be null.
                salesPriceText.text = formatUnitPrice(line.salesPrice, measure)
            } else {
                salesPriceText.visibility = View.GONE
            }

            // Ships from
            if (item.getShipsFrom() == null || item.getShipsFrom()!!.isEmpty()) {
                // Both a null and an empty ships-from value hide the whole ships-from row.
                shipsFromLayout.visibility = View.GONE
            } else {
                shipsFromText.text = item.getShipsFrom()
                shipsFromLayout.visibility = View.VISIBLE
            }
        }

        /**
         * Updates the quantity text and the visibility of the add/remove controls from the basket quantity.
         */
        fun refreshQuantityControls(
            removeBtn: Button,
            quantityText: TextView,
            item: Item,
            headerNo: String,
            lineNo: Int,
            campaignLine: PreOrderCampaignLine
        ) {
            // Get unit of measure
            val unitOfMeasure = campaignLine.getUnitOfMeasure(item)
            // With no unit of measure the basket cannot be queried, so the controls keep whatever
            // state they already had.
            if (unitOfMeasure == null) {
                return
            }

            // Reads the quantity already in the basket for this item, unit and campaign slot, as a
            // Double.
            val quantity = BasketManager.getBasketQuantityOfItem(
                item,
                unitOfMeasure,
                headerNo,
                lineNo
            )

            // If not in basket, show add icon only
            if (quantity == 0.0) {
                // An exact 0.0 means the line is not in the basket, so only the add icon is
                // offered; the add button's visibility is not changed by this method.
                removeBtn.visibility = View.GONE
                addIcon.visibility = View.VISIBLE
                quantityText.visibility = View.GONE
            } else {
                // Any non-zero quantity shows the remove button and the quantity label in place of
                // the add icon.
                removeBtn.visibility = View.VISIBLE
                addIcon.visibility = View.GONE
                quantityText.visibility = View.VISIBLE
            }

            // Update texts
            quantityText.text = Utils.getDoubleToShow(quantity)
            if (quantity != 0.0) {
                addIcon.visibility = View.GONE
            }
        }

        /**
         * Click listener of the quantity label shows the quantity input dialog.
         */
        private fun onQuantityLabelClick(item: Item, campaignLine: PreOrderCampaignLine, view: View) {
            // The view parameter is not read here or in onAddIconClick.
            showQuantityDialog(item, campaignLine)
        }

        /**
         * Click listener of the add icon shows the quantity input dialog.
         */
        private fun onAddIconClick(item: Item, campaignLine: PreOrderCampaignLine, view: View) {
            showQuantityDialog(item, campaignLine)
        }

        /**
         * Click listener of the add button. Adds the item to the basket for pre-order campaign line.
         */
        private fun onIncreaseClick(
            unitOfMeasure: UnitOfMeasure?,
            item: Item,
            campaignLine: PreOrderCampaignLine,
            adapter: PreOrderCampaignAdapter,
            view: View
        ) {
            // Lines whose unit of measure cannot be resolved cannot be added.
            if (unitOfMeasure == null) {
                return
            }

            val headerNo = campaignLine.headerNo!!
            // Adds exactly 1.0 to this campaign slot. The result arrives later in
            // AddBasketCallback, which refreshes this holder rather than looking the row up again.
            BasketManager.increaseItem(
                item,
                1.0,
                unitOfMeasure,
                headerNo,
                campaignLine.lineNo,
                PreOrderCampaignAdapter.AddBasketCallback(adapter, this, item, campaignLine)
            )
        }

        /**
         * Click listener of the remove button. Removes the item from the basket for pre-order campaign line.
         */
        private fun onDecreaseClick(
            unitOfMeasure: UnitOfMeasure?,
            item: Item,
            campaignLine: PreOrderCampaignLine,
            adapter: PreOrderCampaignAdapter,
            view: View
        ) {
            // Lines whose unit of measure cannot be resolved cannot be removed.
            if (unitOfMeasure == null) {
                return
            }

            val headerNo = campaignLine.headerNo!!
            // Removes exactly 1.0 from this campaign slot, reporting through RemoveBasketCallback.
            BasketManager.decreaseItem(
                item,
                1.0,
                unitOfMeasure,
                headerNo,
                campaignLine.lineNo,
                PreOrderCampaignAdapter.RemoveBasketCallback(adapter, this, item, campaignLine)
            )
        }

        /**
         * Shows the quantity input dialog for pre-order campaign lines.
         */
        private fun showQuantityDialog(item: Item, campaignLine: PreOrderCampaignLine) {
            // No unit of measure means no dialog opens at all.
            val unitOfMeasure = campaignLine.getUnitOfMeasure(item)
            if (unitOfMeasure == null) {
                return
            }

            val headerNo = campaignLine.headerNo!!
            // The current basket quantity is used to prefill the input field.
            val quantity = BasketManager.getBasketQuantityOfItem(
                item,
                unitOfMeasure,
                headerNo,
                campaignLine.lineNo
            )

            // The pattern keeps at most one decimal and drops a trailing ".0"; for example 12.0
            // becomes "12" and 2.75 becomes "2.8".
            val decimalFormat = DecimalFormat("###.#")
            var basketQuantityText = "" + decimalFormat.format(quantity)

            // If quantity is zero, show 0
            if (quantity == 0.0) {
                // Zero is always prefilled as "0", whatever the pattern would produce.
                basketQuantityText = "0"
            }

            // Show quantity input dialog
            val inputDialogManager = DialogManager(context)
            // The dialog's answer comes to the lambda below; an empty answer leaves the basket
            // unchanged.
            inputDialogManager.showInputDialog(
                TranslationManager.translate("Basket"),
                TranslationManager.translate("EnterNewQuantity"),
                TranslationManager.translate("OK"),
                true,
                true,
                "" + basketQuantityText,
                "",
                KeyboardUtils.getInputFilter(),
                null
            ) { inputValue ->
                if (inputValue.isNotEmpty()) {
                    // The typed text is converted by Utils.checkStringNumber and sent to setItem
                    // as the new absolute quantity, not as a change. The dialog manager is passed
                    // along so the callback can close this dialog.
                    val basketQuantity = Utils.checkStringNumber(inputValue)
                    val basketHeaderNo = campaignLine.headerNo!!
                    BasketManager.setItem(
                        item,
                        basketQuantity,
                        unitOfMeasure,
                        basketHeaderNo,
                        campaignLine.lineNo,
                        QuantityInputCallback(inputDialogManager, this, item, campaignLine)
                    )
                }
            }
        }
    }

    /**
     * Callback for adding an item to the basket.
     */
    internal class AddBasketCallback(
        private val adapter: PreOrderCampaignAdapter,
        private val holder: PreOrderLineViewHolder,
        private val item: Item,
        private val campaignLine: PreOrderCampaignLine
    ) : BasketCallback {
        /**
         * The animation and refresh run only while ready is true, and ready is set to true
         * afterwards whatever happened.
         */
        override fun onSuccess(message: String?) {
            if (adapter.ready) {
                if (adapter.context is BaseActivity) {
                    // The animation starts from this row's image and runs only when the adapter's
                    // context is a BaseActivity; adds pass false here, while removes pass true.
                    adapter.context.basketAnimation(holder.itemImage, false)
                }
                // Rereads headerNo from the line with the same non-null assertion as at bind time.
                val headerNo = campaignLine.headerNo!!
                val lineNo = campaignLine.lineNo
                holder.refreshQuantityControls(
                    holder.removeButton,
                    holder.quantityText,
                    item,
                    headerNo,
                    lineNo,
                    campaignLine
                )
            }
            adapter.ready = true
        }

        override fun onFailure(failure: BasketManager.BasketResult) {
            // The message is shown on the adapter's shared DialogManager, and the row is not
            // refreshed, so it still shows the quantity from before the failed add.
            adapter.dialogManager.showSnackBar(failure.message)
            // The next add refreshes its row again. Remove and quantity-dialog failures leave the
            // flag unchanged.
            adapter.ready = true
        }
    }

    /**
     * Callback for removing an item from the basket.
     */
    internal class RemoveBasketCallback(
        private val adapter: PreOrderCampaignAdapter,
        private val holder: PreOrderLineViewHolder,
        private val item: Item,
        private val campaignLine: PreOrderCampaignLine
    ) : BasketCallback {
        override fun onSuccess(message: String?) {
            // A remove that brings the quantity to 0.0 leads the refresh below to hide the remove
            // button and label and show the add icon again.
            if (adapter.context is BaseActivity) {
                adapter.context.basketAnimation(holder.itemImage, true)
            }
            val headerNo = campaignLine.headerNo!!
            val lineNo = campaignLine.lineNo
            holder.refreshQuantityControls(
                holder.removeButton,
                holder.quantityText,
                item,
                headerNo,
                lineNo,
                campaignLine
            )
        }

        override fun onFailure(failure: BasketManager.BasketResult) {
            // The row is left as it was, and only the failure message is shown.
            adapter.dialogManager.showSnackBar(failure.message)
        }
    }

    /**
     * Callback for setting the quantity entered in the input dialog.
     */
    internal class QuantityInputCallback(
        private val dialogManager: DialogManager,
        private val holder: PreOrderLineViewHolder,
        private val item: Item,
        private val campaignLine: PreOrderCampaignLine
    ) : BasketCallback {
        override fun onSuccess(message: String?) {
            // The input dialog stays open until BasketManager reports back, and it is closed
            // before the row is refreshed.
            dialogManager.hide()
            val headerNo = campaignLine.headerNo!!
            val lineNo = campaignLine.lineNo
            holder.refreshQuantityControls(
                holder.removeButton,
                holder.quantityText,
                item,
                headerNo,
                lineNo,
                campaignLine
            )
        }

        /**
         * The dialog is closed on failure too, and the error then appears as a toast with an OK
         * label instead of a snackbar.
         */
        override fun onFailure(failure: BasketManager.BasketResult) {
            dialogManager.hide()
            dialogManager.showToast(
                failure.message,
                TranslationManager.translate("OK"),
                true,
                true
            )
        }
    }
}
