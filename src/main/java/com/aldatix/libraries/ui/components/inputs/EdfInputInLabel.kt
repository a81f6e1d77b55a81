/*
 * Builds a labelled text field that inflates a TextInputLayout, its edit text and an end icon into
 * this LinearLayout, and restyles them across default, focused, filled, error and disabled looks.
 * The theme's primary and error colour resource ids are resolved first, because every prepare
 * method reads them. Custom attributes then set the title, start icon, error, enabled flag, input
 * type and end icon mode. A text watcher and a focus listener pick a look from the text's
 * emptiness, focus and error. enabled() and error() set the enabled state, the error message and
 * the hasError flag, then apply a matching look.
 */
package com.aldatix.libraries.ui.components.inputs

import databinding.InputInLabelBinding

import extensions.applyTint as tint

import com.aldatix.R

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

import kotlin.jvm.JvmOverloads
import kotlin.properties.Delegates

class EdfInputInLabel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(
    context,
    attrs,
    defStyleAttr
) {
    /**
     * Inflated with attachToParent true, so the binding's views become children of this
     * LinearLayout, and the layout, editText and endIcon getters read through it.
     */
    private var binding = InputInLabelBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )
    /**
     * Assigned at the start of init, with or without attrs. enabled(), error() and the prepare
     * methods all read them.
     */
    private var defaultColorPrimary by Delegates.notNull<Int>()
    private var defaultColorError by Delegates.notNull<Int>()

    val layout: TextInputLayout
        get() = binding.layout

    val editText: TextInputEditText
        get() = binding.input

    private val endIcon: AppCompatImageView
        get() = binding.imgEndIcon

    val text: String
        get() = "${editText.text}"

    /**
     * The title is stored only as the layout's hint: the getter returns "" when there is no hint,
     * and the setter overwrites the hint directly.
     */
    var titleText: String
        get() = "${layout.hint ?: ""}"
        set(value) {
            layout.hint = value
        }
    /**
     * Set by error() and cleared by enabled(); while it is true, the text watcher skips its second
     * pass, so the end icon's visibility stops following the text.
     */
    var hasError = false
    /**
     * Set to true by error() and to the passed flag by enabled().
     */
    var isActive = true

    init {
        // With resolveRefs true, resourceId holds the colour resource the theme attribute resolves
        // to, so later ContextCompat.getColorStateList calls can take it as an id.
        val primaryAttr = TypedValue()
        val errorAttr = TypedValue()
        context.theme.resolveAttribute(
            R.attr.colorPrimary,
            primaryAttr,
            true
        )
        context.theme.resolveAttribute(
            R.attr.colorError,
            errorAttr,
            true
        )
        defaultColorPrimary = primaryAttr.resourceId
        defaultColorError = errorAttr.resourceId

        val typedArray =
            context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.inputInLabel,
                0,
                0
            )

        // Only a view built with attributes runs this block, so the watcher, the focus listener
        // and the clear button are attached only here.
        if (attrs != null) {
            val typedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.inputInLabel,
                0,
                0
            )

            // The default background and end icon tint are applied before any attribute can switch
            // the field to the error or disabled look.
            editText.background =
                ContextCompat.getDrawable(context, R.drawable.edaf_default_input_background)
            endIcon.tint(R.color.edaf_default_tint)

            typedArray.getString(R.styleable.inputInLabel_title)?.let { title ->
                titleText = title
            }

            layout.hint = titleText

            typedArray.getDrawable(R.styleable.inputInLabel_startIcon)?.let { icon ->
                layout.startIconDrawable = icon
            }

            // An error attribute goes through error(), which sets hasError and the error look. If
            // the enabled attribute is false, enabled(false) then clears that error, so disabled
            // wins over error.
            typedArray.getString(R.styleable.inputInLabel_error)?.let { error ->
                error(error)
            }

            // This sets the container's own enabled flag; a field declared disabled also goes
            // through enabled(false), which disables the text box and applies the disabled styling.
            isEnabled = typedArray.getBoolean(
                R.styleable.inputInLabel_enabled,
                true
            )
            if (!isEnabled) enabled(false)

            // The end icon starts hidden for an empty field; the watcher shows it once text
            // arrives.
            if ("${editText.text}".isEmpty()) {
                endIcon.isVisible = false
            }

            editText.inputType = typedArray.getInt(
                R.styleable.inputInLabel_inputType,
                InputType.TYPE_CLASS_TEXT
            )

            // The mode defaults to 0; only 2 wires a click action to the end icon.
            val endIconMode = typedArray.getInt(
                R.styleable.inputInLabel_endIconMode,
                0
            )

            // Mode 2 turns the end icon into a clear button
            if (endIconMode == 2) {
                endIcon.setOnClickListener {
                    // Emptying the text fires onTextChanged, which hides the end icon and restores
                    // the focused or default look when no error is set.
                    clearText()
                }
            }

            typedArray.recycle()

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Two passes run in turn. The first runs only when the layout shows no error
                    // message, and the second only while hasError is false. Typing "a" with no
                    // error gives the filled look in the first pass, then shows the end icon and
                    // applies the filled look again. After error("Required"), both are skipped and
                    // the error look stays.
                    if (layout.error.isNullOrBlank()) {
                        if (text.isNullOrEmpty()) {
                            if (editText.isFocused) {
                                prepareFocusedLayout()
                            } else {
                                prepareDefaultLayout()
                            }
                        } else {
                            prepareFilledLayout()
                        }
                    }
                    if (!hasError) {
                        text?.run {
                            if (isNotEmpty()) {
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
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }

            })

            // With no error shown, gaining or losing focus gives the filled look when there is
            // text. An empty field gets the focused look when focus arrives and the default look
            // when it leaves.
            editText.setOnFocusChangeListener { view, focused ->
                if (layout.error.isNullOrBlank()) {
                    val text = "${editText.text}"
                    if (focused) {
                        if (text.isNotEmpty()) {
                            prepareFilledLayout()
                        } else {
                            prepareFocusedLayout()
                        }
                    } else {
                        if (text.isNotEmpty()) {
                            prepareFilledLayout()
                        } else {
                            prepareDefaultLayout()
                        }
                    }
                }
            }
        }
        typedArray.recycle()

    }

    /**
     * Uses the default tint for both icons and the resting hint, the theme primary for the
     * floating hint, and the default background.
     */
    private fun prepareDefaultLayout() {
        layout.setStartIconTintList(ContextCompat.getColorStateList(context, R.color.edaf_default_tint))
        endIcon.tint(R.color.edaf_default_tint)

        layout.setHintTextColor(ContextCompat.getColorStateList(context, defaultColorPrimary))
        layout.defaultHintTextColor =
            ContextCompat.getColorStateList(context, R.color.edaf_default_tint)

        editText.background =
            ContextCompat.getDrawable(context, R.drawable.edaf_default_input_background)
    }

    private fun prepareDisabledLayout() {
        layout.setStartIconTintList(ContextCompat.getColorStateList(context, R.color.edaf_disabled_tint))
        endIcon.tint(R.color.edaf_disabled_tint)

        layout.setHintTextColor(ContextCompat.getColorStateList(context, R.color.edaf_disabled_tint))
        layout.defaultHintTextColor =
            ContextCompat.getColorStateList(context, R.color.edaf_disabled_tint)

        editText.background =
            ContextCompat.getDrawable(context, R.drawable.edaf_disabled_input_background)
    }

    private fun prepareErrorLayout() {
        // Unlike the other looks, this leaves defaultHintTextColor untouched, so the resting hint
        // keeps the colour the previous look set.
        layout.setStartIconTintList(ContextCompat.getColorStateList(context, defaultColorError))
        endIcon.tint(defaultColorError)

        layout.setHintTextColor(ContextCompat.getColorStateList(context, defaultColorError))

        editText.background =
            ContextCompat.getDrawable(context, R.drawable.edaf_error_input_background)
    }

    /**
     * Shares the active background and primary hint colours with the focused look; only the start
     * icon's filled tint sets it apart.
     */
    private fun prepareFilledLayout() {
        layout.setStartIconTintList(ContextCompat.getColorStateList(context, R.color.edaf_filled_tint))
        endIcon.tint(R.color.edaf_default_tint)

        layout.setHintTextColor(ContextCompat.getColorStateList(context, defaultColorPrimary))
        layout.defaultHintTextColor =
            ContextCompat.getColorStateList(context, defaultColorPrimary)

        editText.background =
            ContextCompat.getDrawable(context, R.drawable.edaf_active_input_background)
    }

    private fun prepareFocusedLayout() {
        layout.setStartIconTintList(
            ContextCompat.getColorStateList(context, R.color.edaf_default_tint)
        )
        endIcon.tint(R.color.edaf_default_tint)

        layout.setHintTextColor(
            ContextCompat.getColorStateList(context, defaultColorPrimary)
        )
        layout.defaultHintTextColor =
            ContextCompat.getColorStateList(context, defaultColorPrimary)

        editText.background =
            ContextCompat.getDrawable(context, R.drawable.edaf_active_input_background)
    }


    /**
     * Lowercases the whole string and then title-cases its first character, so "hELLO wORLD"
     * becomes "Hello world", using the device locale.
     */
    private fun toCapitalize(text: String): String {
        return text.lowercase(Locale.getDefault()).replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }
    }

    /**
     * Locale.ROOT keeps the result the same whatever the device locale is.
     */
    private fun toUpperCase(text: String): String {
        return text.uppercase(Locale.ROOT)
    }

    /**
     * The hint becomes upper case when there is text, when the field is focused and enabled, or
     * when an error is shown. Only an empty, unfocused or disabled field with no error gets the
     * capitalized form. For example, "email" shows as "EMAIL" while typing.
     */
    private fun preparePlaceholder() {
        val text = "${editText.text}"
        if (layout.error.isNullOrEmpty()) {
            if (text.isNotEmpty()) {
                layout.hint = toUpperCase(titleText)
            } else {
                if (editText.isFocused && editText.isEnabled) {
                    layout.hint = toUpperCase(titleText)
                } else {
                    layout.hint = toCapitalize(titleText)
                }
            }
        } else {
            layout.hint = toUpperCase(titleText)
        }
    }


    fun clearText() {
        editText.text?.clear()
    }

    fun clearError() {
        // The empty message sends error() down its no-error branch, which also re-enables the
        // field and its layout.
        error("")
    }

    /**
     * Enabling and disabling both drop any error and focus. Enabling then picks the filled or
     * default look from the text, and never the focused one, because focus was just cleared.
     */
    fun enabled(enabled: Boolean) {
        layout.isEnabled = enabled
        editText.isEnabled = enabled
        this.isActive = enabled

        hasError = false
        // With the error message cleared, the watcher and the focus listener start updating the
        // look again.
        layout.error = ""
        editText.clearFocus()
        layout.clearFocus()
        if (enabled) {
            if ("${editText.text}".isNotEmpty()) {
                prepareFilledLayout()
            } else {
                prepareDefaultLayout()
            }
        } else {
            prepareDisabledLayout()
        }
    }

    /**
     * Always re-enables the layout and the edit text, even after enabled(false). A non-empty
     * message applies the error look. An empty one picks filled, focused or default from the text
     * and focus, as the watcher does.
     */
    fun error(error: String) {
        layout.error = error
        layout.isEnabled = true
        editText.isEnabled = true
        this.isActive = true

        if (error.isNotEmpty()) {
            hasError = true
            prepareErrorLayout()
        } else {
            hasError = false
            if ("${editText.text}".isNotEmpty()) {
                prepareFilledLayout()
            } else {
                if (editText.isFocused) {
                    prepareFocusedLayout()
                } else {
                    prepareDefaultLayout()
                }
            }
        }

    }
}
