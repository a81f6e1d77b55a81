/*
 * Describes a break type as a selectable SortType entry with code, name and optional color.
 */
package com.aldatix.models.struct

import ui.SortType

data class WorkingStatusBreakType(
	override val selectionCode: String,
	override val selectionName: String,
	override val contentColor: Int?
) : SortType
