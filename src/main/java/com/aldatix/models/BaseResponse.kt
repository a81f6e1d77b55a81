package com.aldatix.models

import com.android.volley.VolleyError
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.json.JSONObject

/**
 * The server's envelope {success, message, responseBody}.
 */
class BaseResponse(val isSuccess: Boolean, val userMessage: String, val responseBody: JsonElement?) {

    companion object {
        fun parseFrom(json: JSONObject): BaseResponse {
            val body = json.opt("responseBody")
            return BaseResponse(
                json.optBoolean("success", false),
                json.optString("message", ""),
                if (body == null || body == JSONObject.NULL) null else JsonParser.parseString(body.toString())
            )
        }

        /**
         * An error answer carries the envelope in its body. Without one the error's own message
         * is used.
         */
        fun parseFrom(error: VolleyError): BaseResponse {
            val data = error.networkResponse?.data
            if (data != null) {
                try {
                    return parseFrom(JSONObject(String(data, Charsets.UTF_8)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return BaseResponse(false, error.message ?: "", null)
        }
    }
}
