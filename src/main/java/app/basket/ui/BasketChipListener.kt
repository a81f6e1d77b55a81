/*
 * Turns chip actions on a CompactItemsAdapter row into basket changes, all in the item's sales
 * unit of measure. The remove action deletes the item or lowers it by 1.0, depending on the remove
 * button's activated state, and the increase action adds 1.0. Each BasketManager call gets its own
 * anonymous BasketCallback. On success it plays the hosting BaseActivity's basket animation and
 * has the row's ViewHolder redraw its quantity views from the number the chip currently shows. On
 * failure it shows the message through a new DialogManager, and a plain tap goes to the ViewHolder
 * with the row position.
 */
package app.basket.ui

import adapters.CompactItemsAdapter
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.components.chips.ChipActionListener
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.shared.utils.Utils
import com.aldatix.libraries.ui.managers.DialogManager

/**
 * ChipActionListener that increases, decreases and removes an item in the customer's basket
 * directly from a chip component.
 */
class BasketChipListener(
    private val item: Item,
    private val sortOption: CompactItemsAdapter,
    private val view: AppCompatImageView,
    private val holder: CompactItemsAdapter.ViewHolder,
    private val position: Int
) : ChipActionListener {

    /**
     * The remove button's isActivated flag picks the request: when it is not activated the whole
     * item is deleted, and when it is activated the amount drops by 1.0.
     */
    override fun onRemoveClick(
        actionTextView: TextView,
        removeButton: Button,
        btnShoppingCart: AppCompatImageView
    ) {
        // The button is disabled while the delete or decrease request is issued and is switched
        // back on at the end of this method, once that call has returned.
        removeButton.isEnabled = false
        if (!removeButton.isActivated) {
            // objSalesunitOfMeasure is force-unwrapped, so an item without a sales unit throws
            // NullPointerException before any request is made.
            BasketManager
                .deleteItem(
                    item,
                    item.objSalesunitOfMeasure!!,
                    "",
                    0,
                    object : BasketCallback {
                        // This per-callback flag lets the success body run at most once, even if
                        // onSuccess is invoked again on the same callback object.
                        private var handled: Boolean = false

                        override fun onSuccess(result: String?) {
                            if (!handled) {
                                // The animation only runs when the adapter's context is a
                                // BaseActivity, and the smart cast is what allows basketAnimation
                                // to be called; true is passed on both remove paths.
                                if (sortOption.context is BaseActivity) {
                                    sortOption.context.basketAnimation(view, true)
                                }

                                // The new quantity is parsed from the chip's tvAction text at the
                                // moment success arrives, not from item, so the views follow
                                // whatever number the chip displays.
                                holder.updateQuantityViews(
                                    actionTextView,
                                    removeButton,
                                    item,
                                    btnShoppingCart,
                                    Utils.getDoubleFromStringMax3Min0Digits(
                                        holder.actionChip.tvAction.text.toString()
                                    )
                                )
                                handled = true
                            }
                        }

                        // A failure leaves the quantity views as they were and only shows the
                        // message as a snackbar; handled stays false.
                        override fun onFailure(failureDetails: BasketManager.BasketResult) {
                            val manager = DialogManager(sortOption.context)
                            manager.showSnackBar(failureDetails.message)
                        }
                    })
        } else {
            // This has the same callback shape as the delete branch, but decreaseItem lowers the
            // amount by one step of 1.0 instead of removing the item.
            BasketManager
                .decreaseItem(
                    item,
                    1.0,
                    item.objSalesunitOfMeasure!!,
                    "",
                    0,
                    object : BasketCallback {
                        // This is a separate flag from the delete callback's, so each request
                        // object tracks its own single success.
                        private var handled: Boolean = false

                        override fun onSuccess(result: String?) {
                            if (!handled) {
                                if (sortOption.context is BaseActivity) {
                                    sortOption.context.basketAnimation(view, true)
                                }

                                holder.updateQuantityViews(
                                    actionTextView,
                                    removeButton,
                                    item,
                                    btnShoppingCart,
                                    Utils.getDoubleFromStringMax3Min0Digits(
                                        holder.actionChip.tvAction.text.toString()
                                    )
                                )
                                handled = true
                            }
                        }

                        override fun onFailure(failureDetails: BasketManager.BasketResult) {
                            val manager = DialogManager(sortOption.context)
                            manager.showSnackBar(failureDetails.message)
                        }
                    })
        }
        // This runs after whichever branch was taken has made its call, independent of which
        // callback method fires.
        removeButton.isEnabled = true
    }

    override fun onItemTap(
        actionTextView: TextView,
        removeButton: Button,
        btnShoppingCart: AppCompatImageView
    ) {
        // A tap on the chip body does not touch the basket; the holder gets the item and the
        // position captured when this listener was built.
        holder.handleItemTap(item, position)
    }

    override fun onIncreaseClick(
        actionTextView: TextView,
        removeButton: Button,
        btnShoppingCart: AppCompatImageView
    ) {
        // This adds one unit. The callback has no handled flag, so every onSuccess call animates
        // and redraws again.
        BasketManager
            .increaseItem(
                item,
                1.0,
                item.objSalesunitOfMeasure!!,
                "",
                0,
                object : BasketCallback {
                    override fun onSuccess(result: String?) {
                        if (sortOption.context is BaseActivity) {
                            // false is passed here, while both remove paths pass true.
                            sortOption.context.basketAnimation(view, false)
                        }

                        holder.updateQuantityViews(
                            actionTextView,
                            removeButton,
                            item,
                            btnShoppingCart,
                            Utils.getDoubleFromStringMax3Min0Digits(
                                holder.actionChip.tvAction.text.toString()
                            )
                        )
                    }

                    // An increase failure uses a toast with a translated OK label, where the
                    // remove paths use a snackbar.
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
