package com.aldatix.models

import io.realm.RealmObject

/**
 * One visibility group of an item or of a customer: an item is shown to a customer sharing one of
 * its groups.
 */
open class VisibilityGroup : RealmObject() {
    var visibilityGroupId: Int = 0
}
