// Stands in for Realm Java's io.realm.annotations (Realm cannot run on a JVM host).
package io.realm.annotations

/** The field holding the object's primary key: upserts and JSON imports find the stored object by it. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** A backlink: the objects whose field [value] (a link or a list) holds this object, computed from the store. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)

/** A field that is not stored. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore

