/*
 * Sends JSON and raw-byte requests through one Volley RequestQueue that is created on first use.
 * Each call builds the full URL from the current base URL and adds the request to the queue.
 * Headers come from headers() whenever Volley asks for them. The lambda overloads only wrap their
 * lambdas as Volley listeners, and a token given to setAccessToken takes priority over the stored
 * one.
 */
package com.aldatix.managers

import android.content.Context
import com.aldatix.EdafApplication
import com.aldatix.R
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import org.json.JSONObject
import java.io.File

/**
 * The app's REST client (Volley). Paths are relative to the base URL, which is the "baseUrl" setting
 * when one is stored and the R.string.base_url resource otherwise. Every request carries the access
 * token as a bearer header; failures (a 401 included) reach the caller as Volley's VolleyError with
 * the server's networkResponse.
 */
object ConnectionManager {

    const val BASE_URL_KEY = "baseUrl"

    /**
     * While this is null, headers() falls back to the stored "accessToken" setting. It is held in
     * memory only, so setting null brings the fallback back.
     */
    private var accessToken: String? = null
    private var queue: RequestQueue? = null
    private var queueContext: Context? = null

    @JvmStatic
    fun setAccessToken(token: String?) {
        accessToken = token
    }

    /**
     * Read on every request, so a changed baseUrl setting applies to the next call.
     * EdafApplication.context must be set, or the !! throws.
     */
    private val baseUrl: String
        get() {
            val context = EdafApplication.context!!
            return EdafApplication.settings.getString(BASE_URL_KEY, context.getString(R.string.base_url))!!
        }

    /**
     * A new map is built on each call, because getInputStream adds its own headers to it. An empty
     * or missing token sends no Authorization header.
     */
    private fun headers(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val token = accessToken ?: EdafApplication.settings.getString("accessToken", "")
        if (!token.isNullOrEmpty()) {
            headers["Authorization"] = "Bearer $token"
        }
        return headers
    }

    private fun add(request: Request<*>) {
        val context = EdafApplication.context!!
        // The queue is rebuilt whenever the application context object changes. The old queue is
        // stopped first so its dispatchers end.
        if (queue == null || queueContext !== context) {
            queue?.stop()
            // Responses are cached on disk under cacheDir/volley. start launches the cache and
            // network dispatchers.
            queue = RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }
            queueContext = context
        }
        queue!!.add(request)
    }

    private fun jsonRequest(method: Int, url: String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) {
        add(object : JsonObjectRequest(method, baseUrl + url, body, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> = headers()
        })
    }

    @JvmStatic
    fun get(url: String, listener: Response.Listener<in JSONObject>, errorListener: Response.ErrorListener) =
        jsonRequest(Request.Method.GET, url, null, { listener.onResponse(it) }, errorListener)

    fun get(url: String, success: (JSONObject) -> Unit, failure: (VolleyError) -> Unit) =
        jsonRequest(Request.Method.GET, url, null, { success(it) }, { failure(it) })

    @JvmStatic
    fun post(url: String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) =
        jsonRequest(Request.Method.POST, url, body, listener, errorListener)

    fun post(url: String, body: JSONObject?, success: (JSONObject) -> Unit, failure: (VolleyError) -> Unit) =
        jsonRequest(Request.Method.POST, url, body, { success(it) }, { failure(it) })

    fun put(url: String, body: JSONObject?, success: (JSONObject) -> Unit, failure: (VolleyError) -> Unit) =
        jsonRequest(Request.Method.PUT, url, body, { success(it) }, { failure(it) })

    /** GETs raw bytes (e.g. a PDF) with extra request headers. */
    fun getInputStream(url: String, headers: HashMap<String, String>, success: (ByteArray) -> Unit, failure: (VolleyError) -> Unit) {
        // The failure lambda is Volley's error listener, while success is reached through
        // deliverResponse.
        add(object : Request<ByteArray>(Method.GET, baseUrl + url, { failure(it) }) {
            override fun getHeaders(): MutableMap<String, String> = headers().apply { putAll(headers) }

            // The body is passed through unparsed, with cache metadata taken from the response
            // headers.
            override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> =
                Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))

            override fun deliverResponse(response: ByteArray) = success(response)
        })
    }
}
