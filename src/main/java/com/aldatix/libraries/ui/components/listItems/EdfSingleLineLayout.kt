/*
 * Inflates a one-line row layout into this LinearLayout and exposes its title, subtitle and
 * right-hand image views. The title is set once from the layout attribute and can be read back
 * through title; the subtitle is set from code.
 */
package com.aldatix.libraries.ui.components.listItems

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.aldatix.R

/**
 * One-line list row: a title (attribute `title`), a subtitle and an image at the right.
 */
class EdfSingleLineLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.edf_single_line_layout, this, true)
    }

    val tvTitle: TextView = findViewById(R.id.tvTitle)
    val tvSubtitle: TextView = findViewById(R.id.tvSubtitle)
    val imgRight: ImageView = findViewById(R.id.imgRight)

    val title: CharSequence
        get() = tvTitle.text

    /**
     * This block has to follow the view fields, because initializers run in order and tvTitle is
     * unassigned before them. When the attribute is absent, getString gives null and the title
     * shows empty. recycle releases the TypedArray.
     */
    init {
        context.obtainStyledAttributes(attrs, R.styleable.EdfSingleLineLayout).apply {
            tvTitle.text = getString(R.styleable.EdfSingleLineLayout_title)
            recycle()
        }
    }

    fun setSubTitle(subTitle: String) {
        tvSubtitle.text = subTitle
    }
}
