package com.aldatix.models

import com.aldatix.shared.utils.Utils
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
         * An error answer carries the envelope in its body. Without one (e.g. no connection) the
         * app's general error text is used.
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
            return BaseResponse(false, Utils.GENERAL_ERROR_MESSAGE, null)
        }
    }
}
