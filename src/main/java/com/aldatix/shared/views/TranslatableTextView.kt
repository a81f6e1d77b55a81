package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.aldatix.managers.TranslationManager

/**
 * A text view whose text given in the layout is a translation key, shown translated.
 */
class TranslatableTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (!text.isNullOrEmpty()) text = TranslationManager.translate(text.toString())
    }
}
