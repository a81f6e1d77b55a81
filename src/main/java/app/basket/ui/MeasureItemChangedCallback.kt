/*
 * Handles a basket result for one MeasureCompactItemsAdapter row: on success it hides the dialog
 * manager and notifies the adapter that the row at the stored position changed, so it is rebound.
 */
package app.basket.ui

import adapters.MeasureCompactItemsAdapter
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager
import com.aldatix.managers.TranslationManager

class MeasureItemChangedCallback(
    private val manager: DialogManager,
    private val measureOption: MeasureCompactItemsAdapter,
    private val position: Int
) : BasketCallback {
    override fun onSuccess(result: String?) {
        manager.hide()
        measureOption.notifyItemChanged(position)
    }

    /**
     * The dialog stays open on failure, and the message is shown as a toast with a translated OK
     * label.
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
