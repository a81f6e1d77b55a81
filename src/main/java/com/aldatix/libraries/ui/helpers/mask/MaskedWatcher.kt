/*
 * Reformats an EditText's whole text through a MaskFormatter after every edit and moves the caret
 * to the end.
 */
package com.aldatix.libraries.ui.helpers.mask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import masking.MaskFormatter

/**
 * Keeps an EditText's text formatted by a MaskFormatter while the user types.
 */
class MaskedWatcher(private val formatter: MaskFormatter, private val editText: EditText) : TextWatcher {
    private var formatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (formatting || s == null) return
        val formatted = formatter.formatString(s.toString()).asString()
        if (formatted == s.toString()) return
        // setText calls afterTextChanged again, so the flag makes that nested call return at once.
        // The equality check above also ends the cycle when the text already fits the mask.
        formatting = true
        editText.setText(formatted)
        editText.setSelection(formatted.length)
        formatting = false
    }
}
