/*
 * Fills a Robolectric test with server data the way the app does: the constructor logs in through
 * ConnectionManager, fetches the customer, catalogue, prices, deposits and translations, writes
 * them to Realm and primes the managers. The call and idleUntil helpers turn Volley's callbacks
 * into blocking returns by running the main looper. Construct it before opening screens and call
 * stop when done.
 */
package com.aldatix

import android.os.Looper
import com.aldatix.managers.BasketManager
import com.aldatix.managers.ConnectionManager
import com.aldatix.managers.TranslationManager
import com.aldatix.models.Customer
import com.aldatix.models.DepositReference
import com.aldatix.models.Item
import com.aldatix.models.LastPrice
import com.aldatix.models.PriceListLine
import com.aldatix.models.Translation
import com.aldatix.shared.utils.Utils
import com.android.volley.VolleyError
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * Test fixture: the server stand-in on a free port with the app pointed at it ("baseUrl"), signed
 * in as rep "anna", and the customer and catalogue loaded into Realm as the sync loads them.
 */
class Backend(customerId: String = "C10000") {
    val server: StubServer = StubServer.start(0)

    init {
        // The base URL must be saved before the first request, so that the login below goes to the
        // new server.
        Utils.saveToGlobals(ConnectionManager.BASE_URL_KEY, server.baseUrl)
        val login = call<JSONObject> { ok, fail ->
            ConnectionManager.post("Accounts/login", JSONObject().put("username", "anna").put("password", "anna123"), ok, fail)
        }.getJSONObject("responseBody").getJSONObject("loginInfo")
        // Clears the held app setting before the login's settings are saved in its place.
        Utils.setAppSetting(null)
        Utils.saveToGlobals("appSetting", login.getJSONObject("appSettings").toString())
        Utils.saveToGlobals("accessToken", login.getString("accessToken"))
        // The token is both saved and handed to ConnectionManager before the GETs below.
        ConnectionManager.setAccessToken(login.getString("accessToken"))
        Utils.parseAndSetUserFromJson(login.getJSONObject("me").toString())
        // Each body is cast to the type its endpoint returns; any other shape throws
        // ClassCastException.
        val customer = body("customers/$customerId") as JSONObject
        val items = (body("items?pageSize=100") as JSONObject).getJSONArray("items")
        val prices = (body("priceLists/lines?pageSize=100") as JSONObject).getJSONArray("list")
        val lastPrices = (body("items/latestPrices?pageSize=100") as JSONObject).getJSONArray("prices")
        val deposits = body("depositReferences") as JSONArray
        val translations = body("translations") as JSONArray
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.createOrUpdateObjectFromJson(Customer::class.java, customer)
                it.createOrUpdateAllFromJson(Item::class.java, items)
                it.createOrUpdateAllFromJson(PriceListLine::class.java, prices)
                it.createOrUpdateAllFromJson(LastPrice::class.java, lastPrices)
                it.createOrUpdateAllFromJson(DepositReference::class.java, deposits)
                it.createOrUpdateAllFromJson(Translation::class.java, translations)
                // Derived fields are set in the same write transaction, because Realm allows
                // changes to managed objects only inside one.
                it.where(Item::class.java).findAll().forEach { item ->
                    item.objSalesunitOfMeasure = item.getSalesUnitOfMeasureForUpdate()
                    item.objBaseUnitOfMeasure = item.getBaseUnitOfMeasureForUpdate()
                    item.setSearch()
                    item.setSearchInMultipleLanguageText()
                }
            }
            // Runs while the Realm is still open, since the customer is read through it.
            Utils.setCustomerIdToSP(Customer.getCustomer(realm, customerId))
        }
        BasketManager.invalidateCurrentHeader()
        Utils.updateNumberFormats()
        TranslationManager.getOrCreateInstance()
    }

    /**
     * Stops only the server; the Realm data and the saved settings stay.
     */
    fun stop() = server.stop()

    companion object {
        /** The responseBody of a GET. */
        fun body(url: String): Any = call<JSONObject> { ok, fail -> ConnectionManager.get(url, ok, fail) }.get("responseBody")

        /** Starts a request and runs the main looper until it calls back; a VolleyError is thrown. */
        fun <T> call(request: ((T) -> Unit, (VolleyError) -> Unit) -> Unit): T {
            // Filled by whichever callback runs; a VolleyError is kept as a failure and rethrown
            // by getOrThrow.
            var result: Result<T>? = null
            request({ result = Result.success(it) }, { result = Result.failure(it) })
            idleUntil { result != null }
            return result!!.getOrThrow()
        }

        /** Runs the main looper (Volley delivers there) until [done], for 10 s at most. */
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            // done is checked before the deadline, so a result that is already in returns at once;
            // past 10 s, check throws IllegalStateException. The short sleep gives network threads
            // time to post their responses.
            while (!done()) {
                check(System.currentTimeMillis() < end) { "No callback within 10 s" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
