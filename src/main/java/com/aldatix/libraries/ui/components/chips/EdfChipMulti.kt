package com.aldatix.libraries.ui.components.chips

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.aldatix.R

/**
 * A chip with a title and an end icon; its look (background, colours) is set by the screen.
 */
class EdfChipMulti @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val layout: View = LayoutInflater.from(context).inflate(R.layout.edf_chip_multi, this, false)
    val tvTitle: TextView = layout.findViewById(R.id.tvTitle)
    val imgEndIcon: ImageView = layout.findViewById(R.id.imgEndIcon)

    init {
        addView(layout)
    }

    fun setTitleText(title: String) {
        tvTitle.text = title
    }
}
