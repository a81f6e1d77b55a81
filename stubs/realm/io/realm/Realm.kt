// Stands in for Realm Java (io.realm), which cannot run on a JVM host: an in-memory object store for the process.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable

/**
 * A handle on the process's object store ([RealmStore]). Every instance sees the same objects: the store keeps the
 * model instances themselves, so a managed object's setters write straight to the store. A write transaction keeps a
 * snapshot of the store, and [cancelTransaction] restores it. The store is in memory, so it starts empty with each
 * process ([init]).
 */
class Realm private constructor(val configuration: RealmConfiguration?) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)

        fun interface OnSuccess {
            fun onSuccess()
        }

        fun interface OnError {
            fun onError(error: Throwable)
        }
    }

    private var references = 1
    private var snapshot: RealmStore.Snapshot? = null

    val isClosed: Boolean
        get() = references <= 0

    val isInTransaction: Boolean
        get() = snapshot != null

    override fun close() {
        if (references > 0 && --references == 0 && cached.get() === this) {
            cached.remove()
        }
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery { RealmStore.all(clazz) }

    fun beginTransaction() {
        check(snapshot == null) { "The Realm is already in a write-transaction" }
        snapshot = RealmStore.snapshot()
    }

    fun commitTransaction() {
        check(snapshot != null) { "Not in a write transaction" }
        snapshot = null
    }

    fun cancelTransaction() {
        RealmStore.restore(checkNotNull(snapshot) { "Not in a write transaction" })
        snapshot = null
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
        if (isInTransaction) commitTransaction()
    }

    /** Runs [transaction] on its own Realm, then posts [onSuccess] or [onError] to the main looper. */
    @JvmOverloads
    fun executeTransactionAsync(
        transaction: Transaction,
        onSuccess: Transaction.OnSuccess? = null,
        onError: Transaction.OnError? = null
    ) {
        val realm = Realm(configuration)
        val error = try {
            realm.executeTransaction(transaction)
            null
        } catch (e: Throwable) {
            e
        } finally {
            realm.close()
        }
        val handler = Handler(Looper.getMainLooper())
        when {
            error == null -> onSuccess?.let { handler.post { it.onSuccess() } }
            onError != null -> handler.post { onError.onError(error) }
            else -> handler.post { throw RuntimeException("Async transaction failed", error) }
        }
    }

    fun <E : RealmModel> copyToRealm(obj: E): E = RealmStore.manage(obj, false)

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        RealmStore.requireKey(obj.javaClass)
        return RealmStore.manage(obj, true)
    }

    fun insert(obj: RealmModel) {
        RealmStore.manage(obj, false)
    }

    fun insertOrUpdate(obj: RealmModel) {
        RealmStore.manage(obj, true)
    }

    fun <E : RealmModel> createObject(clazz: Class<E>): E = RealmStore.manage(RealmStore.create(clazz), false)

    fun <E : RealmModel> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        val obj = RealmStore.create(clazz)
        RealmStore.info(clazz).primaryKey!!.set(obj, RealmStore.convert(primaryKeyValue, RealmStore.info(clazz).primaryKey!!.type))
        return RealmStore.manage(obj, false)
    }

    fun <E : RealmModel> createAllFromJson(clazz: Class<E>, json: JSONArray) {
        for (i in 0 until json.length()) RealmStore.fromJson(clazz, json.getJSONObject(i), false)
    }

    fun <E : RealmModel> createAllFromJson(clazz: Class<E>, json: String) = createAllFromJson(clazz, JSONArray(json))

    fun <E : RealmModel> createOrUpdateAllFromJson(clazz: Class<E>, json: JSONArray) {
        RealmStore.requireKey(clazz)
        for (i in 0 until json.length()) RealmStore.fromJson(clazz, json.getJSONObject(i), true)
    }

    fun <E : RealmModel> createOrUpdateAllFromJson(clazz: Class<E>, json: String) = createOrUpdateAllFromJson(clazz, JSONArray(json))

    fun <E : RealmModel> createOrUpdateObjectFromJson(clazz: Class<E>, json: JSONObject): E {
        RealmStore.requireKey(clazz)
        return RealmStore.fromJson(clazz, json, true)
    }

    fun delete(clazz: Class<out RealmModel>) {
        RealmStore.delete(RealmStore.all(clazz))
    }

    companion object {
        private var defaultConfiguration: RealmConfiguration? = null
        private val cached = ThreadLocal<Realm>()

        /** Starts the process's store: in memory, so it begins empty. */
        @JvmStatic
        fun init(context: Context) {
            RealmStore.clear()
            cached.remove()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = getInstance(defaultConfiguration)

        /** The thread's open Realm, counted once more, or a new one. */
        @JvmStatic
        fun getInstance(configuration: RealmConfiguration?): Realm {
            val realm = cached.get()
            if (realm != null && !realm.isClosed) {
                realm.references++
                return realm
            }
            return Realm(configuration).also { cached.set(it) }
        }
    }
}

/** Realm's configuration: the name, schema version and migration of the store. */
class RealmConfiguration private constructor(
    val realmFileName: String,
    val schemaVersion: Long,
    val migration: RealmMigration?
) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun deleteRealmIfMigrationNeeded() = this
        fun allowWritesOnUiThread(allow: Boolean) = this
        fun allowQueriesOnUiThread(allow: Boolean) = this
        fun build() = RealmConfiguration(name, schemaVersion, migration)
    }
}

/** Moves a store's schema from [oldVersion] to [newVersion]. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

enum class Sort { ASCENDING, DESCENDING }

enum class Case { SENSITIVE, INSENSITIVE }

/** Marks a class whose objects the store holds. */
interface RealmModel

/** Base class of the stored models: their managed and valid state. */
abstract class RealmObject : RealmModel {
    @Transient
    internal var managed = false

    @Transient
    internal var deleted = false

    val isManaged: Boolean
        get() = managed

    val isValid: Boolean
        @JvmName("isValidState") get() = !deleted

    fun isValid(): Boolean = !deleted

    fun deleteFromRealm() {
        if (managed) RealmStore.delete(listOf(this))
    }
}
