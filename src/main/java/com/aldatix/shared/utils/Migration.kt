/*
 * Migrates the Realm schema when the stored version is below 13. It creates the
 * ItemLocationInventory, ItemTranslation and NutritionalValue types when they are absent. It also
 * adds missing fields to existing types, makes Address.postCode required, renames an Item field
 * and turns PriceListLine date fields into Long epoch milliseconds. As the final step it removes
 * NutritionalValue's primary key. Each step first checks whether its type or field exists, so
 * running again over a partly migrated schema skips finished steps instead of failing on them.
 */
package com.aldatix.shared.utils

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmFieldType
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

class Migration : RealmMigration {

    /**
     * Runs completion with the field name only when the schema already has that field; hasNotField
     * below is its inverse, and together they make each step apply at most once.
     */
    private fun hasField(schema: RealmObjectSchema, fieldName: String, completion: (String) -> Unit) {
        if (schema.hasField(fieldName)) {
            completion(fieldName)
        }
    }

    private fun hasNotField(schema: RealmObjectSchema, fieldName: String, completion: (String) -> Unit) {
        if (!schema.hasField(fieldName)) {
            completion(fieldName)
        }
    }

    /**
     * Every Migration equals every other, and hashCode gives all of them the same class-based
     * value, so two Realm configurations that each create their own Migration still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is Migration
    }

    override fun hashCode(): Int {
        return Migration::class.java.hashCode()
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        // With no schema there is nothing to change, so the migration returns without error.
        if (schema == null) {
            return
        }

        // Every step is gated on a stored version below 13: moving from 12 runs them all, while 13
        // or later runs none.
        if (oldVersion < 13L) {
            // ItemLocationInventory
            if (schema.get("ItemLocationInventory") == null) {
                schema.create("ItemLocationInventory")?.run {
                    // systemId is the primary key; the primitive double and boolean fields cannot
                    // hold null.
                    addField("systemId", String::class.java, FieldAttribute.PRIMARY_KEY)
                    addField("itemId", String::class.java)
                    addField("locationCode", String::class.java)
                    addField("inventoryQuantity", Double::class.javaPrimitiveType)
                    addField("inventoryStatus", Double::class.javaPrimitiveType)
                    addField("deleted", Boolean::class.javaPrimitiveType)
                }
            }

            // Item Translation
            if (schema.get("ItemTranslation") == null) {
                schema.create("ItemTranslation")?.run {
                    // addField returns the schema, so setRequired chains on it; both strings are
                    // stored as non-null.
                    addField("languageCode", String::class.java).setRequired("languageCode", true)
                    addField("description", String::class.java).setRequired("description", true)
                }
            }

            // Nutritional Value
            if (schema.get("NutritionalValue") == null) {
                schema.create("NutritionalValue")?.run {
                    addField("id", Int::class.javaPrimitiveType)
                    addField("value", String::class.java)
                    addField("name", String::class.java)
                    // The field was just added, so the check passes and id becomes the primary
                    // key; the migration's last step removes that key again.
                    hasField(this, "id") {
                        addPrimaryKey(it)
                    }
                }
            }

            // Address
            schema.get("Address")?.let { address ->
                hasField(address, "postCode") { fieldName ->
                    try {
                        // Making postCode required can throw; the exception is printed and the
                        // migration goes on with the field unchanged.
                        address.setRequired(fieldName, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Customer
            schema.get("Customer")?.let { customer ->
                hasNotField(customer, "locationCode") { fieldName ->
                    customer.addField(fieldName, String::class.java)
                }
            }

            // Category
            schema.get("Category")?.let { category ->
                hasNotField(category, "itemCardType") { fieldName ->
                    category.addField(fieldName, Int::class.javaPrimitiveType)
                }
            }

            // Item
            schema.get("Item")?.let { item ->
                hasNotField(item, "defaultDescription") { fieldName ->
                    item.addField(fieldName, String::class.java)
                }

                hasNotField(item, "sortOrderForNewItems") { fieldName ->
                    item.addField(fieldName, Int::class.javaPrimitiveType)
                }

                hasNotField(item, "lastPurchaseDate") { fieldName ->
                    item.addField(fieldName, String::class.java)
                }

                hasNotField(item, "searchInMultipleLanguageText") { fieldName ->
                    item.addField(fieldName, String::class.java)
                }

                hasNotField(item, "searchInMultipleLanguageDiacriticText") { fieldName ->
                    item.addField(fieldName, String::class.java)
                }

                // ItemTranslation was created above if it was missing, so it is expected here; the
                // !! throws if it is still absent.
                hasNotField(item, "translations") { fieldName ->
                    val itemTranslationSchema = schema.get("ItemTranslation")!!
                    item.addRealmListField(fieldName, itemTranslationSchema)
                }

                hasField(item, "wasPurchasedWithinLast2Years") { fieldName ->
                    try {
                        // A rename that throws IllegalArgumentException is printed and skipped,
                        // keeping the old name.
                        item.renameField(fieldName, "recentlyPurchased")
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }

                hasNotField(item, "detail") { fieldName ->
                    item.addField(fieldName, String::class.java)
                }

                hasNotField(item, "ingredient") { fieldName ->
                    item.addField(fieldName, String::class.java)
                }

                // The list field is added only when the NutritionalValue type exists.
                hasNotField(item, "nutritionalValues") { fieldName ->
                    schema.get("NutritionalValue")?.let { nutritionalValue ->
                        item.addRealmListField(fieldName, nutritionalValue)
                    }
                }
            }

            // PriceListLine
            schema.get("PriceListLine")?.let { priceListLine ->
                hasField(priceListLine, "startingDate") { startingDate ->
                    if (priceListLine.getFieldType(startingDate) == RealmFieldType.DATE) {
                        // The Long field is added under a temporary name, filled with each date in
                        // epoch milliseconds (0, open, for none) and renamed back at the end of the
                        // chain, so the original name is kept. The "_tmp" name must not already
                        // exist.
                        priceListLine.addField("startingDate_tmp", Long::class.javaPrimitiveType).transform { it.setLong("startingDate_tmp", it.getDate(startingDate)?.time ?: 0) }.removeField(startingDate).renameField("startingDate_tmp", startingDate)
                    }

                    // This check sits inside the startingDate block, so endingDate is converted
                    // only when startingDate exists; it uses the same temporary-field steps, which
                    // turn a null date into 0.
                    hasField(priceListLine, "endingDate") { endingDateField ->
                        if (priceListLine.getFieldType(endingDateField) == RealmFieldType.DATE) {
                            priceListLine.addField("endingDate_tmp", Long::class.javaPrimitiveType).transform { it.setLong("endingDate_tmp", it.getDate(endingDateField)?.time ?: 0) }.removeField(endingDateField).renameField("endingDate_tmp", endingDateField)
                        }
                    }
                }
            }

            // Translation
            schema.get("Translation")?.let { translation ->
                hasNotField(translation, "nl") { fieldName ->
                    translation.addField(fieldName, String::class.java)
                }
            }

            // SalesLine
            schema.get("SalesLine")?.let { salesLine ->
                hasNotField(salesLine, "actualPriceWhenAddedBasket") { fieldName ->
                    salesLine.addField(fieldName, Double::class.javaPrimitiveType).setRequired(fieldName, false)
                }
            }

            // Runs last, after the Item list field has been linked to NutritionalValue; when the
            // type is missing it does nothing.
            schema.get("NutritionalValue")?.removePrimaryKey()
        }
    }
}
