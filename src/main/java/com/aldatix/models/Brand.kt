/*
 * A brand stored in Realm, keyed by its code, with description and image.
 */
package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Brand : RealmObject() {
    @PrimaryKey
    var code: String? = null
    var description: String? = null
    var visualUrl: String? = null
}
