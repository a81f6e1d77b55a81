/*
 * One holder serves both regular sales line rows and deposit rows, chosen by the caller through
 * ViewType values. bind fills the shared fields first and stops there for deposits. Views that a
 * layout may lack are nullable and skipped with safe calls. layoutCampaignInfo must exist in every
 * layout used. The public views are left for the caller to attach its own handlers.
 */
package com.aldatix.shared.viewHolder

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.Utils
import io.realm.Realm

/**
 * A row of a sales line list (layouts cart_line_item and cart_line_deposit_item): item, quantity
 * in its unit, unit price and amount, the price the line was added at when it has changed since,
 * the note, and the pre-order campaign the line belongs to.
 */
class LineViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * bind compares its viewType against these int values, and only Deposit changes what is drawn.
     */
    enum class ViewType(val value: Int) {
        Line(0),
        Deposit(1)
    }

    val removeItemButton: View? = view.findViewById(R.id.removeItemButton)
    val itemClickArea: View? = view.findViewById(R.id.itemClickArea)
    val lineDetailLayout: View? = view.findViewById(R.id.lineDetailLayout)
    /**
     * Declared non-null, so constructing the holder throws if the inflated layout has no
     * layoutCampaignInfo.
     */
    val layoutCampaignInfo: View = view.findViewById(R.id.layoutCampaignInfo)

    private val itemName: TextView = view.findViewById(R.id.itemName)
    private val itemNo: TextView? = view.findViewById(R.id.itemNo)
    private val quantityText: TextView = view.findViewById(R.id.quantityText)
    private val priceText: TextView? = view.findViewById(R.id.priceText)
    private val amountText: TextView = view.findViewById(R.id.amountText)
    private val oldPriceText: TextView? = view.findViewById(R.id.oldPriceText)
    private val noteText: TextView? = view.findViewById(R.id.noteText)
    private val campaignText: TextView? = view.findViewById(R.id.campaignText)

    fun bind(salesLine: SalesLine, activity: Activity, preOrderCampaignLine: PreOrderCampaignLine?, viewType: Int, realm: Realm) {
        itemName.text = salesLine.item?.itemName
        itemNo?.text = salesLine.item?.id
        // Uses the unit's presentation name, then its code, then nothing after the formatted
        // quantity.
        quantityText.text = "${Utils.getDoubleToShow(salesLine.quantity)} ${salesLine.unitOfMeasure?.presentationName ?: salesLine.unitOfMeasure?.code ?: ""}"
        priceText?.text = Utils.getMoney(salesLine.actualPrice)
        // The amount is computed here as quantity times unit price, for example 2 × 4.50 = 9.00,
        // and is not read from a stored total.
        amountText.text = Utils.getMoney(salesLine.quantity * salesLine.actualPrice)
        // Deposit rows stop after the shared fields, so their old price, note and campaign views
        // are never updated.
        if (viewType == ViewType.Deposit.value) return

        // When the price has changed since the line was added, the earlier price is shown, so
        // actualPriceWhenAddedBasket must then be non-null.
        if (salesLine.isActualPriceChanged()) {
            oldPriceText?.text = "${TranslationManager.translate("PriceWhenAdded")}: ${Utils.getMoney(salesLine.actualPriceWhenAddedBasket!!)}"
            oldPriceText?.visibility = View.VISIBLE
        } else {
            // Visibility is set in both branches because a recycled holder may still show the
            // previous line's state.
            oldPriceText?.visibility = View.GONE
        }
        noteText?.text = salesLine.note
        // A null or empty note hides the field, and any other note shows it.
        noteText?.visibility = if (salesLine.note.isNullOrEmpty()) View.GONE else View.VISIBLE

        if (preOrderCampaignLine != null) {
            // Shows the campaign's header number and its delivery window as start day and month, a
            // dash, then end day and month.
            campaignText?.text = "${preOrderCampaignLine.headerNo} · ${TranslationManager.translate("DeliveryDate")}: " +
                "${PreOrderCampaignLine.getDayAndMonth(preOrderCampaignLine.deliveryDateStart)} - ${PreOrderCampaignLine.getDayAndMonth(preOrderCampaignLine.deliveryDateEnd)}"
            layoutCampaignInfo.visibility = View.VISIBLE
        } else {
            // Lines with no pre-order campaign hide the whole campaign block.
            layoutCampaignInfo.visibility = View.GONE
        }
    }
}
