package com.aldatix.libraries.ui.components.chips

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.aldatix.R

/**
 * The +/- chip of an item card: a remove button, the quantity ([tvAction]) and the basket icon,
 * whose taps go to [listener] (remove, quantity tap, add).
 */
class EdfActionChip @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.edf_action_chip, this, true)
    }

    val removeButton: Button = findViewById(R.id.removeButton)
    val tvAction: TextView = findViewById(R.id.tvAction)
    val btnShoppingCart: AppCompatImageView = findViewById(R.id.btnShoppingCart)

    var listener: ChipActionListener? = null
        set(value) {
            field = value
            removeButton.setOnClickListener { value?.onRemoveClick(tvAction, removeButton, btnShoppingCart) }
            tvAction.setOnClickListener { value?.onItemTap(tvAction, removeButton, btnShoppingCart) }
            btnShoppingCart.setOnClickListener { value?.onIncreaseClick(tvAction, removeButton, btnShoppingCart) }
        }
}
