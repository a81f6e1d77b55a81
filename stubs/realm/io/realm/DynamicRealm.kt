// Stands in for Realm Java's DynamicRealm and schema API (Realm cannot run on a JVM host), as migrations use them.
package io.realm

import java.util.Date

/** A store seen through its schema, as a [RealmMigration] gets it: one schema per configuration name. */
class DynamicRealm private constructor(val schema: RealmSchema) {
    companion object {
        private val schemas = HashMap<String, RealmSchema>()

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): DynamicRealm =
            DynamicRealm(schemas.getOrPut(configuration.realmFileName) { RealmSchema() })
    }
}

/** The classes of a store, by name. */
class RealmSchema internal constructor() {
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun get(className: String): RealmObjectSchema? = classes[className]

    fun create(className: String): RealmObjectSchema {
        require(className !in classes) { "Class already exists: $className" }
        return RealmObjectSchema(className).also { classes[className] = it }
    }
}

enum class RealmFieldType { INTEGER, BOOLEAN, STRING, DATE, DOUBLE, LIST }

enum class FieldAttribute { PRIMARY_KEY }

/**
 * One class of a schema: its fields with their types, which may not hold null, and the primary key. Primitive types
 * are required when added, boxed types and strings not.
 */
class RealmObjectSchema internal constructor(val className: String) {
    private class FieldInfo(val type: RealmFieldType, var required: Boolean)

    private val fields = LinkedHashMap<String, FieldInfo>()
    private var primaryKeyField: String? = null

    private fun info(fieldName: String) =
        fields[fieldName] ?: throw IllegalArgumentException("Field name doesn't exist on object '$className': $fieldName")

    fun addField(fieldName: String, fieldType: Class<*>?, vararg attributes: FieldAttribute): RealmObjectSchema {
        require(fieldName !in fields) { "Field already exists in '$className': $fieldName" }
        val type = when (fieldType) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType, Long::class.javaPrimitiveType, Long::class.javaObjectType ->
                RealmFieldType.INTEGER
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> RealmFieldType.BOOLEAN
            String::class.java -> RealmFieldType.STRING
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> RealmFieldType.DOUBLE
            Date::class.java -> RealmFieldType.DATE
            else -> throw IllegalArgumentException("Realm doesn't support this field type: $fieldName($fieldType)")
        }
        fields[fieldName] = FieldInfo(type, fieldType!!.isPrimitive)
        if (FieldAttribute.PRIMARY_KEY in attributes) addPrimaryKey(fieldName)
        return this
    }

    /** A list of [objectSchema]'s objects. */
    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema): RealmObjectSchema {
        require(fieldName !in fields) { "Field already exists in '$className': $fieldName" }
        fields[fieldName] = FieldInfo(RealmFieldType.LIST, false)
        return this
    }

    fun hasField(fieldName: String): Boolean = fieldName in fields

    val fieldNames: Set<String>
        get() = fields.keys.toSet()

    fun getFieldType(fieldName: String): RealmFieldType = info(fieldName).type

    fun removeField(fieldName: String): RealmObjectSchema {
        info(fieldName)
        fields.remove(fieldName)
        if (primaryKeyField == fieldName) primaryKeyField = null
        return this
    }

    fun renameField(currentFieldName: String, newFieldName: String): RealmObjectSchema {
        info(currentFieldName)
        require(newFieldName !in fields) { "Field already exists in '$className': $newFieldName" }
        val renamed = LinkedHashMap<String, FieldInfo>()
        fields.forEach { (name, info) -> renamed[if (name == currentFieldName) newFieldName else name] = info }
        fields.clear()
        fields.putAll(renamed)
        if (primaryKeyField == currentFieldName) primaryKeyField = newFieldName
        return this
    }

    fun setRequired(fieldName: String, required: Boolean): RealmObjectSchema {
        info(fieldName).required = required
        return this
    }

    fun isRequired(fieldName: String): Boolean = info(fieldName).required

    fun addPrimaryKey(fieldName: String): RealmObjectSchema {
        info(fieldName)
        check(primaryKeyField == null) { "Field '$primaryKeyField' has been already defined as primary key" }
        primaryKeyField = fieldName
        return this
    }

    fun removePrimaryKey(): RealmObjectSchema {
        checkNotNull(primaryKeyField) { "$className doesn't have a primary key." }
        primaryKeyField = null
        return this
    }

    fun hasPrimaryKey(): Boolean = primaryKeyField != null

    fun isPrimaryKey(fieldName: String): Boolean = primaryKeyField == fieldName
}
