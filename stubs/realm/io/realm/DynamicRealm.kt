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

    /** A new object of the class [className]. */
    fun createObject(className: String): DynamicRealmObject = schema.get(className)!!.newObject()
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
 * are required when added, boxed types and strings not. It also keeps the objects created through the DynamicRealm.
 */
class RealmObjectSchema internal constructor(val className: String) {
    private class FieldInfo(val type: RealmFieldType, var required: Boolean) {
        /** The field's value in each object; an object without one reads the type's default. */
        val values = HashMap<DynamicRealmObject, Any?>()
    }

    /** Edits each object of a class in turn, as [transform] runs it. */
    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    private val fields = LinkedHashMap<String, FieldInfo>()
    private var primaryKeyField: String? = null
    private val objects = ArrayList<DynamicRealmObject>()

    internal fun newObject() = DynamicRealmObject(this).also { objects.add(it) }

    internal fun value(obj: DynamicRealmObject, fieldName: String): Any? = info(fieldName).values[obj]

    internal fun setValue(obj: DynamicRealmObject, fieldName: String, value: Any?) {
        info(fieldName).values[obj] = value
    }

    /** Runs [function] on every object of the class. */
    fun transform(function: Function): RealmObjectSchema {
        objects.forEach { function.apply(it) }
        return this
    }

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

/** One object of a schema class, its fields read and written by name, as a migration sees it. */
class DynamicRealmObject internal constructor(private val schema: RealmObjectSchema) {
    fun getDate(fieldName: String): Date? = schema.value(this, fieldName) as Date?

    fun setDate(fieldName: String, value: Date?) = schema.setValue(this, fieldName, value)

    fun getLong(fieldName: String): Long = schema.value(this, fieldName) as Long? ?: 0

    fun setLong(fieldName: String, value: Long) = schema.setValue(this, fieldName, value)
}
