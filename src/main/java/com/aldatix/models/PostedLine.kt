/*
 * Holds one line of a posted document, which Gson fills from each object of a JSON array.
 */
package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import java.math.BigDecimal

/**
 * A line of a posted invoice or sent order.
 */
class PostedLine {
    var itemId: String? = null
    var description: String? = null
    var unitOfMeasureCode: String? = null
    /**
     * Starts at zero, so a line whose JSON has no quantity reads as zero.
     */
    var quantity: BigDecimal = BigDecimal.ZERO

    companion object {
        fun parseAsList(array: JsonArray): List<PostedLine>? =
            Gson().fromJson(array, object : TypeToken<List<PostedLine>>() {}.type)
    }
}
