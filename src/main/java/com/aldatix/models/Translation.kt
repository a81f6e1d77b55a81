package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The texts of one key in the supported languages.
 */
open class Translation : RealmObject() {
    @PrimaryKey
    var keyName: String? = null
    var tr: String? = null
    var deu: String? = null
    var nl: String? = null
    var i: String? = null
    var fra: String? = null
    var eng: String? = null
}
