/*
 * Builds a small version-12 schema in a dynamic Realm with just the classes and fields the
 * migration touches. It stores one price list line, runs Migration from 12 to 13 directly, and
 * checks the new schema and the stored values. It runs as plain JUnit, without the Robolectric
 * runner.
 */
package com.aldatix.shared.utils

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmConfiguration
import io.realm.RealmFieldType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class MigrationTest {
    @Test
    fun migratesVersion12SchemaTo13() {
        // The configuration has schema version 13 and Migration attached, and uses its own file
        // name.
        val configuration = RealmConfiguration.Builder().name("migration-test.realm").schemaVersion(13L).migration(Migration()).build()
        DynamicRealm.getInstance(configuration).schema.run {
            create("Address").addField("postCode", String::class.java)
            create("Customer").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
            create("Category").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
            create("Item").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("wasPurchasedWithinLast2Years", Boolean::class.javaPrimitiveType)
            create("PriceListLine").addField("startingDate", Date::class.java).addField("endingDate", Date::class.java)
            create("Translation").addField("en", String::class.java)
            create("SalesLine").addField("quantity", Double::class.javaPrimitiveType)
        }

        // The price list line is stored with both date fields as Date values, before they change
        // type.
        val line = DynamicRealm.getInstance(configuration).createObject("PriceListLine")
        line.setDate("startingDate", Date(1764547200000))
        line.setDate("endingDate", Date(4102444800000))

        // migrate is called directly on a fresh dynamic instance, with old version 12 and new
        // version 13, instead of being triggered by opening the Realm.
        configuration.migration!!.migrate(DynamicRealm.getInstance(configuration), 12L, 13L)

        val schema = DynamicRealm.getInstance(configuration).schema
        assertTrue(schema.get("ItemLocationInventory")!!.isPrimaryKey("systemId"))
        assertTrue(schema.get("ItemTranslation")!!.isRequired("languageCode"))
        assertFalse(schema.get("NutritionalValue")!!.hasPrimaryKey())
        assertTrue(schema.get("Address")!!.isRequired("postCode"))
        assertTrue(schema.get("Customer")!!.hasField("locationCode"))
        assertEquals(RealmFieldType.INTEGER, schema.get("Category")!!.getFieldType("itemCardType"))
        val item = schema.get("Item")!!
        // Item's field names must match this set exactly, so wasPurchasedWithinLast2Years is gone
        // and every listed field has been added.
        assertEquals(setOf("id", "recentlyPurchased", "defaultDescription", "sortOrderForNewItems", "lastPurchaseDate",
            "searchInMultipleLanguageText", "searchInMultipleLanguageDiacriticText", "translations", "detail", "ingredient",
            "nutritionalValues"), item.fieldNames)
        assertEquals(RealmFieldType.LIST, item.getFieldType("translations"))
        val priceListLine = schema.get("PriceListLine")!!
        // Both date fields become INTEGER, and the existing line keeps the same millisecond values
        // as longs.
        assertEquals(listOf(RealmFieldType.INTEGER, RealmFieldType.INTEGER), listOf("startingDate", "endingDate").map { priceListLine.getFieldType(it) })
        assertEquals(listOf(1764547200000, 4102444800000), listOf("startingDate", "endingDate").map { line.getLong(it) })
        assertTrue(schema.get("Translation")!!.hasField("nl"))
        assertFalse(schema.get("SalesLine")!!.isRequired("actualPriceWhenAddedBasket"))
    }
}
