package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import java.io.Serializable

/**
 * A posted invoice or sent order as the server lists it; [date] is "yyyy-MM-ddTHH:mm:ss" and
 * [status] the invoice's status.
 */
class PostedHeader : Serializable {
    var id: String? = null
    var date: String? = null
    var amount: Double = 0.0
    var status: Int = 0
    var postedHeaderType: PostedHeaderType = PostedHeaderType.TypeOrder

    companion object {
        fun parseAsList(array: JsonArray): List<PostedHeader>? =
            Gson().fromJson(array, object : TypeToken<List<PostedHeader>>() {}.type)
    }
}
