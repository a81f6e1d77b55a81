package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken

/**
 * A condition the server sets on an order before it is sent, such as the earliest
 * "RequestedShipmentDate" ([threshold], "dd-MM-yyyy").
 */
class OrderChallenge {
    var name: String? = null
    var note: String? = null
    var threshold: String? = null

    companion object {
        fun parseAsList(array: JsonArray): List<OrderChallenge>? =
            Gson().fromJson(array, object : TypeToken<List<OrderChallenge>>() {}.type)
    }
}
