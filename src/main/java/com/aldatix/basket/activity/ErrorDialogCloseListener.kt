/*
 * Closes the activity's current dialog on OK after a header validation error; cancel does nothing.
 */
package com.aldatix.basket.activity

import com.aldatix.libraries.ui.managers.DialogManager

class ErrorDialogCloseListener(private val activity: BasketOperationsActivity) : DialogManager.DialogHandlers {
    override fun onCancel() {
    }

    override fun onOk() {
        activity._dialogManager?.hide()
    }
}
