// Stands in for Realm's storage engine (Realm cannot run on a JVM host): the process's objects, by class.
package io.realm

import io.realm.annotations.Ignore
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap

/** A model class's stored fields (declared, not static, transient or @Ignore), its primary key and its backlinks. */
class ClassInfo(private val clazz: Class<*>) {
    val fields = LinkedHashMap<String, Field>()
    val backlinks = ArrayList<Pair<Field, LinkingObjects>>()
    var primaryKey: Field? = null

    init {
        var c: Class<*>? = clazz
        while (c != null && c != RealmObject::class.java && c != Any::class.java) {
            for (field in c.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers) || field.isSynthetic ||
                    '$' in field.name || field.isAnnotationPresent(Ignore::class.java)) continue
                field.isAccessible = true
                val backlink = field.getAnnotation(LinkingObjects::class.java)
                if (backlink != null) backlinks.add(field to backlink) else fields.putIfAbsent(field.name, field)
                if (field.isAnnotationPresent(PrimaryKey::class.java)) primaryKey = field
            }
            c = c.superclass
        }
    }

    fun field(name: String): Field =
        fields[name] ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'")
}

/** The engine behind the stand-in's API: the objects by class, primary-key indexes, snapshots and JSON import. */
object RealmStore {
    /**
     * Plain maps shared by every thread, with no thread check, whereas Realm throws when a Realm
     * or its objects are used from a thread other than the one that opened them.
     */
    private val tables = HashMap<Class<*>, ArrayList<Any>>()
    private val keys = HashMap<Class<*>, HashMap<Any?, Any>>()
    private val infos = HashMap<Class<*>, ClassInfo>()

    fun info(clazz: Class<*>): ClassInfo = infos.getOrPut(clazz) { ClassInfo(clazz) }

    @JvmStatic
    fun clear() {
        // Marks every stored object invalid and empties the store; the objects live only in this
        // process's memory, whereas Realm keeps them in a file across runs.
        tables.values.flatten().forEach { (it as RealmObject).deleted = true }
        tables.clear()
        keys.clear()
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <E> all(clazz: Class<E>): List<E> = (tables[clazz] ?: emptyList<Any>()) as List<E>

    @JvmStatic
    fun requireKey(clazz: Class<*>) {
        requireNotNull(info(clazz).primaryKey) { "A RealmObject with no @PrimaryKey cannot be updated: $clazz" }
    }

    @JvmStatic
    fun <E> create(clazz: Class<E>): E = clazz.getDeclaredConstructor().newInstance()

    /** Numbers by value, so an Int and a Long key are the same key. */
    fun key(value: Any?): Any? = when (value) {
        is Double, is Float -> (value as Number).toDouble()
        is Number -> value.toLong()
        else -> value
    }

    fun same(a: Any?, b: Any?): Boolean = key(a) == key(b)

    @Suppress("UNCHECKED_CAST")
    fun order(a: Any?, b: Any?): Int = when {
        a == null || b == null -> (if (a == null) 0 else 1) - (if (b == null) 0 else 1)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        else -> (a as Comparable<Any>).compareTo(b)
    }

    fun <E> sorter(fieldNames: Array<String>, orders: Array<Sort>): Comparator<E> = Comparator { x, y ->
        for (i in fieldNames.indices) {
            val c = order(values(x as Any, fieldNames[i]).firstOrNull(), values(y as Any, fieldNames[i]).firstOrNull())
            if (c != 0) return@Comparator if (orders[i] == Sort.ASCENDING) c else -c
        }
        0
    }

    /** The values at a field path ("item.id") of [obj]; a list along the path gives one value per element. */
    fun values(obj: Any, path: String): List<Any?> =
        path.split('.').fold(listOf<Any?>(obj)) { current, name ->
            current.flatMap { holder ->
                when (val value = holder?.let { info(it.javaClass).field(name).get(it) }) {
                    is RealmList<*> -> value.items
                    else -> listOf(value)
                }
            }
        }

    @JvmStatic
    fun set(obj: Any, fieldName: String, value: Any?) {
        // Writes straight into the object through reflection, with no check for a write
        // transaction; Realm throws IllegalStateException for a managed object changed outside
        // one.
        val field = info(obj.javaClass).field(fieldName)
        field.set(obj, convert(value, field.type))
    }

    /**
     * Stores [obj] and the unmanaged objects it links to, and returns the stored object. With [update], an object whose
     * primary key is already stored is copied onto the stored one; without, that throws.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <E> manage(obj: E, update: Boolean): E = manage(obj as Any, update, IdentityHashMap()) as E

    private fun manage(obj: Any, update: Boolean, done: IdentityHashMap<Any, Any>): Any {
        done[obj]?.let { return it }
        val model = obj as RealmObject
        val info = info(obj.javaClass)
        if (model.managed && !model.deleted) {
            done[obj] = obj
            manageLinks(obj, obj, info, update, done)
            return obj
        }
        val key = info.primaryKey?.let { key(it.get(obj)) }
        val stored = info.primaryKey?.let { keys[obj.javaClass]?.get(key) }
        if (stored != null) {
            // A duplicate key without update throws IllegalArgumentException here, whereas Realm
            // throws RealmPrimaryKeyConstraintException.
            require(update) { "Primary key value already exists: $key" }
            done[obj] = stored
            manageLinks(obj, stored, info, true, done)
            return stored
        }
        // The given instance itself becomes the stored object and is marked managed, whereas
        // Realm's copyToRealm returns a new managed copy and leaves the argument unmanaged.
        // Callers here therefore see their own object change with the store.
        tables.getOrPut(obj.javaClass) { ArrayList() }.add(obj)
        if (info.primaryKey != null) keys.getOrPut(obj.javaClass) { HashMap() }[key] = obj
        model.managed = true
        model.deleted = false
        done[obj] = obj
        manageLinks(obj, obj, info, update, done)
        for ((field, backlink) in info.backlinks) {
            val parent = element(field)
            field.set(obj, RealmResults { all(parent).filter { links(it, backlink.value, obj) } })
        }
        return obj
    }

    /** Writes [from]'s fields onto [to] (the same object when it is stored already), storing the objects they link. */
    private fun manageLinks(from: Any, to: Any, info: ClassInfo, update: Boolean, done: IdentityHashMap<Any, Any>) {
        for (field in info.fields.values) {
            if (field == info.primaryKey && from !== to) continue
            when (val value = field.get(from)) {
                is RealmModel -> field.set(to, manage(value, update, done))
                is RealmList<*> -> {
                    val elements = value.items.map { if (it is RealmModel) manage(it, update, done) else it }
                    own(to, field).replace(elements)
                }
                null -> if (RealmList::class.java.isAssignableFrom(field.type)) own(to, field).items.clear() else field.set(to, null)
                else -> if (from !== to) field.set(to, value)
            }
        }
    }

    /** The stored object's list in [field], created (empty) when it is null. */
    @Suppress("UNCHECKED_CAST")
    private fun own(obj: Any, field: Field): RealmList<Any?> {
        val list = field.get(obj) as RealmList<Any?>? ?: RealmList<Any?>().also { field.set(obj, it) }
        list.owner = obj as RealmObject
        return list
    }

    private fun RealmList<Any?>.replace(elements: List<Any?>) {
        items.clear()
        items.addAll(elements)
    }

    private fun links(parent: Any, fieldName: String, child: Any): Boolean =
        when (val value = info(parent.javaClass).field(fieldName).get(parent)) {
            is RealmList<*> -> value.items.any { it === child }
            else -> value === child
        }

    /** The class a field holds, or for a list or results field, the class of its elements. */
    private fun element(field: Field): Class<*> {
        val type = field.genericType
        if (type !is ParameterizedType) return field.type
        return when (val argument = type.actualTypeArguments[0]) {
            is Class<*> -> argument
            is WildcardType -> argument.upperBounds[0] as Class<*>
            is ParameterizedType -> argument.rawType as Class<*>
            else -> Any::class.java
        }
    }

    /** Removes the objects from the store, from the lists that hold them and from the links to them. */
    @JvmStatic
    fun delete(objects: Collection<*>) {
        val gone = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        objects.filterIsInstance<RealmObject>().filterTo(gone) { it.managed && !it.deleted }
        if (gone.isEmpty()) return
        for (obj in gone) {
            info(obj.javaClass).primaryKey?.let { keys[obj.javaClass]?.remove(key(it.get(obj))) }
            (obj as RealmObject).deleted = true
        }
        val classes = gone.mapTo(HashSet()) { it.javaClass }
        classes.forEach { clazz -> tables[clazz]?.removeAll { it in gone } }
        for ((clazz, table) in tables) {
            val fields = info(clazz).fields.values.filter { field -> classes.any { element(field).isAssignableFrom(it) } }
            if (fields.isNotEmpty()) for (obj in table) for (field in fields) {
                when (val value = field.get(obj)) {
                    is RealmList<*> -> value.items.removeAll { it in gone }
                    is RealmModel -> if (value in gone) field.set(obj, null)
                }
            }
        }
    }

    /** The store's objects and their field values (list contents included), for [restore]. */
    class Snapshot(
        val tables: Map<Class<*>, List<Any>>,
        val values: IdentityHashMap<Any, Array<Any?>>,
        val lists: IdentityHashMap<RealmList<*>, List<Any?>>
    )

    @JvmStatic
    fun snapshot(): Snapshot {
        val values = IdentityHashMap<Any, Array<Any?>>()
        val lists = IdentityHashMap<RealmList<*>, List<Any?>>()
        for ((clazz, table) in tables) {
            val fields = info(clazz).fields.values
            for (obj in table) {
                values[obj] = fields.map { field ->
                    field.get(obj).also { if (it is RealmList<*>) lists[it] = it.items.toList() }
                }.toTypedArray()
            }
        }
        return Snapshot(tables.mapValues { it.value.toList() }, values, lists)
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun restore(snapshot: Snapshot) {
        clear()
        for ((clazz, table) in snapshot.tables) {
            val info = info(clazz)
            tables[clazz] = ArrayList(table)
            for (obj in table) {
                (obj as RealmObject).deleted = false
                info.fields.values.forEachIndexed { i, field -> field.set(obj, snapshot.values[obj]!![i]) }
                info.primaryKey?.let { keys.getOrPut(clazz) { HashMap() }[key(it.get(obj))] = obj }
            }
        }
        for ((list, elements) in snapshot.lists) (list as RealmList<Any?>).replace(elements)
    }

    /** Creates or (with [update], by primary key) updates an object of [clazz] from [json], field by field. */
    @JvmStatic
    fun <E> fromJson(clazz: Class<E>, json: JSONObject, update: Boolean): E {
        val info = info(clazz)
        val stored = info.primaryKey?.takeIf { update && json.has(it.name) }?.let {
            keys[clazz]?.get(key(convert(json.get(it.name), it.type)))
        }
        val obj = stored ?: create(clazz)!!.also { created ->
            info.primaryKey?.takeIf { json.has(it.name) }?.let { it.set(created, convert(json.get(it.name), it.type)) }
            manage(created, update)
        }
        for (name in json.keys()) {
            val field = info.fields[name] ?: continue
            val value = json.get(name)
            when {
                value == JSONObject.NULL -> when {
                    RealmList::class.java.isAssignableFrom(field.type) -> own(obj, field).items.clear()
                    !field.type.isPrimitive -> field.set(obj, null)
                }
                value is JSONArray -> {
                    val type = element(field)
                    own(obj, field).replace((0 until value.length()).map { i ->
                        if (RealmModel::class.java.isAssignableFrom(type)) child(type, value.getJSONObject(i)) else convert(value.get(i), type)
                    })
                }
                value is JSONObject -> field.set(obj, child(field.type, value))
                else -> field.set(obj, convert(value, field.type))
            }
        }
        @Suppress("UNCHECKED_CAST")
        return obj as E
    }

    private fun child(clazz: Class<*>, json: JSONObject): Any = fromJson(clazz, json, info(clazz).primaryKey != null)!!

    /** [value] as the field type asks: numbers, booleans and strings converted; dates from millis or ISO text. */
    fun convert(value: Any?, type: Class<*>): Any? {
        if (value == null || value == JSONObject.NULL) return null
        fun number() = value as? Number ?: BigDecimal(value.toString().trim())
        return when (type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> number().toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> number().toLong()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> number().toDouble()
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType ->
                if (value is Number) value.toInt() != 0 else value.toString().toBoolean()
            String::class.java -> value.toString()
            Date::class.java -> if (value is Date) value else date(value)
            else -> value
        }
    }

    private fun date(value: Any): Date {
        if (value is Number) return Date(value.toLong())
        val text = value.toString().trim().removePrefix("/Date(").removeSuffix(")/")
        text.toLongOrNull()?.let { return Date(it) }
        return Date.from(
            runCatching { OffsetDateTime.parse(text).toInstant() }
                .recoverCatching { Instant.parse(text) }
                .recoverCatching { LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant() }
                .getOrElse { LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant() }
        )
    }
}
