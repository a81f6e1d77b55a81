/*
 * Builds a text input from InputLayoutBinding whose look follows a default, focused, filled, error
 * or disabled state, each applied by one prepare…Layout method that sets the box background and
 * the tints. init resolves the theme colours; then, only when attrs is given, it reads the
 * outLabelAttrs styled attributes and attaches a text watcher and a focus listener that pick a
 * state from the text and the focus. error and enabled are the public ways to switch state. The
 * hasError flag is shared between them and makes both listeners return early, so the error look
 * stays until error("") or clearError resets it.
 */
package com.aldatix.libraries.ui.components.inputs

import android.content.Context
import android.content.res.TypedArray
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import databinding.InputLayoutBinding
import extensions.tint
import kotlin.jvm.JvmOverloads
import kotlin.properties.Delegates
import com.aldatix.R.attr as AttrRes
import com.aldatix.R.color as ColorRes
import com.aldatix.R.drawable as DrawableRes
import com.aldatix.R.styleable as StyleableRes

/**
 * Input with a label above the box, an error line below and start/end icons. Styling and listeners
 * are set only when attrs is non-null; the theme colours are resolved either way.
 */
class EdfInputOutLabel @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned once at the top of init, and every view getter below reads through it, so none of
     * them can be used before inflation.
     */
    private var binding: InputLayoutBinding

    /**
     * Assigned at the start of init, with or without attrs. Reading one before that point throws
     * IllegalStateException.
     */
    private var defaultColorPrimary by Delegates.notNull<Int>()
    /**
     * Used for the icons, hint, text, error line and label in the error state, and resolved from
     * the theme colorError attribute.
     */
    private var defaultColorError by Delegates.notNull<Int>()
    /**
     * Set only by error. While true, the text watcher and focus listener return early, so typing
     * and focus changes keep the error look. Writing it directly changes no view.
     */
    var hasError = false
    /**
     * Label colour that enabled(true) and error("") restore after the label was tinted with the
     * disabled or error colour.
     */
    private var labelColor by Delegates.notNull<Int>()

    /**
     * Holds the last value passed to enabled. init sets it true first, so it has a value even when
     * no attrs are given and enabled is never called.
     */
    var isActive: Boolean = false
        private set

    val editText: AppCompatEditText
        get() = binding.editText

    val error: String
        get() = tvError.text.toString()

    /**
     * Setting text goes through setText, so when attrs was given the watcher fires and updates the
     * end icon and the layout.
     */
    var text: String
        set(value) {
            editText.setText(value)
        }
        get() = editText.text.toString()

    private val backgroundLayout: RelativeLayout
        get() = binding.backgroundLayout
    private val endIcon: AppCompatImageView
        get() = binding.imgEndIcon

    private val label: AppCompatTextView
        get() = binding.label

    private val startIcon: AppCompatImageView
        get() = binding.imgStartIcon

    private val tvError: TextView
        get() = binding.tvError

    init {
        binding = InputLayoutBinding.inflate(LayoutInflater.from(context), this, true)

        isActive = true

        val colorPrimary = TypedValue()
        val colorError = TypedValue()

        context.theme.resolveAttribute(AttrRes.colorPrimary, colorPrimary, true)
        context.theme.resolveAttribute(AttrRes.colorError, colorError, true)

        defaultColorPrimary = ContextCompat.getColor(context, colorPrimary.resourceId)
        defaultColorError = ContextCompat.getColor(context, colorError.resourceId)
        // Without attrs the label keeps the primary colour; the labelColor attribute replaces it.
        labelColor = defaultColorPrimary

        context.theme.obtainStyledAttributes(attrs, StyleableRes.outLabelAttrs, 0, 0).apply {

            attrs?.let {
                val a: TypedArray =
                    context.theme.obtainStyledAttributes(attrs, StyleableRes.outLabelAttrs, 0, 0)

                backgroundLayout.background =
                    ContextCompat.getDrawable(context, DrawableRes.labelDefault)

                startIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))

                // An absent or empty labelText makes the label GONE, which also removes the space
                // it takes.
                if (a.getString(StyleableRes.outLabelAttrs_labelText).isNullOrEmpty()) {
                    label.visibility = View.GONE
                } else {
                    label.visibility = View.VISIBLE
                    label.text = a.getString(StyleableRes.outLabelAttrs_labelText)
                }
                editText.setHint(a.getString(StyleableRes.outLabelAttrs_hint))

                labelColor = a.getColor(StyleableRes.outLabelAttrs_labelColor, defaultColorPrimary)
                label.setTextColor(labelColor)

                a.getDrawable(StyleableRes.outLabelAttrs_startIcon)?.let {
                    startIcon.setImageDrawable(it)
                }

                a.getDrawable(StyleableRes.outLabelAttrs_endIcon)?.let {
                    endIcon.setImageDrawable(it)
                }

                // Called before the listeners are attached, so the layout it picks comes only from
                // the starting text and focus. The attribute defaults to true.
                enabled(a.getBoolean(StyleableRes.outLabelAttrs_enabled, true))

                // error(it) sets hasError and applies the error colours; the line below is then
                // hidden, so the message sits in tvError unseen, and the listeners stay inactive
                // until error is called again.
                a.getString(StyleableRes.outLabelAttrs_error)?.let {
                    error(it)
                    tvError.visibility = View.GONE
                }

                // The end icon shows only once there is text, and after init the watcher keeps it
                // that way.
                if (editText.text.toString().isEmpty()) {
                    endIcon.visibility = View.GONE
                }

                // Only type 2 gives the end icon an action: it clears the text, and through the
                // watcher that hides the icon again. Other values attach no click listener.
                when (a.getInt(StyleableRes.outLabelAttrs_endButtonType, 0)) {
                    2 -> {
                        endIcon.setOnClickListener {
                            clearText()
                        }
                    }

                    else -> {}
                }
                a.recycle()

                editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(
                        text: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                        // Example: with hasError true, typing "a" changes neither the end icon nor
                        // the layout.
                        if (hasError || text == null) return
                        if (text.isNotEmpty()) {
                            endIcon.visibility = View.VISIBLE
                            prepareFilledLayout()
                        } else {
                            endIcon.visibility = View.GONE
                            if (editText.isFocused) {
                                prepareFocusedLayout()
                            } else {
                                prepareDefaultLayout()
                            }
                        }
                    }
                })

                // The state comes from the text: empty and focused gives focused, empty and
                // unfocused gives default, and any text gives filled.
                editText.setOnFocusChangeListener { _, hasFocus ->
                    if (hasError) return@setOnFocusChangeListener
                    if (hasFocus) {
                        if (editText.text.toString().isEmpty()) {
                            prepareFocusedLayout()
                        } else {
                            prepareFilledLayout()
                        }
                    } else {
                        if (editText.text.toString().isEmpty()) {
                            prepareDefaultLayout()
                        } else {
                            prepareFilledLayout()
                        }
                    }
                }
            }
            recycle()
        }
    }

    private fun prepareDefaultLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.labelDefault)

        startIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))
        endIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))
        editText.setHintTextColor(ContextCompat.getColor(context, ColorRes.neutral))
        editText.setTextColor(ContextCompat.getColor(context, ColorRes.primary))
    }

    private fun prepareDisabledLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.labelDisabled)

        startIcon.tint(ContextCompat.getColor(context, ColorRes.disabled))
        endIcon.tint(ContextCompat.getColor(context, ColorRes.disabled))
        editText.setHintTextColor(ContextCompat.getColor(context, ColorRes.disabled))
        editText.setTextColor(ContextCompat.getColor(context, ColorRes.neutral))
    }

    /**
     * Unlike the other prepare methods, this one also tints the label and the error line. The
     * others leave the label colour to enabled and error.
     */
    private fun prepareErrorLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.labelError)

        startIcon.tint(defaultColorError)
        endIcon.tint(defaultColorError)
        editText.setHintTextColor(defaultColorError)
        editText.setTextColor(defaultColorError)
        tvError.setTextColor(defaultColorError)
        label.setTextColor(defaultColorError)
    }

    /**
     * Differs from prepareDefaultLayout only in tinting the start icon primary instead of neutral.
     */
    private fun prepareFilledLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.labelDefault)

        startIcon.tint(ContextCompat.getColor(context, ColorRes.primary))
        endIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))
        editText.setHintTextColor(ContextCompat.getColor(context, ColorRes.neutral))
        editText.setTextColor(ContextCompat.getColor(context, ColorRes.primary))
    }

    private fun prepareFocusedLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.labelFocused)

        startIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))
        endIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))
        editText.setHintTextColor(ContextCompat.getColor(context, ColorRes.neutral))
        editText.setTextColor(ContextCompat.getColor(context, ColorRes.primary))
    }


    /**
     * Same as error(""): clears the flag and restores the layout from the current text and focus.
     */
    fun clearError() {
        error("")
    }

    fun clearText() {
        editText.text?.clear()
    }

    /**
     * Disabling first clears any error, and that reset picks a normal layout; the disabled layout
     * and label colour then override it. Enabling restores labelColor and picks filled, focused or
     * default from the text and focus, but does not hide an error line or reset hasError.
     */
    fun enabled(enabled: Boolean) {
        isActive = enabled

        editText.isEnabled = enabled
        if (enabled) {
            label.setTextColor(labelColor)

            editText.text?.let {
                if (it.isNotEmpty()) {
                    prepareFilledLayout()
                } else {
                    if (editText.isFocused) {
                        prepareFocusedLayout()
                    } else {
                        prepareDefaultLayout()
                    }
                }
            }
        } else {
            error("")
            label.setTextColor(ContextCompat.getColor(context, ColorRes.disabled))
            prepareDisabledLayout()
        }
    }

    /**
     * A non-empty message sets hasError before enabled(true), which lays out the normal state and
     * the label colour. prepareErrorLayout then runs last, so the error colours win. An empty
     * message hides the line and returns to the state that matches the text and focus.
     */
    fun error(errorMessage: String) {
        tvError.text = errorMessage
        if (errorMessage.isEmpty()) {
            hasError = false
            label.setTextColor(labelColor)
            tvError.visibility = View.GONE

            if (editText.text.toString().isEmpty()) {
                if (editText.isFocused) {
                    prepareFocusedLayout()
                } else {
                    prepareDefaultLayout()
                }
            } else {
                prepareFilledLayout()
            }
        } else {
            hasError = true
            enabled(true)
            tvError.visibility = View.VISIBLE
            prepareErrorLayout()
        }
    }
}
