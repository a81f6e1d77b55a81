package com.aldatix.shared.dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.aldatix.R
import com.aldatix.managers.TranslationManager

/**
 * The scanner as a dialog over the current screen. As with BarcodeScannerActivity there is no camera:
 * the code is typed and handed to the callback (the activity it is shown in sets itself).
 */
class BarcodeScannerDialog : DialogFragment() {

    interface Callback {
        fun didReadBarcodeFromDialog(data: String)
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        return AlertDialog.Builder(requireContext())
            .setTitle(TranslationManager.translate("Barcode"))
            .setMessage(R.string.barcode_typed_entry)
            .setView(input)
            .setPositiveButton(TranslationManager.translate("OK")) { _, _ ->
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { callback?.didReadBarcodeFromDialog(it) }
            }
            .setNegativeButton(TranslationManager.translate("Cancel"), null)
            .create()
    }
}
