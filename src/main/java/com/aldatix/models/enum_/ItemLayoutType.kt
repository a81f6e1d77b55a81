/*
 * Maps integer codes to item layout kinds; lookup scans every entry and returns Normal for any
 * unmatched code.
 */
package com.aldatix.models.enum_

enum class ItemLayoutType(val value: Int) {
	GroupTitleSearch(-2),
	GroupTitle(-1),
	Normal(0),
	UOM(1),
	Simple(2),
	SimpleWithOutImage(3);

	companion object {
		fun get(value: Int): ItemLayoutType {
			for (type in ItemLayoutType.values()) {
				if (type.value == value)
					return type
			}
			return Normal
		}
	}
}
