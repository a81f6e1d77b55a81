package com.aldatix.managers

import android.content.Context
import android.widget.Toast
import com.aldatix.shared.utils.Utils

/**
 * Checks the order limits of the customer just selected: when credit checks are on and the open
 * basket already uses up the customer's credit (limit minus balance), the user is told at once.
 */
class OrderLimitManager private constructor(private val context: Context) {

    fun prepareForCustomer() {
        val customer = Utils.customer ?: return
        if (Utils.appSetting?.creditLimitCheckonSalesLine == true && customer.creditLimitLCY != null &&
            customer.balance != null && !BasketManager.hasEnoughCreditForLine()
        ) {
            Toast.makeText(context, TranslationManager.translate("InsufficientBalance"), Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private var instance: OrderLimitManager? = null

        fun getInstance(context: Context): OrderLimitManager? {
            return instance ?: OrderLimitManager(context.applicationContext).also { instance = it }
        }
    }
}
