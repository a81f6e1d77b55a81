/*
 * Enumerates working states, each tied to a fixed integer code.
 */
package com.aldatix.models.struct

enum class WorkingStatusType(val value: Int) {
	NotStarted(0),
	Started(1),
	OnBreak(2);
}
