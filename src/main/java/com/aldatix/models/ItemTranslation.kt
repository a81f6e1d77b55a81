package com.aldatix.models

import io.realm.RealmObject
import io.realm.annotations.Required

/**
 * An item's description in one language.
 */
open class ItemTranslation : RealmObject() {
    @Required
    var languageCode: String? = null
    @Required
    var description: String? = null
}
