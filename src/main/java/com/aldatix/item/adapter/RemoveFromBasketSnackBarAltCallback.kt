/*
 * Handles the result of a remove-from-basket request. Success does nothing, failure shows the
 * message in a snack bar, and the adapter's loading flag is never changed.
 */
package com.aldatix.item.adapter

import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager

class RemoveFromBasketSnackBarAltCallback(
    private val adapter: ItemsAdapter,
) : BasketCallback {
    override fun onSuccess(message: String?) {
    }

    override fun onFailure(failure: BasketManager.BasketResult) {
        val dialogManager = DialogManager(adapter.context)
        dialogManager.showSnackBar(failure.message)
    }
}
