/*
 * Requests are answered one at a time while holding the lock on the shared StubData, which is the
 * same lock that StubData's put and delete take, so tests that change the data between calls never
 * interleave with a handler. Routes are tried in list order; a route matches when the method and
 * the number of path segments agree and every segment that does not start with '{' is equal. The
 * bearer token selects a session from an in-memory map. Refused gives status 200 with success
 * false, any other exception gives status 500, and everything else is wrapped in the envelope.
 */
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Stands in for the company's REST server, which the app reaches through ConnectionManager: every endpoint the app
 * calls, answered from [StubData] in the envelope `{success, message, responseBody}`, on 127.0.0.1. `Accounts/login`
 * (after a two-factor code for reps that have one) issues the bearer token that every other call needs (401
 * without it). Sync lists are paged and filtered by lastSyncDate; orders and parked orders are kept and listed
 * back; recommendations are computed from the items and the orders. Dates are "yyyy-MM-dd'T'HH:mm:ss".
 */
class StubServer private constructor(val data: StubData, port: Int, private val pdf: ByteArray) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val sessions = HashMap<String, Session>()
    private val challenges = HashMap<String, Session>()
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"

    private class Session(val rep: JsonObject, val language: String, val reset: Boolean)
    private class Refused(message: String) : Exception(message)
    private class Answer(val body: JsonElement, val message: String)
    private class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json; charset=utf-8")
    private class Route(val method: String, val path: List<String>, val open: Boolean, val handler: Call.() -> Any)

    private class Call(val params: Map<String, String>, val query: Map<String, String>, val body: JsonObject, val session: Session?) {
        fun p(name: String) = params.getValue(name)
        val me get() = session!!.rep.getAsJsonObject("me")
        val language get() = query["language"] ?: session?.language ?: "ENG"
        val since get() = query["lastSyncDate"]?.toLongOrNull() ?: 0L
        val basket get() = body.get("itemsInBasket")?.asJsonArray?.map { it.asString }.orEmpty()
    }

    init {
        http.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            synchronized(data) { dispatch(exchange) }
        } catch (e: Refused) {
            envelope(200, false, e.message!!, null)
        } catch (e: Exception) {
            e.printStackTrace()
            envelope(500, false, e.toString(), null)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
        exchange.responseBody.write(reply.bytes)
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        for (route in routes) {
            if (route.method != exchange.requestMethod || route.path.size != path.size) continue
            if (route.path.indices.any { route.path[it][0] != '{' && route.path[it] != path[it] }) continue
            val session = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
            if (!route.open && session == null) return envelope(401, false, "Session ended, please log in again", null)
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
            val params = route.path.indices.filter { route.path[it][0] == '{' }.associate { route.path[it].trim('{', '}') to path[it] }
            return when (val result = route.handler(Call(params, query, body, session))) {
                is Reply -> result
                is Answer -> envelope(200, true, result.message, result.body)
                else -> envelope(200, true, "", result as JsonElement)
            }
        }
        return envelope(404, false, "No such endpoint", null)
    }

    private fun envelope(status: Int, success: Boolean, message: String, body: JsonElement?) =
        Reply(status, obj("success" to success, "message" to message, "responseBody" to body).toString().toByteArray())

    private fun refuse(message: String): Nothing = throw Refused(message)

    private fun route(spec: String, open: Boolean = false, handler: Call.() -> Any) =
        Route(spec.substringBefore(' '), spec.substringAfter(' ').split('/'), open, handler)

    private val routes = listOf(
        route("POST Accounts/login", open = true) {
            val rep = data.rows("reps").firstOrNull { it.str("username").equals(body.str("username"), true) && it.str("password") == body.str("password") }
                ?: refuse("Wrong username or password")
            val language = body.str("language") ?: "ENG"
            (if (rep.bool("twoFactor")) challenge(rep, language, false) else loginInfo(rep, language)).apply {
                availableUpdate(body.str("version"))?.let { add("availableUpdate", it) }
            }
        },
        route("POST Accounts/verifyTwoFactor", open = true) {
            val pending = challenges[body.str("challengeId")] ?: refuse("The code has expired, please log in again")
            if (body.str("code") != pending.rep.str("verificationCode")) refuse("Wrong verification code")
            challenges.remove(body.str("challengeId"))
            loginInfo(pending.rep, pending.language, pending.reset)
        },
        route("POST Accounts/checkUser", open = true) {
            val rep = data.rows("reps").firstOrNull { it.str("username").equals(body.str("username"), true) } ?: refuse("Unknown user")
            challenge(rep, body.str("language") ?: "ENG", true)
        },
        route("POST Accounts/changePassword") {
            val rep = session!!.rep
            if (!session.reset && body.str("oldPassword") != rep.str("password")) refuse("Wrong password")
            val password = body.str("newPassword")
            if (password.isNullOrBlank()) refuse("The new password is empty")
            rep.addProperty("password", password)
            me.addProperty("isFirstLogin", false)
            JsonObject()
        },
        route("GET customers/{id}") { data.find("customers", p("id")) ?: refuse("Unknown customer") },

        route("GET syncs/check") { json(syncSteps(since))!! },
        route("GET items") {
            page(data.changedRows("items", since).filter { !(query["excludeDeletedItems"] == "true" && it.bool("isDeleted")) }
                .map { item(it, language) }, "items")
        },
        route("GET items/inventory") {
            page(data.changedRows("items", since)
                .map { obj("id" to it.str("id"), "inventoryStatus" to it.get("inventoryStatus"), "inventoryQuantity" to it.get("inventoryQuantity")) }, "items")
        },
        route("GET items/locations/inventory") { page(locationInventory(since), "itemLocationInventory") },
        route("GET items/latestPrices") { page(data.changedRows("lastPrices", since), "prices") },
        route("GET items/deleted") { json(data.deletedSince("items", since))!! },
        route("GET items/likes") { session!!.rep.get("likedItems") ?: JsonArray() },
        route("GET categories") { json(data.rows("categories").filter { '_' !in it.str("id")!! }.map { category(it, language) })!! },
        route("GET crossreferences") { json(data.rows("crossReferences"))!! },
        route("GET depositReferences") { json(data.rows("depositReferences"))!! },
        route("GET todayHeaders") { json(data.rows("todayHeaders"))!! },
        route("GET translations") {
            // every column the app reads; the English text where the seed has none
            json(data.rows("translations").map { row -> row.deepCopy().apply { listOf("tr", "nl", "i", "fra").forEach { if (!has(it)) add(it, row.get("eng")) } } })!!
        },
        route("GET usersWithoutAccount") { session!!.rep.get("usersWithoutAccount") ?: JsonArray() },
        route("GET campaigns/preOrders") { page(data.rows("preOrderCampaigns"), "preOrderCampaignHeaders") },
        route("GET priceLists/headers") { page(data.changedRows("priceListHeaders", since), "list") },
        route("GET priceLists/lines") { page(data.changedRows("priceListLines", since), "list") },
        route("GET priceLists/deletedLines") { json(data.deletedSince("priceListLines", since))!! },
        route("GET priceLists/itemListAndRelatedPriceList") {
            val ids = query["itemIdList"].orEmpty().split(',')
            obj("items" to ids.mapNotNull { data.find("items", it) }.map { item(it, language) },
                "priceListLines" to data.rows("priceListLines").filter { it.str("itemId") in ids })
        },

        route("GET customers/{id}/invoices") {
            json(data.rows("invoices").filter { it.str("customerId") == p("id") && (query["status"] ?: it.str("status")) == it.str("status") }.map(::header))!!
        },
        route("GET customers/{id}/invoices/{invoiceId}") { lines("invoices", p("id"), p("invoiceId")) },
        route("GET customers/{id}/orders") {
            json(data.rows("orders").filter { it.str("customerId") == p("id") }.sortedByDescending { it.str("date") }.map(::header))!!
        },
        route("GET customers/{id}/orders/{orderId}") { lines("orders", p("id"), p("orderId")) },
        route("GET salesperson/orders") {
            json(data.rows("orders").filter { it.str("salesPersonId") == me.str("id") && it.str("sendDate")!!.startsWith(query["sendDate"].orEmpty()) }.map(::header))!!
        },

        route("GET printJobs") { json(data.rows("printJobs").filter { it.str("salesPersonId") == me.str("id") && !it.bool("printed") })!! },
        route("GET printJobs/{path}/pdf") {
            data.rows("printJobs").firstOrNull { it.str("path") == p("path") } ?: refuse("Unknown document")
            Reply(200, pdf, "application/pdf")
        },
        route("PUT printJobs/{id}/update") {
            (data.find("printJobs", p("id")) ?: refuse("Unknown print job")).addProperty("printed", true)
            JsonObject()
        },

        route("POST orders/preValidate") {
            var earliest = LocalDate.now().plusDays(data.root.getAsJsonObject("settings").num("shipmentLeadDays").toLong())
            while (earliest.dayOfWeek >= DayOfWeek.SATURDAY) earliest = earliest.plusDays(1)
            for (line in body.list("lines")) {
                val campaignLine = data.find("preOrderCampaigns", line.str("preOrderCampaignNo"))?.list("preOrderCampaignLines")
                    ?.firstOrNull { it.str("lineNo") == line.str("preOrderCampaignLineNo") }
                campaignLine?.str("deliveryDateStart")?.let { LocalDate.parse(it.take(10)) }?.let { if (it > earliest) earliest = it }
            }
            json(listOf(obj("name" to "RequestedShipmentDate", "note" to "Earliest shipment date: " + earliest.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                "threshold" to earliest.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")))))!!
        },
        route("POST orders") {
            val customer = data.find("customers", body.str("customerId")) ?: refuse("Unknown customer")
            val lines = body.list("lines").map { line ->
                val item = data.find("items", line.str("itemId")) ?: refuse("Unknown item ${line.str("itemId")}")
                val price = line.get("actualPrice")?.asDouble ?: line.num("unitPrice")
                obj("lineNo" to line.get("lineNo"), "itemId" to item.str("id"), "description" to name(item, "ENG"),
                    "unitOfMeasureCode" to unit(item, line.str("unitOfMeasureCode")).str("code"), "quantity" to line.num("quantity"),
                    "unitPrice" to price, "lineAmount" to line.num("quantity") * price)
            }
            if (lines.isEmpty()) refuse("The order has no lines")
            val id = "SO-%04d".format(1000 + data.rows("orders").size)
            data.put("orders", obj("id" to id, "customerId" to customer.str("id"), "customerName" to customer.str("name"), "salesPersonId" to me.str("id"),
                "date" to now(), "sendDate" to now(), "requestedShipmentDate" to body.get("requestedShipmentDate"), "comment" to body.get("comment"),
                "shipToAddressCode" to body.get("shipToAddressCode"), "multiUserId" to body.get("multiUserId"),
                "amount" to (body.get("amount")?.asDouble ?: lines.sumOf { it.num("lineAmount") }), "lines" to lines))
            Answer(obj("id" to id), "Order $id was received")
        },
        route("POST orders/parkedOrders") {
            val header = snakeCase(body).apply {
                remove("lines")
                addProperty("id", body.str("id") ?: UUID.randomUUID().toString())
                addProperty("status", 1)
                addProperty("sales_person_id", me.str("id"))
                addProperty("date", now())
            }
            header.add("lines", json(body.list("lines").map { line ->
                val item = data.find("items", line.str("itemId")) ?: refuse("Unknown item ${line.str("itemId")}")
                snakeCase(line).apply {
                    addProperty("id", line.str("id") ?: UUID.randomUUID().toString())
                    addProperty("unit_of_measure_code", unit(item, line.str("unitOfMeasureCode")).str("id"))
                }
            }))
            data.put("parkedOrders", header)
            Answer(obj("id" to header.str("id")), "The order was parked")
        },
        route("GET orders/parkedOrders") {
            json(data.rows("parkedOrders").filter { it.str("sales_person_id") == me.str("id") && (query["status"] ?: it.str("status")) == it.str("status") }.map(::header))!!
        },
        route("PUT orders/parkedOrders/{id}") {
            (data.find("parkedOrders", p("id")) ?: refuse("Unknown parked order")).addProperty("status", 0)
            JsonObject()
        },
        route("GET orders/parkedOrders/{id}") { (data.find("parkedOrders", p("id")) ?: refuse("Unknown parked order")).get("lines") },

        route("GET items/popularItemIds") { page(listable(popular()), "items") },
        route("POST items/popularItemIds") { page(listable(popular()), "items") },
        route("GET customers/{id}/recommendItemIds") { page(listable(recommended(p("id"))), "items") },
        route("POST customers/{id}/recommendItemIds") { page(listable(recommended(p("id"))), "items") },
        route("POST customers/{id}/missingItemIdsFromLastOrder") {
            val last = data.rows("orders").filter { it.str("customerId") == p("id") }.maxByOrNull { it.str("date")!! }
            page(listable(last?.list("lines")?.map { it.str("itemId")!! }.orEmpty().distinct()), "items")
        },
        route("GET categories/{id}/popularItemIds") {
            page(listable(popular().filter { id -> data.find("items", id)!!.str("subCategoryId")!!.let { it == p("id") || it.startsWith(p("id") + "_") } }), "items")
        },
        route("GET items/{id}/recommendedItems") {
            val category = data.find("items", p("id"))?.str("subCategoryId") ?: refuse("Unknown item")
            json(listable(data.rows("items").filter { it.str("subCategoryId") == category && it.str("id") != p("id") }.map { it.str("id")!! })
                .take(query["pageSize"]?.toIntOrNull() ?: 20))!!
        },
        route("GET items/{id}/warehouseStatus") {
            data.find("items", p("id")) ?: refuse("Unknown item")
            json(data.rows("stock").filter { it.str("itemId") == p("id") }.groupBy { it.str("locationCode")!! }.map { (code, lots) ->
                obj("code" to code, "name" to data.find("warehouses", code)?.str("name"), "quantity" to lots.sumOf { it.num("quantity") }, "lots" to lots)
            })!!
        },
    )

    private fun challenge(rep: JsonObject, language: String, reset: Boolean): JsonObject {
        val id = UUID.randomUUID().toString()
        challenges[id] = Session(rep, language, reset)
        return obj("twoFactorChallenge" to obj("challengeId" to id, "codeLength" to rep.str("verificationCode")!!.length))
    }

    private fun loginInfo(rep: JsonObject, language: String, reset: Boolean = false): JsonObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(rep, language, reset)
        return obj("loginInfo" to obj("accessToken" to token, "appSettings" to data.root.get("appSettings"), "me" to rep.get("me")))
    }

    private fun availableUpdate(version: String?): JsonObject? {
        val settings = data.root.getAsJsonObject("settings")
        val latest = settings.str("latestVersion")!!
        val older = version != null && version.split('.').map { it.toInt() }.zip(latest.split('.').map { it.toInt() })
            .firstOrNull { it.first != it.second }?.let { it.first < it.second } == true
        return if (!older) null else obj("title" to "Update available", "description" to "Version $latest is available",
            "mandatory" to settings.bool("updateMandatory"), "url" to settings.str("updateUrl"))
    }

    /** The sync steps with data changed or deleted since [since] (0: all of them). */
    private fun syncSteps(since: Long): List<String> {
        val steps = linkedMapOf("items" to "items", "inventory" to "items", "categories" to "categories", "preorderCampaigns" to "preOrderCampaigns",
            "crossReferences" to "crossReferences", "todayHeaders" to "todayHeaders", "translations" to "translations",
            "depositReferences" to "depositReferences", "locationInventory" to "stock", "userLikedItems" to "reps", "lastPrices" to "lastPrices",
            "priceListHeaders" to "priceListHeaders", "priceListLines" to "priceListLines")
        val deletions = mapOf("deletedItems" to "items", "deletedPriceListLines" to "priceListLines", "wipeSalesPrices" to "priceListHeaders")
        return steps.filterValues { data.changedRows(it, since).isNotEmpty() }.keys.toList() +
            deletions.filterValues { data.deletedSince(it, since).isNotEmpty() }.keys
    }

    private fun Call.page(rows: List<Any>, key: String): JsonObject {
        val size = (query["pageSize"]?.toIntOrNull() ?: 100).coerceAtLeast(1)
        val count = maxOf(1, (rows.size + size - 1) / size)
        val number = (query["pageNumber"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return obj("hasNextPage" to (number < count), "pageCount" to count, "pageNumber" to number, key to rows.drop((number - 1) * size).take(size))
    }

    private fun name(row: JsonObject, language: String) =
        row.getAsJsonObject("names").let { (it.get(language) ?: it.entrySet().first().value).asString }

    private fun item(row: JsonObject, language: String) = row.deepCopy().apply {
        val names = remove("names").asJsonObject
        addProperty("name", name(row, language))
        addProperty("defaultDescription", names.entrySet().first().value.asString)
        add("translations", json(names.entrySet().map { obj("languageCode" to it.key, "description" to it.value) }))
        remove("brand")?.let { add("brand", data.find("brands", it.asString)) }
    }

    private fun category(row: JsonObject, language: String): JsonObject = row.deepCopy().apply {
        remove("names")
        addProperty("name", name(row, language))
        val prefix = row.str("id") + "_"
        add("subCategories", json(data.rows("categories").filter { it.str("id")!!.startsWith(prefix) && '_' !in it.str("id")!!.removePrefix(prefix) }
            .map { category(it, language) }))
    }

    private fun locationInventory(since: Long) =
        data.rows("stock").groupBy { it.str("itemId") + "-" + it.str("locationCode") }.filterValues { lots -> lots.any { data.changedSince("stock", it, since) } }
            .map { (id, lots) ->
                val quantity = lots.sumOf { it.num("quantity") }
                obj("systemId" to id, "itemId" to lots[0].str("itemId"), "locationCode" to lots[0].str("locationCode"),
                    "inventoryQuantity" to quantity, "inventoryStatus" to if (quantity > 0) 1 else 0, "deleted" to false)
            }

    private fun header(row: JsonObject) = row.deepCopy().apply { remove("lines") }

    private fun lines(table: String, customerId: String, id: String): JsonElement =
        (data.rows(table).firstOrNull { it.str("id") == id && it.str("customerId") == customerId } ?: refuse("Unknown document")).get("lines")

    private fun unit(item: JsonObject, code: String?) =
        item.list("itemUnitOfMeasures").firstOrNull { it.str("id") == code || it.str("code") == code } ?: refuse("Unknown unit of measure $code")

    private fun snakeCase(row: JsonObject) = JsonObject().apply {
        row.entrySet().forEach { (key, value) -> add(key.replace(Regex("([A-Z])"), "_$1").lowercase(), value) }
    }

    /** Item ids by the quantity ordered in base units, most first. */
    private fun popular() = data.rows("orders").flatMap { it.list("lines") }
        .groupBy { it.str("itemId")!! }
        .mapValues { (id, lines) -> lines.sumOf { it.num("quantity") * (data.find("items", id)?.let { item -> unit(item, it.str("unitOfMeasureCode")).num("quantityPer") } ?: 0.0) } }
        .entries.sortedByDescending { it.value }.map { it.key }

    /** Items the customer never ordered from the main categories it orders from, the popular first. */
    private fun recommended(customerId: String): List<String> {
        val bought = data.rows("orders").filter { it.str("customerId") == customerId }.flatMap { it.list("lines") }.map { it.str("itemId")!! }.toSet()
        val categories = bought.mapNotNull { data.find("items", it)?.str("subCategoryId")?.substringBefore('_') }.toSet()
        return (popular() + data.rows("items").sortedBy { it.num("sortOrder") }.map { it.str("id")!! }).distinct()
            .filter { it !in bought && data.find("items", it)?.str("subCategoryId")?.substringBefore('_') in categories }
    }

    /** The ids that the app may list: existing, not deposits or deleted, not in the posted basket. */
    private fun Call.listable(ids: List<String>) =
        ids.filter { id -> id !in basket && data.find("items", id)?.let { !it.bool("isDeposit") && !it.bool("isDeleted") } == true }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    companion object {
        /** Starts a server with a fresh copy of the seed data on [port] of 127.0.0.1 (0: any free port). */
        @JvmStatic
        fun start(port: Int, dir: File = File("stubs/server")) =
            StubServer(StubData(File(dir, "data.json")), port, File(dir, "printjob.pdf").readBytes()).also { it.http.start() }
    }
}
