/*
 * Handles the result of an add-to-basket request for one row of ItemsAdapter. On success it may
 * animate the basket (passing true), sets the adapter loading and refreshes the row's count and
 * buttons. On failure it shows the message in a snack bar and clears loading.
 */
package com.aldatix.item.adapter

import android.widget.ImageView
import com.aldatix.base.BaseActivity
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.models.Item
import com.aldatix.shared.ActionButtonDecorator

class AddToBasketSnackBarAnimatedAltCallback(
    private val adapter: ItemsAdapter,
    private val view: ImageView,
    private val item: Item,
    private val holder: ItemsAdapter.ViewHolder
) : BasketCallback {
    override fun onSuccess(message: String?) {
        // The animation runs only if it is enabled and the context is a BaseActivity.
        if (adapter.isAnimationEnabled) {
            if (adapter.context is BaseActivity) {
                (adapter.context as BaseActivity).basketAnimation(view, true)
            }
        }
        adapter.setLoading(true)
        // Throws NullPointerException if the count view or cart button is null.
        ActionButtonDecorator.updateItemViewStatus(
            item,
            holder.tvAddedItemCount!!,
            holder.btnMinus,
            holder.btnShoppingCart!!
        )
    }

    override fun onFailure(failure: BasketManager.BasketResult) {
        val dialogManager = DialogManager(adapter.context)
        dialogManager.showSnackBar(failure.message)
        adapter.setLoading(false)
    }
}
