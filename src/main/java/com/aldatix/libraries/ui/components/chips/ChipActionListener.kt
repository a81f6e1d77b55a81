package com.aldatix.libraries.ui.components.chips

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView

/**
 * Listener of an item card's +/- action chip: the quantity label, the remove button and the basket
 * icon of the card are handed to each call.
 */
interface ChipActionListener {
    fun onRemoveClick(actionTextView: TextView, removeButton: Button, btnShoppingCart: AppCompatImageView)
    fun onItemTap(actionTextView: TextView, removeButton: Button, btnShoppingCart: AppCompatImageView)
    fun onIncreaseClick(actionTextView: TextView, removeButton: Button, btnShoppingCart: AppCompatImageView)
}
