/*
 * Shows one item in one unit and keeps its basket quantity up to date. onViewCreated resolves the
 * item and unit from the params and stores them with the campaign number and line. It then fills
 * in the texts and wires the plus and minus buttons to BasketManager, with this fragment as the
 * callback. Basket updates come back through onReceivedBasketUpdated, which rereads the quantity
 * for the same unit and campaign line.
 */
package com.aldatix.item.fragment

import app.basket.price.PriceCalculator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.aldatix.R
import com.aldatix.base.BaseFragment
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.managers.presentItemsScreenFromItemDetailFragment
import com.aldatix.managers.presentItemsScreenFromProductDetailFragment
import com.aldatix.models.Item
import com.aldatix.models.ScreenType
import com.aldatix.models.UnitOfMeasure
import com.aldatix.shared.utils.Utils

/**
 * One item (the product detail screen): its name, the unit the params name (else its sales unit) with
 * that unit's price, its stock, and the basket buttons that add or take away one of that unit, on the
 * pre-order campaign line when the params name one; its brand and "similar products" open those item lists.
 */
class ItemDetailFragment : BaseFragment(), BasketCallback {
    /**
     * These fields are set together in onViewCreated and read by showQuantity.
     */
    private var item: Item? = null
    private var unit: UnitOfMeasure? = null
    private var campaignNo = ""
    private var campaignLineNo = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_item_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing params, a missing item or no usable unit leaves the screen unfilled and the
        // fields null.
        val params = getParams() ?: return
        val item = Item.getItemQuery(realm, params.selectedItemId, true).findFirst() ?: return
        // The unit named in the params wins only if it is among the item's units. Otherwise the
        // sales unit is used.
        val unit = item.itemUnitOfMeasures?.firstOrNull { it.code == params.unitOfMeasureCode }
            ?: item.getSalesUnitOfMeasureForUpdate() ?: return
        this.item = item
        this.unit = unit
        campaignNo = params.headerNo ?: ""
        campaignLineNo = params.lineNo

        setTitle(item.itemName)
        view.findViewById<TextView>(R.id.itemDetailName).text = item.itemName
        view.findViewById<TextView>(R.id.itemDetailUnit).text = item.getMeasureTextForUnit(unit)
        // The list price is taken for quantity 1 under the campaign header. The UNAVAILABLE
        // sentinel shows a translated message instead of an amount.
        val price = PriceCalculator.getInstance().getListPrice(item, unit, 1.0, params.headerNo).price
        view.findViewById<TextView>(R.id.itemDetailPrice).text =
            if (price == PriceCalculator.UNAVAILABLE) TranslationManager.translate("UnitOfMeasureUnavailable") else Utils.getMoney(price)
        view.findViewById<TextView>(R.id.itemDetailStock).text = item.getStockText()
        view.findViewById<View>(R.id.itemDetailPlus).setOnClickListener {
            BasketManager.increaseItem(item, 1.0, unit, campaignNo, campaignLineNo, this)
        }
        view.findViewById<View>(R.id.itemDetailMinus).setOnClickListener {
            BasketManager.decreaseItem(item, 1.0, unit, campaignNo, campaignLineNo, this)
        }
        // The brand view is made visible only when the item has a brand.
        item.brand?.let { brand ->
            view.findViewById<TextView>(R.id.itemDetailBrand).apply {
                text = brand.description
                visibility = View.VISIBLE
                setOnClickListener { presentItemsScreenFromItemDetailFragment(brand, ScreenType.BrandItems) }
            }
        }
        view.findViewById<TextView>(R.id.itemDetailSimilar).apply {
            text = TranslationManager.translate("SimilarProducts")
            setOnClickListener { presentItemsScreenFromProductDetailFragment(item, ScreenType.SimilarProducts) }
        }
        showQuantity()
    }

    /**
     * The count covers only this unit and campaign line, not the item's other lines.
     */
    private fun showQuantity() {
        val item = item ?: return
        view?.findViewById<TextView>(R.id.itemDetailQuantity)?.text =
            Utils.getDoubleToShow(BasketManager.getBasketQuantityOfItem(item, unit!!, campaignNo, campaignLineNo))
    }

    override fun onReceivedBasketUpdated(newItemAddedToBasket: Boolean, lineNo: Int) = showQuantity()

    /**
     * Nothing is needed here, since the quantity refreshes through onReceivedBasketUpdated.
     */
    override fun onSuccess(message: String?) {}

    /**
     * Failures show their message in a closable toast.
     */
    override fun onFailure(failure: BasketManager.BasketResult) {
        dialogManager2.showToast(failure.message, TranslationManager.translate("Close"), true, true)
    }
}
