package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken

/**
 * A document waiting to be printed on this device.
 */
class PrintJob {
    var id: String = ""
    var path: String = ""
    var type: Int = 0

    companion object {
        fun parseAsList(array: JsonArray): List<PrintJob>? =
            Gson().fromJson(array, object : TypeToken<List<PrintJob>>() {}.type)
    }
}
