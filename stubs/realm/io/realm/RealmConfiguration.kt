// Stands in for Realm Java's configuration, migration, model and ordering types (Realm cannot run on a JVM host).
package io.realm

/** Realm's configuration: the name and migration of the store. */
class RealmConfiguration private constructor(
    val realmFileName: String,
    val migration: RealmMigration?
) {
    class Builder {
        private var name = "default.realm"
        private var migration: RealmMigration? = null

        fun name(name: String) = apply { this.name = name }
        fun schemaVersion(schemaVersion: Long) = this
        fun migration(migration: RealmMigration) = apply { this.migration = migration }
        fun build() = RealmConfiguration(name, migration)
    }
}

/** Moves a store's schema from [oldVersion] to [newVersion]. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

enum class Sort { ASCENDING, DESCENDING }

/** Marks a class whose objects the store holds. */
interface RealmModel
