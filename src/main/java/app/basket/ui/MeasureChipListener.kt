/*
 * Turns chip actions on a MeasureCompactItemsAdapter row into basket changes in the item's sales
 * unit of measure. Remove either deletes the item or lowers it by 1.0, chosen by the remove
 * button's activated state, and increase adds 1.0. Every BasketManager request gets its own
 * anonymous BasketCallback. On success it plays the BaseActivity basket animation and redraws the
 * holder's quantity views from the chip text, parsed with a comma read as a decimal point. On
 * failure it reports the message through a DialogManager, and plain taps go to the holder with the
 * row position.
 */
package app.basket.ui

import adapters.MeasureCompactItemsAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.components.chips.ChipActionListener
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item

/**
 * ChipActionListener that increases, decreases and removes an item in the customer's basket
 * directly from a chip component.
 */
class MeasureChipListener(
    private val item: Item,
    private val sortOption: MeasureCompactItemsAdapter,
    private val view: AppCompatImageView,
    private val holder: MeasureCompactItemsAdapter.ItemViewHolder,
    private val position: Int
) : ChipActionListener {

    /**
     * When isActivated is false the item is deleted outright; when it is true the amount is
     * decreased by 1.0.
     */
    override fun onRemoveClick(
        actionTextView: TextView,
        removeButton: Button,
        btnShoppingCart: AppCompatImageView
    ) {
        if (!removeButton.isActivated) {
            // Force-unwrapping objSalesunitOfMeasure throws NullPointerException for an item
            // without a sales unit, before BasketManager is reached.
            BasketManager
                .deleteItem(
                    item,
                    item.objSalesunitOfMeasure!!,
                    "",
                    0,
                    object : BasketCallback {
                        // The success body runs at most once per callback object, even if
                        // onSuccess is delivered again.
                        private var handled: Boolean = false

                        override fun onSuccess(result: String?) {
                            if (!handled) {
                                // The basket animation is skipped when the context is not a
                                // BaseActivity; true is passed on both remove paths.
                                if (sortOption.context is BaseActivity){
                                    sortOption.context.basketAnimation(view, true)
                                }

                                holder.updateQuantityViews(
                                    actionTextView,
                                    removeButton,
                                    item,
                                    btnShoppingCart,
                                    holder.actionChip.tvAction.text.toString().replace(",", ".").toDouble()
                                )
                                handled = true
                            }
                        }

                        // A failure only shows a snackbar and leaves the views and the handled
                        // flag unchanged.
                        override fun onFailure(failureDetails: BasketManager.BasketResult) {
                            val manager = DialogManager(sortOption.context)
                            manager.showSnackBar(failureDetails.message)
                        }
                    })
        } else {
            // The decrease path mirrors the delete path, but decreaseItem lowers the amount by a
            // step of 1.0 instead of removing the item.
            BasketManager
                .decreaseItem(
                    item,
                    1.0,
                    item.objSalesunitOfMeasure!!,
                    "",
                    0,
                    object : BasketCallback {
                        // This is the decrease callback's own once-only guard, independent of the
                        // delete callback's flag.
                        private var handled: Boolean = false

                        override fun onSuccess(result: String?) {
                            if (!handled) {

                                if (sortOption.context is BaseActivity){
                                    sortOption.context.basketAnimation(view, true)
                                }

                                holder.updateQuantityViews(
                                    actionTextView,
                                    removeButton,
                                    item,
                                    btnShoppingCart,
                                    holder.actionChip.tvAction.text.toString().replace(",", ".").toDouble()
                                )

                                handled = true
                            }
                        }

                        // As on the delete path, a failure is reported with a snackbar only.
                        override fun onFailure(failureDetails: BasketManager.BasketResult) {
                            val manager = DialogManager(sortOption.context)
                            manager.showSnackBar(failureDetails.message)
                        }
                    })
        }
    }

    override fun onItemTap(
        actionTextView: TextView,
        removeButton: Button,
        btnShoppingCart: AppCompatImageView
    ) {
        // A tap on the chip body is passed to the holder with the position fixed at construction;
        // the basket is not changed.
        holder.handleItemTap(item, position)
    }

    override fun onIncreaseClick(
        actionTextView: TextView,
        removeButton: Button,
        btnShoppingCart: AppCompatImageView
    ) {
        // This adds one unit in the sales unit of measure. There is no handled flag here, so
        // repeated onSuccess calls animate and redraw each time.
        BasketManager
            .increaseItem(
                item,
                1.0,
                item.objSalesunitOfMeasure!!,
                "",
                0,
                object : BasketCallback {
                    // false is passed to basketAnimation here, while the remove paths pass true.
                    override fun onSuccess(result: String?) {
                        if (sortOption.context is BaseActivity){
                            sortOption.context.basketAnimation(view, false)
                        }

                        // The quantity is read from the chip text after the increase, parsed with
                        // the same comma-to-dot rule.
                        holder.updateQuantityViews(
                            actionTextView,
                            removeButton,
                            item,
                            btnShoppingCart,
                            holder.actionChip.tvAction.text.toString().replace(",", ".").toDouble()
                        )
                    }

                    // An increase failure is reported as a toast with a translated OK label,
                    // rather than the snackbar used on the remove paths.
                    override fun onFailure(failureDetails: BasketManager.BasketResult) {
                        val manager = DialogManager(sortOption.context)

                        manager.showToast(
                            "${failureDetails.message}",
                            TranslationManager.translate("OK"),
                            true,
                            true
                        )
                    }
                })
    }
}
