/*
 * Renders a section divider with an optional icon, a title and a description, all set once from
 * XML attributes when the view is built. When there is no icon attribute, the icon view is hidden.
 * A missing title or description makes getString return null, and the matching text view is left
 * empty.
 */
package com.aldatix.libraries.ui.components.symbols

import com.aldatix.R.styleable as StyleableRes
import bindings.EdfComponentSectionDividerBinding

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

class EdfComponentSectionDivider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Public and mutable, so outside code can reach the inner views. Assigning a new binding does
     * not replace the views already attached to this layout.
     */
    var binding: EdfComponentSectionDividerBinding =
        EdfComponentSectionDividerBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        context.theme.obtainStyledAttributes(
            attrs, StyleableRes.EdfComponentSectionDivider, 0, 0
        ).apply {

            if (attrs != null) {
                context.theme.obtainStyledAttributes(
                    attrs, StyleableRes.EdfComponentSectionDivider, 0, 0
                ).apply {
                    val icon = getDrawable(StyleableRes.EdfComponentSectionDivider_sectionDividerIcon)
                    if (icon == null) {
                        binding.imgIcon.visibility = GONE
                    } else {
                        binding.imgIcon.setImageDrawable(icon)
                        binding.imgIcon.visibility = VISIBLE
                    }
                    binding.tvTitle.text = getString(StyleableRes.EdfComponentSectionDivider_title)
                    binding.tvDescription.text = getString(StyleableRes.EdfComponentSectionDivider_description)

                    recycle()
                }
            }
            recycle()
        }
    }
}
