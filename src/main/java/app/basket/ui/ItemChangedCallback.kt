/*
 * Handles a basket result for one CompactItemsAdapter row: on success it hides the dialog manager
 * and tells the adapter that the row at the fixed position changed, so it is rebound.
 */
package app.basket.ui

import adapters.CompactItemsAdapter
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager

class ItemChangedCallback(
    private val manager: DialogManager,
    private val sortOption: CompactItemsAdapter,
    private val position: Int
) : BasketCallback {
    override fun onSuccess(result: String?) {
        manager.hide()
        sortOption.notifyItemChanged(position)
    }

    /**
     * On failure the dialog is not hidden; the message goes to a toast with a translated OK label.
     */
    override fun onFailure(failureDetails: BasketManager.BasketResult) {
        manager.showToast(
            failureDetails.message,
            TranslationManager.translate("OK"),
            true,
            true
        )
    }
}
