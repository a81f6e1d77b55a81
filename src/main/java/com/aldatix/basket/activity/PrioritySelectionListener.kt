/*
 * Applies a daily priority picked from the activity's 1 to 100 list. The item name is parsed as an
 * integer, stored on the active sales header, kept as the activity's selection for the next dialog
 * and shown as the button subtitle. A null item or name changes nothing, and cancel does nothing.
 */
package com.aldatix.basket.activity

import android.view.View
import ui.SortType
import com.aldatix.libraries.ui.managers.DialogManager
import com.aldatix.managers.BasketManager
import com.aldatix.models.ListData

class PrioritySelectionListener(private val activity: BasketOperationsActivity) : DialogManager.SelectionHandlers {

    override fun onOk(item: SortType?, view: View) {

        item?.let {
            val priority = it.selectionName?.let { name -> Integer.parseInt(name) }
            priority?.let {
                BasketManager.setDailyPriorityOfActiveSalesHeader(it)
                activity.selectedPriority = ListData(priority.toString(), priority.toString())
                activity.binding.btnPriority.setSubTitle(priority.toString())
            }
        }
    }

    override fun onCancel(view: View?) {
    }
}
