/*
 * Exercises ApiRequest against a Backend that is started fresh for each test and stopped after it.
 * Each request is wrapped in Backend.call, whose lambda receives ok and fail, and the test uses
 * the value that the request's callback hands to ok as the call's result. The tests cover reading
 * invoices, orders and their lines, the refusal and expired-session paths, downloading print jobs,
 * recommendations and lots, and the price refresh that writes into the default Realm.
 */
package com.aldatix.managers

import android.os.Environment
import com.aldatix.Backend
import com.aldatix.EdafApplication
import com.aldatix.models.PostedHeaderType
import com.aldatix.models.PriceListLine
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.bool
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ApiRequestTest {
    private lateinit var backend: Backend
    /**
     * One ApiRequest serves every call in a test, and JUnit creates a new instance of the class
     * for each test method.
     */
    private val api = ApiRequest()

    @Before
    fun start() {
        backend = Backend()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Parses a yyyy-MM-dd day with a fixed English locale so the result does not follow the
     * device's locale, and the !! turns a null result into an immediate failure.
     */
    private fun day(text: String) = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(text)!!

    @Test
    fun readsInvoicesOrdersAndTheirLines() {
        // Page 0 of customer C10000's invoices holds exactly one header, and it is typed as an
        // invoice.
        val invoices = Backend.call { ok, _ -> api.getInvoices("C10000", 0) { list, _, _ -> ok(list!!) } }
        assertEquals(listOf(PostedHeaderType.TypeInvoice), invoices.map { it.postedHeaderType })
        val orders = Backend.call { ok, _ -> api.getOrdersByDate(day("2026-12-02")) { list, _, _ -> ok(list!!) } }
        assertEquals(listOf(PostedHeaderType.TypeOrder), orders.map { it.postedHeaderType })
        val lines = Backend.call { ok, _ -> api.getOrderDetails("C10000", "SO-0902") { list, _, _ -> ok(list!!) } }
        assertEquals(listOf("1001", "1003", "1010"), lines.map { it.itemId })
        // The language code and the translation cache are set before the query that finds nothing,
        // and that query's expected message is the English text below.
        EdafApplication.languageCode = "ENG"
        Realm.getDefaultInstance().use { TranslationManager.cacheTranslations(it) }
        // A day with no orders gives a null list and a message rather than an empty list.
        val none = Backend.call { ok, _ -> api.getOrdersByDate(day("2001-01-01")) { list, message, _ -> ok(list to message) } }
        assertEquals(null to "You do not have any orders", none)
    }

    @Test
    fun reportsARefusalAndAnExpiredSession() {
        // The server refuses an unknown document number: the list and the error are both null, and
        // only the message is set.
        val refused = Backend.call { ok, _ -> api.getOrderDetails("C10000", "SO-9999") { list, message, error -> ok(Triple(list, message, error)) } }
        assertEquals(Triple(null, "Unknown document", null), refused)
        // With an expired token the error is not null, and it carries HTTP status 401 next to the
        // session message.
        ConnectionManager.setAccessToken("expired")
        val error = Backend.call { ok, _ -> api.getInvoices("C10000", 0) { _, message, error -> ok(message to error!!.networkResponse.statusCode) } }
        assertEquals("Session ended, please log in again" to 401, error)
    }

    @Test
    fun downloadsAPrintJobAndMarksItPrinted() {
        val jobs = Backend.call { ok, _ -> api.getDocumentListToPrint { list, _ -> ok(list!!) } }
        assertEquals(listOf("INV-0802", "SO-0902"), jobs.map { it.path })
        // getDocumentToPrint takes no callback, so the test waits until the server flags its first
        // printJobs row as printed before it looks for the file.
        api.getDocumentToPrint(jobs[0].id, jobs[0].path, jobs[0].type)
        Backend.idleUntil { backend.server.data.rows("printJobs")[0].bool("printed") }
        val folder = File(Environment.getExternalStorageDirectory(), "Edaf/Documents/PrintJobs")
        // Exactly one saved file must start with the job's path, and its first four characters
        // must be the PDF signature.
        val pdf = folder.listFiles()!!.single { it.name.startsWith("INV-0802") }
        assertEquals("%PDF", pdf.readText().take(4))
    }

    @Test
    fun asksForChallengesRecommendationsAndLots() {
        val header = BasketManager.salesHeader
        // getJson(false) yields a header without lines, and it is turned into text and parsed
        // again because preValidateOrder takes an org.json JSONObject.
        val challenges = Backend.call { ok, _ -> api.preValidateOrder(JSONObject(header.getJson(false).toString())) { list, _, _ -> ok(list!!) } }
        assertEquals("RequestedShipmentDate", challenges.single().name)
        val first = Backend.call { ok, _ -> api.getPopularProducts(2, "C10000", 1) { ids, next, page, _, _ -> ok(Triple(ids!!, next, page)) } }
        // Page 1 with a size of 2 returns two ids, a true flag for a further page and page number
        // 1.
        assertEquals(2 to (true to 1), first.first.size to (first.second to first.third))
        val second = Backend.call { ok, _ -> api.getPopularProducts(2, "C10000", 2) { ids, _, _, _, _ -> ok(ids!!) } }
        assertTrue(second.none { it in first.first })
        // The first page's ids are posted as itemsInBasket, and none of them may come back in the
        // filtered list.
        val basket = JSONObject().put("itemsInBasket", JSONArray(first.first))
        val filtered = Backend.call { ok, _ -> api.getPopularProductsFilterByBasket(basket, 10, "C10000", 1) { ids, _, _, _, _ -> ok(ids!!) } }
        assertTrue(filtered.none { it in first.first })
        assertEquals(listOf("1002"), Backend.call { ok, _ -> api.getSimilarProducts("1001", "C10000", 5) { ids, _, _ -> ok(ids!!) } })
        val lots = Backend.call { ok, _ -> api.getAvailableLots("1001") { list, message -> ok(list to message) } }
        assertTrue(lots.first!!.isNotEmpty())
        // An unknown item id gives a null list and the message Unknown item, both for lots and for
        // similar products.
        assertEquals(null to "Unknown item", Backend.call { ok, _ -> api.getAvailableLots("0000") { list, message -> ok(list to message) } })
        assertEquals(null to "Unknown item", Backend.call { ok, _ -> api.getSimilarProducts("0000", "C10000", 5) { ids, message, _ -> ok(ids to message) } })
    }

    @Test
    fun refreshesBasketPrices() {
        // The server's price row P04 is set to 2.19 first, so the refresh has a change to pull.
        backend.server.data.rows("priceListLines").first { it.get("systemId").asString == "P04" }.addProperty("unitPrice", 2.19)
        // A null message means the refresh of item 1003 finished, and the new price must then be
        // in the local Realm row P04.
        val message = Backend.call<String?> { ok, _ -> api.checkUpdatedPriceFromServer(arrayListOf("1003"), Realm.getDefaultInstance(), 100) { ok(it) } }
        assertNull(message)
        Realm.getDefaultInstance().use {
            assertEquals(2.19, it.where(PriceListLine::class.java).equalTo("systemId", "P04").findFirst()!!.unitPrice, 0.0)
        }
    }
}
