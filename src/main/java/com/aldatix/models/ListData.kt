package com.aldatix.models

import ui.SortType

/**
 * A plain selectable row: a shown [name] and its [code], optionally drawn in a colour.
 */
class ListData(label: String? = null, selectionCode: String? = null, backgroundColor: Int? = null) : SortType {
    var name: String? = label
    var code: String? = selectionCode

    override val selectionName: String
        get() = name ?: ""
    override val selectionCode: String
        get() = code ?: ""
    override val contentColor: Int? = backgroundColor
}
