/*
 * Models a working status record and builds it from a Gson JSON tree via a TypeToken.
 */
package com.aldatix.models.struct

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

data class WorkingStatus(
    val type: Int,
    val since: Long,
    val description: String

) {
    companion object {
        @JvmStatic
        fun parse(responseBody: JsonElement): WorkingStatus? {
            val type = object : TypeToken<WorkingStatus>() {}.type
            // A JSON null input yields null here, so callers must handle the nullable result.
            return Gson().fromJson<WorkingStatus>(responseBody, type)
        }
    }
}
