package com.aldatix.models

import io.realm.RealmObject

/**
 * An item's description in one language.
 */
open class ItemTranslation : RealmObject() {
    var languageCode: String? = null
    var description: String? = null
}
