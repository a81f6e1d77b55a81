package com.aldatix.shared.utils

import android.text.InputType

/**
 * Keyboard settings shared by quantity inputs.
 */
object KeyboardUtils {
    /** The input type of a quantity field: numbers with a decimal part. */
    fun getInputFilter(): Int = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
}
