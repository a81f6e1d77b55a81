/*
 * On OK of the park confirmation, shows progress and sends the active sales header as parked;
 * ParkOrderCallback then hides the progress and closes the screen.
 */
package com.aldatix.basket.activity

import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketManager

class ParkOrderDialogListener(private val activity:BasketOperationsActivity) : DialogManager.DialogHandlers {

    override fun onOk() {
        super.onOk()
        activity._dialogManager?.showProgress()
        BasketManager.sendParkedHeaderToServer(BasketManager.getSalesHeader(), ParkOrderCallback(activity))
    }
}
