package com.aldatix.shared.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date texts in the fixed patterns the server and the screens use.
 */
object WHFormatter {
    @JvmStatic
    fun dateToString(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.ENGLISH).format(date)
}
