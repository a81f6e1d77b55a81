/*
 * Shows an empty-result placeholder made of an optional icon and a line of text, both set from XML
 * attributes when the view is constructed. The icon view is hidden when no icon attribute is
 * given, and the text view receives the text attribute as it is. imgIcon and tvText expose the
 * inflated views so callers can change them later.
 */
package com.aldatix.libraries.ui.components.symbols

import com.aldatix.R.styleable as StyleableRes
import bindings.EdfComponentContentNoResultBinding

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

class EdfComponentContentNoResult @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val binding: EdfComponentContentNoResultBinding =
        EdfComponentContentNoResultBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        context.theme.obtainStyledAttributes(
            attrs, StyleableRes.EdfComponentContentNoResult, 0, 0
        ).apply {
            if (attrs != null) {
                context.theme.obtainStyledAttributes(
                    attrs, StyleableRes.EdfComponentContentNoResult, 0, 0
                ).apply {
                    // getDrawable returns null when the attribute is absent, and that is the case
                    // that hides the icon.
                    val icon = getDrawable(StyleableRes.EdfComponentContentNoResult_icon)
                    if (icon == null) {
                        binding.imgIcon.visibility = GONE
                    } else {
                        imgIcon.setImageDrawable(icon)
                        binding.imgIcon.visibility = VISIBLE
                    }
                    // When there is no text attribute, getString gives null and the text view
                    // shows nothing.
                    tvText.text = getString(StyleableRes.EdfComponentContentNoResult_text)

                    recycle()
                }
            }
            recycle()
        }
    }

    /**
     * These getters work inside init even though they are declared after it, because they have no
     * backing field and only read binding.
     */
    val imgIcon: ImageView
        get() = binding.imgIcon

    val tvText: AppCompatTextView
        get() = binding.tvText
}
