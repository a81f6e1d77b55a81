package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File

/**
 * Stands in for the company server's database: the seed of stubs/server/data.json held in memory, one copy per
 * server, with the time (epoch seconds) each row was changed or deleted after the seed, which the sync's
 * lastSyncDate filters by. Tests change the data between syncs through [put] and [delete].
 */
class StubData(file: File) {
    val root: JsonObject = JsonParser.parseString(file.readText()).asJsonObject
    private val changed = HashMap<String, Long>()
    private val deleted = HashMap<String, HashMap<String, Long>>()

    fun rows(table: String): List<JsonObject> = root.list(table)

    fun keyOf(table: String) = when (table) {
        "priceListLines" -> "systemId"
        "priceListHeaders", "brands", "warehouses" -> "code"
        "preOrderCampaigns" -> "no"
        "translations" -> "keyName"
        "stock" -> "lotNo"
        "reps" -> "username"
        else -> "id"
    }

    fun find(table: String, key: String?): JsonObject? = rows(table).firstOrNull { it.str(keyOf(table)) == key }

    /** Adds [row] to [table], or replaces the row with its key, and marks it changed now. */
    @Synchronized
    fun put(table: String, row: JsonObject) {
        val key = row.str(keyOf(table))!!
        root.getAsJsonArray(table).run { find(table, key)?.let { remove(it) }; add(row) }
        changed["$table/$key"] = now()
    }

    /** Removes the row with [key] from [table] and records the deletion for the sync. */
    @Synchronized
    fun delete(table: String, key: String) {
        root.getAsJsonArray(table).remove(find(table, key))
        deleted.getOrPut(table) { HashMap() }[key] = now()
    }

    fun changedSince(table: String, row: JsonObject, since: Long) =
        since == 0L || (changed["$table/${row.str(keyOf(table))}"] ?: 0L) >= since

    fun changedRows(table: String, since: Long) = rows(table).filter { changedSince(table, it, since) }

    fun deletedSince(table: String, since: Long) = deleted[table].orEmpty().filterValues { it >= since }.keys.toList()

    private fun now() = System.currentTimeMillis() / 1000
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.num(key: String): Double = get(key)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0
internal fun JsonObject.bool(key: String): Boolean = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
internal fun JsonObject.list(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()

internal fun json(value: Any?): JsonElement? = when (value) {
    null, is JsonElement -> value as JsonElement?
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray().apply { value.forEach { json(it)?.let(::add) } }
    else -> error("not JSON: $value")
}

/** A JSON object of the pairs, leaving out null values. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> json(v)?.let { add(k, it) } } }
