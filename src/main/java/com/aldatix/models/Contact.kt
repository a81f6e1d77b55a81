/*
 * Contact is a Realm record keyed by systemId that also works as a selectable, sortable list
 * entry. Its overridden properties build display strings from no, name, address and city.
 */
package com.aldatix.models

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import ui.SortType

open class Contact : RealmObject(), RecyclerViewSelectionAdapter.SelectionItem, SortType {
    @PrimaryKey
    var systemId: String = ""
    var no: String = ""
    var name: String = ""
    var address: String = ""
    var countryRegionCode: String = ""
    var city: String = ""
    var phoneNo: String = ""
    var email: String = ""

    override val selectionCode: String
        get() = no
    /**
     * Puts the code and name on the first line and the address and city on the second, for example
     * "C01 - Shop\nMain St Town".
     */
    override val selectionName: String
        get() = String.format("%s - %s\n%s %s", selectionCode, name, address, city)
    override val contentColor: Int?
        get() = null
    override val title: String
        get() = String.format("%s", name)
    override val overLine: String
        get() = String.format("%s - %s", selectionCode, name)
}
