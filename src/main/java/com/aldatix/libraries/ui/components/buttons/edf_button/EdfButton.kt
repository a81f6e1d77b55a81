/*
 * Creates a centred, wrap-content image view when the button is built. setIcon then puts the
 * drawable on that view.
 */
package com.aldatix.libraries.ui.components.buttons.edf_button

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/**
 * Icon button: a clickable frame with its icon in the centre.
 */
class EdfButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val centerImage: ImageView = AppCompatImageView(context).also {
        addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * IconOnly is the only position, so every call sets the centre image.
     */
    fun setIcon(position: EdfButtonIconPosition, drawable: Drawable) {
        when (position) {
            EdfButtonIconPosition.IconOnly -> centerImage.setImageDrawable(drawable)
        }
    }
}
