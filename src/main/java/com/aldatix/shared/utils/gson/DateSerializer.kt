/*
 * Gson calls serialize and deserialize for each Date once this adapter is registered. Each call
 * builds its own SimpleDateFormat, so no formatter is shared between threads. Parsing picks its
 * pattern from the kind and the length of the JSON value.
 */
package com.aldatix.shared.utils.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gson adapter for the server's dates: "yyyy-MM-ddTHH:mm:ss" (any fraction or zone after the seconds
 * is ignored), a plain "yyyy-MM-dd", or epoch milliseconds. Dates are written as "yyyy-MM-ddTHH:mm:ss".
 */
class DateSerializer : JsonSerializer<Date>, JsonDeserializer<Date> {

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(SimpleDateFormat(DATE_TIME, Locale.ENGLISH).format(src))

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val primitive = json.asJsonPrimitive
        // Numeric values are read as epoch milliseconds.
        if (primitive.isNumber) return Date(primitive.asLong)
        val text = primitive.asString
        try {
            // More than 10 characters means a time is present, and only the first 19 are parsed.
            // Shorter text is read as a date at midnight, and both patterns use the default time
            // zone.
            return if (text.length > 10) SimpleDateFormat(DATE_TIME, Locale.ENGLISH).parse(text.take(19))!!
            else SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(text)!!
        } catch (e: ParseException) {
            // Unparseable text is rethrown as JsonParseException carrying that text, the exception
            // type Gson expects from an adapter.
            throw JsonParseException(text, e)
        }
    }

    private companion object {
        const val DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss"
    }
}
