/*
 * Handles the result of a remove-from-basket request. Success does nothing. Failure shows a modal
 * dialog with a translated Error title, the failure message and a translated OK button. Unlike the
 * add callbacks, it never changes the adapter's loading flag.
 */
package com.aldatix.item.adapter

import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager

class RemoveFromBasketDialogCallback(
    private val adapter: ItemsAdapter,
) : BasketCallback {
    override fun onSuccess(message: String?) {
    }

    override fun onFailure(failure: BasketManager.BasketResult) {
        val dialogManager = DialogManager(adapter.context)
        dialogManager.showMessageDialog(
            TranslationManager.translate("Error"),
            failure.message,
            TranslationManager.translate("OK"),
            true,
            false,
            null,
            false
        )
    }
}
