/*
 * Ends the park flow. A failure, or a success with a non-empty message, hides the dialog, toasts
 * the message and finishes with RESULT_OK. A success with a null or empty message leaves the
 * screen as it is.
 */
package com.aldatix.basket.activity

import android.app.Activity
import com.aldatix.managers.BasketCallback
import com.aldatix.managers.BasketManager

class ParkOrderCallback(private val activity:BasketOperationsActivity) : BasketCallback {
    override fun onSuccess(message: String?) {
        if (!message.isNullOrEmpty()) {
            activity._dialogManager?.hide()
            activity._toastManager?.show(message)
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }

    override fun onFailure(result: BasketManager.BasketResult) {
        activity._dialogManager?.hide()
        activity._toastManager?.show(result.message)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
