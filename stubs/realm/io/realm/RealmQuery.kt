// Stands in for Realm Java's RealmQuery (Realm cannot run on a JVM host).
package io.realm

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

    fun equalTo(fieldName: String, value: String?) = test(fieldName) { it == value }
    fun equalTo(fieldName: String, value: Int?) = test(fieldName) { RealmStore.same(it, value) }
    fun equalTo(fieldName: String, value: Boolean?) = test(fieldName) { it == value }

    fun notEqualTo(fieldName: String, value: String?) = test(fieldName) { it != value }

    fun `in`(fieldName: String, values: Array<out String?>) = test(fieldName) { v -> values.any { it == v } }
    fun `in`(fieldName: String, values: Array<out Int?>) = test(fieldName) { v -> values.any { RealmStore.same(v, it) } }

    fun beginsWith(fieldName: String, value: String?) = test(fieldName) { it is String && value != null && it.startsWith(value) }

    fun contains(fieldName: String, value: String?) = test(fieldName) { it is String && value != null && it.contains(value) }

    fun greaterThan(fieldName: String, value: Int) = test(fieldName) { it != null && RealmStore.order(it, value) > 0 }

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
