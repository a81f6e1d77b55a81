package com.aldatix.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import java.io.Serializable

/**
 * A posted invoice or sent order as the server lists it.
 */
class PostedHeader : Serializable {
    var postedHeaderType: PostedHeaderType = PostedHeaderType.TypeOrder

    companion object {
        fun parseAsList(array: JsonArray): List<PostedHeader>? =
            Gson().fromJson(array, object : TypeToken<List<PostedHeader>>() {}.type)
    }
}
