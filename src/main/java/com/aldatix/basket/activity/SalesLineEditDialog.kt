/*
 * Shows a dialog for editing one basket sales line: its quantity, its note and how its price is
 * shown. It also lets the user update or delete the line. onCreate loads the line from realm by
 * the id that newInstance put in the arguments, along with any matching pre-order campaign line.
 * onCreateView inflates the layout and runs bindSalesLine, prepareCampaignInfo and
 * prepareClickListener in that order. The plus and minus buttons change only the quantity text.
 * Update sends that text to BasketManager, and BasketActionCallback closes the dialog on success
 * or shows the failure message.
 */
package com.aldatix.basket.activity

import extensions.moveCursorToEnd
import app.basket.price.PriceCalculator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.aldatix.R
import app.ui.helpers.formatSalesLinePrice
import app.ui.helpers.formatUnitPrice
import com.aldatix.base.BaseDialogFragment
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.PreOrderCampaignLine
import com.aldatix.models.SalesLine
import com.aldatix.shared.utils.Utils
import com.aldatix.shared.utils.Utils.Companion.roundToAndAdd
import databinding.SalesLineEditBinding
import numbers.NumberUtils

class SalesLineEditDialog : BaseDialogFragment() {
    companion object {
        /**
         * Stores the id under "SalesLineId", the key onCreate reads back, so the dialog can be
         * rebuilt from its arguments alone.
         */
        fun newInstance(salesLineId: String): SalesLineEditDialog {
            return SalesLineEditDialog().apply {
                arguments = Bundle().apply {
                    putString("SalesLineId", salesLineId)
                }
            }
        }
    }

    /**
     * Null until onCreateView inflates the layout, which is why the view code reaches it through
     * safe calls.
     */
    private var binding: SalesLineEditBinding? = null
    /**
     * Assigned in onCreate only when the id matches a stored line, so code that may run without it
     * checks isInitialized first.
     */
    private lateinit var salesLine: SalesLine
    /**
     * Null when the line belongs to no pre-order campaign, or when no campaign line matches its
     * numbers.
     */
    private var preOrderLine: PreOrderCampaignLine? = null

    private fun bindSalesLine() {
        // Leaves the views untouched if the layout is not inflated yet or onCreate found no line.
        if (binding == null || !::salesLine.isInitialized) return
        binding?.run {
            if(salesLine.unitOfMeasure?.code != salesLine.item?.baseUnitOfMeasure) {

                val quantityPerBase = salesLine.unitOfMeasure?.quantityPer!!
                val quantityPerUnit = salesLine.item?.objSalesunitOfMeasure?.quantityPer!!
            }

            measureText.text = salesLine.item?.getMeasureTextForUnit(salesLine.unitOfMeasure!!)

            if(salesLine.unitOfMeasure?.code == salesLine.item?.objBaseUnitOfMeasure?.code) {

            }

            salesPrice.text = formatSalesLinePrice(salesLine)
            unitIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    salesLine.unitOfMeasure?.unitOfMeasureDrawable!!
                )
            )
            // An empty note leaves the field empty, so its translated hint stays visible.
            if (salesLine.note != "") {
                noteInput.editText.setText(salesLine.note)
            }

            // Finds the item unit whose code matches the line's unit and shows the list price for
            // that unit. A campaign line's own price then replaces that list price, and the promo
            // label is shown.
            for (uom in salesLine.item?.itemUnitOfMeasures!!) {
                if (salesLine.unitOfMeasure?.code!!.contentEquals(uom.code)) {
                    // The quantity field is filled only below, so the line's own quantity is priced.
                    val calcPrice = PriceCalculator.getInstance().getListPrice(salesLine.item!!, uom, salesLine.quantity, null)
                    listPrice.text = formatUnitPrice(calcPrice.price, uom)
                    if (preOrderLine != null) {
                        listPrice.text = preOrderLine?.price?.let { formatUnitPrice(it, uom) }
                        promoLabel.visibility = View.VISIBLE
                    } else {
                        promoLabel.visibility = View.GONE
                    }
                }
            }

            // readQuantity reads this field, so the price below is computed for the quantity just
            // written into it.
            quantityInput.editText.setText(Utils.getDoubleToShow(salesLine.quantity))
            quantityInput.editText.moveCursorToEnd()
            val calcPrice = PriceCalculator.getInstance().getListPrice(salesLine.item!!, salesLine.unitOfMeasure!!, readQuantity(), null)
            // This promotion check runs after the loop and sets promoLabel again. A campaign line
            // without a promotion therefore ends with the label hidden.
            if (calcPrice.promotion) {
                promoLabel.visibility = View.VISIBLE
                discountText.visibility = View.VISIBLE
                discountText.text = Utils.getNumberWithPercentageSign(NumberUtils.percentValue(calcPrice.discountPercentage))
                oldPriceText.visibility = View.VISIBLE
                oldPriceText.text = formatUnitPrice(calcPrice.oldPrice, salesLine.unitOfMeasure)
            } else {
                promoLabel.visibility = View.GONE
                discountText.visibility = View.GONE
                oldPriceText.visibility = View.GONE
            }
        }
    }

    /**
     * Runs after bindSalesLine and writes to the same discount and old-price views, so for a
     * campaign line the campaign's visibility flags win over the promotion result.
     */
    private fun prepareCampaignInfo() {
        if (preOrderLine != null) {
            binding?.run {
                val newPriceText = Utils.getMoney(preOrderLine!!.price)
                if(salesLine.unitOfMeasure?.code != salesLine.item?.objBaseUnitOfMeasure?.code) {
                    if (salesLine.unitOfMeasure?.code == salesLine.item?.objSalesunitOfMeasure?.code) {
                        val qtyPerText = Utils.getDoubleToShow(salesLine.unitOfMeasure?.quantityPer!!)
                        val priceConvertedText = Utils.getMoney(preOrderLine!!.price / salesLine.unitOfMeasure?.quantityPer!!)
                    } else {
                        val qtyPer = salesLine.unitOfMeasure?.quantityPer!! / salesLine.item?.objSalesunitOfMeasure?.quantityPer!!
                        if ((salesLine.unitOfMeasure?.quantityPer!! % salesLine.item?.objSalesunitOfMeasure?.quantityPer!!) == 0.0) {
                            val qtyPerText = Utils.getDoubleToShow(qtyPer)
                            val priceConvertedText = Utils.getMoney(preOrderLine!!.price / qtyPer)
                            val qtyPriceConvertedPriceText = " (${qtyPerText} x ${priceConvertedText})"
                        } else {
                            val qtyPerText = Utils.getDoubleToShow(salesLine.unitOfMeasure?.quantityPer!!)
                            val priceConvertedText = Utils.getMoney(preOrderLine!!.price / salesLine.unitOfMeasure?.quantityPer!!)
                            val qtyPriceConvertedPriceText = " (${qtyPerText} x ${priceConvertedText})"
                        }
                    }
                }
                salesPrice.text = formatSalesLinePrice(salesLine)
                if (preOrderLine?.isDiscountPercentageVisible!!) {
                    discountText.visibility = View.VISIBLE
                    // The percentage comes from the campaign line itself, not from
                    // PriceCalculator.
                    discountText.text = (Utils.getNumberWithPercentageSign(preOrderLine!!.calculatedDiscountPercentage))
                } else {
                    discountText.visibility = View.GONE
                }
                if (preOrderLine?.isSalesPriceVisible!!) {
                    oldPriceText.visibility = View.VISIBLE
                    // The old-price view shows the campaign price formatted for the line's unit.
                    oldPriceText.text = preOrderLine?.price?.let { formatUnitPrice(it, salesLine.unitOfMeasure) }
                } else {
                    oldPriceText.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The button handlers are wired up only after the views are filled.
     */
    private fun prepareClickListener() {
        binding?.run {
            increaseButton.setOnClickListener { onIncrementClicked(it) }
            decreaseButton.setOnClickListener { onDecrementClicked(it) }
            deleteButton.setOnClickListener { onDeleteClicked(it) }
        }
        binding?.updateButton?.setOnClickListener{ onUpdateClicked(it) }
    }

    private fun onIncrementClicked(view: View) {
        adjustQuantity(1)
    }

    private fun onDecrementClicked(view: View) {
        adjustQuantity(-1)
    }

    /**
     * Acts on the text in the quantity field, including edits made with the plus and minus
     * buttons.
     */
    private fun onUpdateClicked(view: View) {
        val quantityStr = binding!!.quantityInput.editText.text.toString()

        // Only these exact strings count as zero and delete the line. Other spellings of zero,
        // such as "0.00", fall through to setLine.
        when (quantityStr) {
            "", ".", "0", "00", "0.0" -> {
                BasketManager.deleteLine(salesLine, null)
                this@SalesLineEditDialog.dismiss()
            }
        }

        // Realm's isValid is false once the object is deleted or its realm is closed. The line is
        // changed only while this check passes.
        if (salesLine.isValid) {
            // Commas become dots so a value such as "2,5" parses as 2.5. Text that is no number
            // keeps the line as it is and shows why, as a refused change does.
            val quantity = quantityStr.replace(",", ".").toDoubleOrNull()?.roundToAndAdd()
                ?: return BasketActionCallback(this).onFailure(BasketManager.BasketResult.create(TranslationManager.translate("EnterNewQuantity")))
            // Keeps the line's current unit and unit price. The callback either closes the dialog
            // or shows why the change was refused.
            BasketManager.setLine(
                salesLine,
                quantity,
                salesLine.unitOfMeasure!!,
                salesLine.unitPrice,
                BasketActionCallback(this)
            )

            // The same setting decides whether onCreateView shows the note field at all.
            if (Utils.getAppSetting()?.salesLineCommentEnabled == true) {
                BasketManager.setNote(binding?.noteInput?.text, salesLine)
            }
        }
    }

    /**
     * Deletes without a callback and closes the dialog straight away.
     */
    private fun onDeleteClicked(view: View) {
        if (salesLine.isValid) {
            BasketManager.deleteLine(salesLine, null)
            dismiss()
        }
    }

    /**
     * Carries the dialog so a basket result can close it or show an error on it.
     */
    class BasketActionCallback(private val dialog: SalesLineEditDialog) : BasketCallback {
        override fun onSuccess(message: String?) {
            dialog.dismiss()
        }

        /**
         * Shows the failure text under a translated "Error" title and leaves the dialog open, so
         * the user can correct the quantity.
         */
        override fun onFailure(failure: BasketManager.BasketResult) {
            dialog.uiDialogManager?.showMessageDialog(
                TranslationManager.translate("Error"),
                failure.message,
                TranslationManager.translate("OK"),
                true,
                false,
                null
            )
        }
    }

    /**
     * Basket update notices are ignored, so the open dialog is not refreshed by them.
     */
    override fun onReceivedBasketUpdated() {}

    /**
     * Steps the shown quantity by the given amount. For example, "2,5" plus 1 gives 3.5. Text that
     * does not parse counts as 1, so plus gives 2.0 and minus gives 0.0.
     */
    private fun adjustQuantity(quantity: Int) {
        val valNow = binding?.quantityInput?.editText?.text.toString().replace(",", ".")
        var newVal: Double
        newVal = try {
            (valNow.toDouble() + quantity)
        } catch (exc: Exception) {
            1.0 + quantity
        }
        // Results of -1 or lower leave the field unchanged; for example, "0" minus 1 gives -1.0. A
        // result between -1 and 0, such as 0.5 minus 1, is shown as 0.
        if (newVal > -1.0) {
            if (newVal < 0.0 && newVal > -1.0) {
                binding?.quantityInput?.editText?.setText(Utils.getDoubleToShow(0.0))
            } else {
                binding?.quantityInput?.editText?.setText(Utils.getDoubleToShow(newVal.roundToAndAdd()))
            }
        }
    }

    /**
     * Returns 0.0 for empty or unparsable text. Commas are read as decimal points, so "1,5" gives
     * 1.5.
     */
    private fun readQuantity(): Double {
        binding!!.run {
            val text = quantityInput.text
            if (text != "") {
                try {
                    return text.replace(",", ".").toDouble()
                } catch (exc: Exception) {
                    return 0.0
                }
            }
        }
        return 0.0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val salesLineId = arguments?.getString("SalesLineId")
        val salesLineRes = realm.where(SalesLine::class.java)
            .equalTo("id", salesLineId)
            .findFirst()
        // If the id is missing or unknown, the dialog is dismissed and salesLine stays
        // uninitialized. preOrderLine stays null as well, so prepareCampaignInfo does nothing.
        if (salesLineRes != null) {
            salesLine = salesLineRes
            // The campaign line is matched on both its line number and its header number, taken
            // from the sales line.
            preOrderLine = realm.where(PreOrderCampaignLine::class.java)
                .equalTo("lineNo", salesLine.preOrderCampaignLineNo).and()
                .equalTo("headerNo", salesLine.preOrderCampaignNo)
                .findFirst()
        } else {
            dismiss()
        }

        BasketManager.getUpdateBasketIntent()
    }

    /**
     * Initializes an instance of [SalesLineEditDialog] after the associated layout is inflated.
     * This method initializes [binding], and also bind the fragment with [SalesLine] details
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without attaching it to the container, and the binding is made
        // from that view.
        binding = SalesLineEditBinding.bind(inflater.inflate(R.layout.sales_line_edit, container, false))
        binding?.noteInput?.editText?.hint = TranslationManager.translate("TapToEditNote")
        binding?.updateButton?.text = TranslationManager.translate("Update")
        binding?.deleteButton?.text = TranslationManager.translate("Delete")
        // The note field is shown only when the app setting enables sales-line comments.
        if(Utils.getAppSetting()?.salesLineCommentEnabled == true) {
            binding?.noteInput?.visibility = View.VISIBLE
        } else {
            binding?.noteInput?.visibility = View.GONE
        }
        // The order matters: prepareCampaignInfo must run after bindSalesLine for the campaign's
        // price display to override the promotion display.
        bindSalesLine()
        prepareCampaignInfo()
        prepareClickListener()
        return binding!!.root
    }
}
