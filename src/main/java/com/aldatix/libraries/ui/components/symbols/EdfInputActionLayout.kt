/*
 * Combines a number input, an action button, a right-hand text, an optional icon and an
 * EdfSingleLineLayout in one inflated layout. When the view is built with an AttributeSet, as with
 * XML inflation, init makes the single-line layout's right image 16dp square, colors its subtitle
 * and applies one text appearance to its title and subtitle; no attribute values are read.
 * prepareText then fills the texts and the icon, and prepareButtonClickListener passes the current
 * input text to a callback on each button click.
 */
package com.aldatix.libraries.ui.components.symbols

import com.aldatix.R.color as ColorRes
import com.aldatix.R.style as StyleRes
import com.aldatix.R.styleable as StyleableRes
import bindings.EdfInputActionLayoutBinding

import utils.IconTintHelper

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.libraries.ui.components.listItems.EdfSingleLineLayout

class EdfInputActionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Holds a drawable resource id. Null hides the icon and clears its drawable, and any other id
     * is loaded through ContextCompat and shown. The = null initializer sets the field without
     * calling the setter, so imgIcon is first touched only on a later assignment, when binding
     * exists.
     */
    var iconResource: Int? = null
        set(value) {
            imgIcon.visibility = if (value == null) GONE else VISIBLE
            imgIcon.setImageDrawable(if (value != null) ContextCompat.getDrawable(context, value) else null)
            field = value
        }

    private val binding: EdfInputActionLayoutBinding =
        EdfInputActionLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        context.theme.obtainStyledAttributes(attrs, StyleableRes.EdfInputActionLayout, 0, 0)
            .apply {

                if (attrs != null) {
                    context.theme.obtainStyledAttributes(
                        attrs,
                        StyleableRes.EdfInputActionLayout,
                        0,
                        0
                    ).apply {
                        // IconTintHelper converts 16dp into a pixel size for this context. The
                        // same value is used for width and height, so the right image is square.
                        val width = IconTintHelper.dpToPx(16f, context)
                        val height = IconTintHelper.dpToPx(16f, context)
                        singleLineLayout.imgRight.layoutParams.width = width
                        singleLineLayout.imgRight.layoutParams.height = height
                        singleLineLayout.tvSubtitle.setTextColor(
                            ContextCompat.getColor(
                                context,
                                ColorRes.subtitle
                            )
                        )
                        // Below API 23 (M), only the form of setTextAppearance that takes a
                        // context exists; from M on, the single-argument form is used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            singleLineLayout.tvTitle.setTextAppearance(
                                context,
                                StyleRes.textAppearance
                            )
                            singleLineLayout.tvSubtitle.setTextAppearance(
                                context,
                                StyleRes.textAppearance
                            )
                        } else {
                            singleLineLayout.tvTitle.setTextAppearance(
                                StyleRes.textAppearance
                            )
                            singleLineLayout.tvSubtitle.setTextAppearance(
                                StyleRes.textAppearance
                            )
                        }

                        recycle()
                    }
                }
                recycle()
            }
    }

    private val imgIcon: AppCompatImageView
        get() = binding.imgIcon

    private val tvRightText: AppCompatTextView
        get() = binding.tvRightText

    val btnAction: Button
        get() = binding.btnAction

    val edtNumberInput: EdfInputWithoutLabel
        get() = binding.edtNumberInput

    val linearLayout: LinearLayout
        get() = binding.linearLayout

    val singleLineLayout: EdfSingleLineLayout
        get() = binding.singleLineLayout

    var rightText: String = ""
        get() = tvRightText.text.toString()
        set(value) {
            tvRightText.text = value
            field = value
        }

    var actionButtonText: String = ""
        get() = btnAction.text.toString()
        set(value) {
            btnAction.text = value
            field = value
        }

    /**
     * Reads and writes through the input component's own text and setText. The value read back is
     * whatever the input currently holds, which may differ from the last value assigned here.
     */
    var numberInputText: String = ""
        get() = edtNumberInput.text
        set(value) {
            edtNumberInput.setText(value)
            field = value
        }

    /**
     * Replaces any earlier listener. numberInputText is read when the click happens, so the
     * callback receives what is in the input at that moment.
     */
    fun prepareButtonClickListener(actionButtonClickListener: (String) -> Unit) {
        btnAction.setOnClickListener {
            actionButtonClickListener.invoke(numberInputText)
        }
    }

    /**
     * Null texts leave their views unchanged, but iconResource is always assigned, so passing null
     * hides the icon.
     */
    fun prepareText(
        rightText: String?,
        buttonText: String?,
        inputText: String?,
        iconResource: Int?
    ) {
        rightText?.apply {
            // this@EdfInputActionLayout is required because each parameter shadows the property of
            // the same name.
            this@EdfInputActionLayout.rightText = rightText
        }
        buttonText?.apply {
            this@EdfInputActionLayout.actionButtonText = buttonText
        }
        inputText?.apply {
            this@EdfInputActionLayout.numberInputText = inputText
        }
        this@EdfInputActionLayout.iconResource = iconResource
    }
}
