/*
 * Handles the result of an add-to-basket request for one row of ItemsAdapter. On success it may
 * animate the basket (passing false), sets the adapter loading and refreshes the row's count and
 * buttons. On failure it shows a modal dialog and then clears loading.
 */
package com.aldatix.item.adapter

import android.widget.ImageView
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Item
import com.aldatix.shared.ActionButtonDecorator

class AddToBasketDialogCallback(
    private val adapter: ItemsAdapter,
    private val view: ImageView,
    private val item: Item,
    private val holder: ItemsAdapter.ViewHolder
) : BasketCallback {
    override fun onSuccess(message: String?) {
        // The animation is skipped unless the adapter enables it and its context is a
        // BaseActivity.
        if (adapter.isAnimationEnabled) {
            if (adapter.context is BaseActivity) {
                (adapter.context as BaseActivity).basketAnimation(view, false)
            }
        }
        adapter.setLoading(true)
        // The two `!!` operands throw NullPointerException if the holder has no count view or cart
        // button.
        ActionButtonDecorator.updateItemViewStatus(
            item,
            holder.tvAddedItemCount!!,
            holder.btnMinus,
            holder.btnShoppingCart!!
        )
    }

    override fun onFailure(failure: BasketManager.BasketResult) {
        val dialogManager = DialogManager(adapter.context)
        // The title and button label are translated, and the body is the failure message.
        dialogManager.showMessageDialog(
            TranslationManager.translate("Error"),
            failure.message,
            TranslationManager.translate("OK"),
            true,
            false,
            null,
            false
        )
        adapter.setLoading(false)
    }
}
