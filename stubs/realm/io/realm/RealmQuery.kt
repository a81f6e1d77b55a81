// Stands in for Realm Java's RealmQuery, RealmResults and RealmList (Realm cannot run on a JVM host).
package io.realm

import java.util.Date

/**
 * A query over the objects [source] gives: conditions are joined by and, [or] starts another alternative, and
 * [beginGroup]/[endGroup] bracket a sub-query. Field names may be link paths ("item.id"); through a list, any element
 * may match. Sorts and distincts apply in the order they are given.
 */
class RealmQuery<E> internal constructor(private val source: () -> List<E>) {
    private val groups = arrayListOf(arrayListOf(ArrayList<(Any) -> Boolean>()))
    private val steps = ArrayList<(List<E>) -> List<E>>()

    private fun add(condition: (Any) -> Boolean) = apply { groups.last().last().add(condition) }

    private fun test(fieldName: String, test: (Any?) -> Boolean) =
        add { obj -> RealmStore.values(obj, fieldName).any(test) }

    private fun matches(obj: Any, alternatives: List<List<(Any) -> Boolean>>) =
        alternatives.any { conditions -> conditions.all { it(obj) } }

    private fun text(fieldName: String, casing: Case, test: (String, String) -> Boolean, value: String?) =
        test(fieldName) {
            it is String && value != null &&
                if (casing == Case.SENSITIVE) test(it, value) else test(it.lowercase(), value.lowercase())
        }

    @JvmOverloads
    fun equalTo(fieldName: String, value: String?, casing: Case = Case.SENSITIVE) =
        test(fieldName) { if (casing == Case.SENSITIVE || it !is String || value == null) it == value else it.equals(value, true) }

    fun equalTo(fieldName: String, value: Int?) = test(fieldName) { RealmStore.same(it, value) }
    fun equalTo(fieldName: String, value: Long?) = test(fieldName) { RealmStore.same(it, value) }
    fun equalTo(fieldName: String, value: Double?) = test(fieldName) { RealmStore.same(it, value) }
    fun equalTo(fieldName: String, value: Boolean?) = test(fieldName) { it == value }
    fun equalTo(fieldName: String, value: Date?) = test(fieldName) { it == value }

    fun notEqualTo(fieldName: String, value: String?) = test(fieldName) { it != value }
    fun notEqualTo(fieldName: String, value: Int?) = test(fieldName) { !RealmStore.same(it, value) }
    fun notEqualTo(fieldName: String, value: Long?) = test(fieldName) { !RealmStore.same(it, value) }
    fun notEqualTo(fieldName: String, value: Boolean?) = test(fieldName) { it != value }

    fun `in`(fieldName: String, values: Array<out String?>) = test(fieldName) { it in values }
    fun `in`(fieldName: String, values: Array<out Int?>) = test(fieldName) { v -> values.any { RealmStore.same(v, it) } }
    fun `in`(fieldName: String, values: Array<out Long?>) = test(fieldName) { v -> values.any { RealmStore.same(v, it) } }

    @JvmOverloads
    fun beginsWith(fieldName: String, value: String?, casing: Case = Case.SENSITIVE) =
        text(fieldName, casing, { a, b -> a.startsWith(b) }, value)

    @JvmOverloads
    fun contains(fieldName: String, value: String?, casing: Case = Case.SENSITIVE) =
        text(fieldName, casing, { a, b -> a.contains(b) }, value)

    fun greaterThan(fieldName: String, value: Int) = test(fieldName) { it != null && RealmStore.order(it, value) > 0 }
    fun greaterThan(fieldName: String, value: Long) = test(fieldName) { it != null && RealmStore.order(it, value) > 0 }
    fun greaterThan(fieldName: String, value: Double) = test(fieldName) { it != null && RealmStore.order(it, value) > 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Int) = test(fieldName) { it != null && RealmStore.order(it, value) >= 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Long) = test(fieldName) { it != null && RealmStore.order(it, value) >= 0 }
    fun greaterThanOrEqualTo(fieldName: String, value: Double) = test(fieldName) { it != null && RealmStore.order(it, value) >= 0 }
    fun lessThan(fieldName: String, value: Int) = test(fieldName) { it != null && RealmStore.order(it, value) < 0 }
    fun lessThan(fieldName: String, value: Long) = test(fieldName) { it != null && RealmStore.order(it, value) < 0 }
    fun lessThan(fieldName: String, value: Double) = test(fieldName) { it != null && RealmStore.order(it, value) < 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Int) = test(fieldName) { it != null && RealmStore.order(it, value) <= 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Long) = test(fieldName) { it != null && RealmStore.order(it, value) <= 0 }
    fun lessThanOrEqualTo(fieldName: String, value: Double) = test(fieldName) { it != null && RealmStore.order(it, value) <= 0 }

    fun and() = this

    fun or() = apply { groups.last().add(ArrayList()) }

    fun beginGroup() = apply { groups.add(arrayListOf(ArrayList())) }

    fun endGroup(): RealmQuery<E> {
        val group = groups.removeAt(groups.size - 1)
        return add { matches(it, group) }
    }

    @JvmOverloads
    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING) =
        apply { steps.add { it.sortedWith(RealmStore.sorter(arrayOf(fieldName), arrayOf(sortOrder))) } }

    fun sort(fieldName1: String, sortOrder1: Sort, fieldName2: String, sortOrder2: Sort) =
        apply { steps.add { it.sortedWith(RealmStore.sorter(arrayOf(fieldName1, fieldName2), arrayOf(sortOrder1, sortOrder2))) } }

    fun distinct(fieldName: String) = apply { steps.add { list -> list.distinctBy { RealmStore.key(RealmStore.values(it as Any, fieldName).firstOrNull()) } } }

    /** The results, evaluated again at each read. */
    fun findAll(): RealmResults<E> {
        val conditions = groups.first().map { it.toList() }
        val order = steps.toList()
        return RealmResults {
            order.fold(source().filter { matches(it as Any, conditions) }) { list, step -> step(list) }
        }
    }

    fun findFirst(): E? = findAll().firstOrNull()

    fun count(): Long = findAll().size.toLong()
}

/** The live results of a query: a list read again from the store at each access; iterators read a snapshot. */
class RealmResults<E> internal constructor(private val source: () -> List<E>) : AbstractList<E>() {
    override val size: Int
        get() = source().size

    override fun get(index: Int): E = source()[index]

    override fun iterator(): Iterator<E> = source().iterator()

    val isValid: Boolean
        get() = true

    val isManaged: Boolean
        get() = true

    fun where(): RealmQuery<E> = RealmQuery(source)

    @JvmOverloads
    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmResults<E> = where().sort(fieldName, sortOrder).findAll()

    fun sort(fieldName1: String, sortOrder1: Sort, fieldName2: String, sortOrder2: Sort): RealmResults<E> =
        where().sort(fieldName1, sortOrder1, fieldName2, sortOrder2).findAll()

    /** The first result; throws when there is none. */
    fun first(): E = source().firstOrNull() ?: throw IndexOutOfBoundsException("No results were found.")

    fun deleteAllFromRealm(): Boolean {
        val objects = source()
        RealmStore.delete(objects.filterNotNull())
        return objects.isNotEmpty()
    }

    fun setValue(fieldName: String, value: Any?) = source().forEach { RealmStore.set(it as Any, fieldName, value) }
    fun setInt(fieldName: String, value: Int) = setValue(fieldName, value)
    fun setLong(fieldName: String, value: Long) = setValue(fieldName, value)
    fun setDouble(fieldName: String, value: Double) = setValue(fieldName, value)
    fun setBoolean(fieldName: String, value: Boolean) = setValue(fieldName, value)
    fun setString(fieldName: String, value: String?) = setValue(fieldName, value)
}

/**
 * A list field of a model. Unmanaged, it is a plain list; once its object is stored, objects added to it are stored too
 * (upserted by primary key), and deleted objects leave it.
 */
class RealmList<E> : AbstractMutableList<E>() {
    internal val items = ArrayList<E>()

    @Transient
    internal var owner: RealmObject? = null

    val isManaged: Boolean
        get() = owner?.isManaged == true

    val isValid: Boolean
        get() = owner?.isValid ?: true

    private fun stored(element: E): E =
        if (isManaged && element is RealmModel) RealmStore.manage(element, true) else element

    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]

    override fun add(index: Int, element: E) = items.add(index, stored(element))

    override fun set(index: Int, element: E): E = items.set(index, stored(element))

    override fun removeAt(index: Int): E = items.removeAt(index)

    fun where(): RealmQuery<E> = RealmQuery { items.toList() }

    @JvmOverloads
    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmResults<E> = where().sort(fieldName, sortOrder).findAll()

    /** The elements as they are now; deleting objects does not change it. */
    fun createSnapshot(): RealmResults<E> {
        val elements = items.toList()
        return RealmResults { elements }
    }

    fun deleteAllFromRealm() {
        RealmStore.delete(items.filterNotNull())
        items.clear()
    }
}
