package com.aldatix.libraries.ui.components.inputs

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.aldatix.R

/**
 * A field whose value is picked elsewhere (a date dialog, an address list) rather than typed: the
 * value or, while empty, the hint, and an end icon. The whole field takes the taps.
 */
class EdfSelectionField @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.edf_selection_field, this, true)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = resources.getDimensionPixelSize(R.dimen.selection_field_height)
    }

    private val valueView: TextView = findViewById(R.id.selectionValue)
    val endIcon: ImageView = findViewById(R.id.selectionEndIcon)

    var hint: CharSequence?
        get() = valueView.hint
        set(value) {
            valueView.hint = value
        }

    fun setTextValue(value: String) {
        valueView.text = value
    }
}
