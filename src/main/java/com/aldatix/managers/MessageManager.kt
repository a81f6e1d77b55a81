package com.aldatix.managers

import android.widget.Toast
import com.aldatix.EdafApplication

/**
 * Shows a short user message from code that has no screen at hand (e.g. BasketManager).
 */
object MessageManager {
    fun showMessage(message: String) {
        val context = EdafApplication.context ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
