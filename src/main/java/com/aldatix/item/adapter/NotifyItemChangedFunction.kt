/*
 * Wraps the adapter as an (Int) -> Unit that passes each position to notifyItemChanged.
 */
package com.aldatix.item.adapter

class NotifyItemChangedFunction (
    private val adapter: ItemsAdapter
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        adapter.notifyItemChanged(position)
    }
}
