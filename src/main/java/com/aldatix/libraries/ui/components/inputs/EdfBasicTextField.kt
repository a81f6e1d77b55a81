/*
 * A single-line input field with an optional start icon, an optional end icon and an optional
 * input mask. The constructor reads XML attributes, installs the end-icon behaviour and attaches
 * text and focus listeners. Each text edit or focus change re-picks one of four looks (default,
 * focused-empty, focused-with-text, filled) from whether text is present and whether the edit text
 * has focus. The enabled(false) call switches to a fifth, disabled look. The setMask call swaps
 * the mask watcher and also changes what the text property returns.
 */
package com.aldatix.libraries.ui.components.inputs

import databinding.EdfBasicTextFieldBinding
import masking.MaskFormatter
import android.text.method.PasswordTransformationMethod as PasswordTransformation
import extensions.tint
import com.aldatix.R.attr as AttrRes
import com.aldatix.R.color as ColorRes
import com.aldatix.R.drawable as DrawableRes
import com.aldatix.R.style as StyleRes
import com.aldatix.R.styleable as StyleableRes
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.aldatix.libraries.ui.components.buttons.edf_button.EdfButton
import com.aldatix.libraries.ui.components.buttons.edf_button.EdfButtonIconPosition
import com.aldatix.libraries.ui.helpers.mask.MaskedWatcher
import kotlin.properties.Delegates

/**
 * Setup only happens when attrs is non-null. A view built in code with no attributes gets no
 * background, listeners or end-icon mode.
 */
class EdfBasicTextField @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Inflating with attachToParent set to true adds the layout's views as children of this
     * LinearLayout.
     */
    private val binding: EdfBasicTextFieldBinding =
        EdfBasicTextFieldBinding.inflate(LayoutInflater.from(context), this, true)
    private val backgroundLayout: RelativeLayout = binding.backgroundLayout
    private val startIcon: AppCompatImageView = binding.startIcon

    private var mMaskedFormatter: MaskFormatter? = null
    private var mMaskedWatcher: MaskedWatcher? = null

    val editText: AppCompatEditText = binding.editText
    val endIcon: EdfButton = binding.endIcon

    /**
     * Delegates.notNull throws IllegalStateException if this is read before assignment, and it is
     * assigned only inside the attrs branch of init.
     */
    private var defaultColorPrimary by Delegates.notNull<Int>()

    var hint: CharSequence?
        get() = editText.hint
        set(value) {
            editText.hint = value
        }

    /**
     * When a mask formatter is set, this returns the formatted form of the raw edit text. It falls
     * back to the raw text if there is no formatter or the chain yields null, and to "" if the
     * editable is null.
     */
    var text: String
        get() = editText.text?.toString()?.let { mMaskedFormatter?.formatString(it) }?.asString()
            ?: editText.text?.toString() ?: ""
        set(value) {
            editText.setText(value)
        }

    private fun prepareDefaultLayout() {
        backgroundLayout.background = ContextCompat.getDrawable(
            context, DrawableRes.bg_text_field_default
        )
        editText.setTextColor(
            ContextCompat.getColor(
                context, ColorRes.text_field_text_inactive
            )
        )
        checkEndIconVisibility()
    }

    private fun prepareDisabledLayout() {
        backgroundLayout.background = ContextCompat.getDrawable(
            context, DrawableRes.bg_text_field_default
        )
        editText.setTextColor(
            ContextCompat.getColor(
                context, ColorRes.text_field_text_inactive
            )
        )
        endIcon.visibility = GONE
    }

    private fun prepareFilledLayout() {
        backgroundLayout.background = ContextCompat.getDrawable(
            context, DrawableRes.bg_text_field_filled
        )
        editText.setTextColor(
            ContextCompat.getColor(
                context, ColorRes.text_field_text_active
            )
        )
        checkEndIconVisibility()
    }

    /**
     * The end icon shows only when it has a drawable and text is non-empty. For example, in clear
     * mode with "ab" typed it is VISIBLE, and after clearing it becomes GONE.
     */
    private fun checkEndIconVisibility() {
        endIcon.visibility = when {
            endIcon.centerImage.drawable != null && text.isNotEmpty() -> VISIBLE
            else -> GONE
        }
    }

    /**
     * Only the text colour depends on hasText; the focused background is used either way.
     */
    private fun prepareFocusedLayout(hasText: Boolean) {
        backgroundLayout.background = ContextCompat.getDrawable(
            context, DrawableRes.bg_text_field_focused
        )
        if (hasText) {
            editText.setTextColor(
                ContextCompat.getColor(
                    context, ColorRes.text_field_text_active
                )
            )
        } else {
            editText.setTextColor(
                ContextCompat.getColor(
                    context, ColorRes.text_field_text_inactive
                )
            )
        }

        checkEndIconVisibility()
    }

    init {
        // This typed array is released straight away, and the attributes are read again below.
        context.theme.obtainStyledAttributes(attrs, StyleableRes.EdfBasicTextField, 0, 0).recycle()

        if (attrs != null) {
            val a = context.theme.obtainStyledAttributes(
                attrs, StyleableRes.EdfBasicTextField, 0, 0
            )

            backgroundLayout.background = ContextCompat.getDrawable(
                context, DrawableRes.bg_text_field_default
            )
            startIcon.tint(
                ContextCompat.getColor(
                    context, ColorRes.text_field_text_active
                )
            )

            // Define default color
            val typedValue = TypedValue()
            // With resolveRefs set to true, typedValue.resourceId holds the colour resource behind
            // the theme attribute, which getColor then turns into a colour int.
            context.theme.resolveAttribute(AttrRes.colorPrimary, typedValue, true)
            defaultColorPrimary = ContextCompat.getColor(
                context, typedValue.resourceId
            )

            editText.hint = a.getString(StyleableRes.EdfBasicTextField_hint)

            // Having no startIcon attribute hides the image view rather than leaving an empty
            // slot.
            a.getDrawable(
                StyleableRes.EdfBasicTextField_startIcon
            )?.let {
                startIcon.visibility = VISIBLE
                startIcon.setImageDrawable(it)
            } ?: run {
                startIcon.visibility = GONE
            }

            // An end icon given in XML only sets the drawable. The click behaviour comes from
            // endIconMode below, and mode 1 replaces this drawable.
            a.getDrawable(StyleableRes.EdfBasicTextField_endIcon)?.let {
                endIcon.setIcon(
                    EdfButtonIconPosition.IconOnly, it
                )
            }

            // This runs before the listeners are attached, so the first look is chosen from the
            // current text and focus.
            updateLayout()

            editText.inputType = a.getInt(
                StyleableRes.EdfBasicTextField_inputType, InputType.TYPE_CLASS_TEXT
            )
            editText.imeOptions = a.getInt(
                StyleableRes.EdfBasicTextField_imeOptions, EditorInfo.IME_ACTION_NEXT
            )

            // The (Context, int) overload is the one available below API 23, and the
            // single-argument form is used from API 23 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                editText.setTextAppearance(context, StyleRes.TextFieldTextAppearance)
            } else {
                editText.setTextAppearance(StyleRes.TextFieldTextAppearance)
            }

            // The inputType value 129, which the code labels password, gets a transformation that
            // hides the characters.
            if (editText.inputType == 129) {
                editText.transformationMethod = PasswordTransformation()
            }

            // Mode 1 makes the end icon a show/hide password toggle, mode 2 makes it a clear
            // button, and any other value adds no click listener.
            when (a.getInt(StyleableRes.EdfBasicTextField_endIconMode, 0)) {
                1 -> {
                    editText.inputType = 129 // password
                    ContextCompat.getDrawable(
                        context, DrawableRes.ic_password_hidden
                    )?.let {
                        endIcon.setIcon(
                            EdfButtonIconPosition.IconOnly, it
                        )
                    }
                    // Each click flips between the password inputType and plain text and swaps the
                    // icon to match. For example, in the hidden state a tap shows the text and the
                    // visible-state icon.
                    endIcon.setOnClickListener {
                        if (editText.inputType == 129) {
                            editText.inputType = InputType.TYPE_CLASS_TEXT // visible

                            ContextCompat.getDrawable(
                                context, DrawableRes.ic_password_visible
                            )?.let { drawable ->
                                endIcon.setIcon(
                                    EdfButtonIconPosition.IconOnly, drawable
                                )
                            }
                        } else {
                            editText.inputType = 129 // password

                            ContextCompat.getDrawable(
                                context, DrawableRes.ic_password_hidden
                            )?.let { drawable ->
                                endIcon.setIcon(
                                    EdfButtonIconPosition.IconOnly, drawable
                                )
                            }
                        }

                        // Changing inputType can move the cursor, so it is put back at the end of
                        // the text.
                        editText.setSelection(text.length)
                    }
                }

                2 -> {
                    endIcon.setOnClickListener {
                        // Clearing fires onTextChanged, which picks the empty look and hides the
                        // end icon.
                        clearText()
                        requestFocus()
                    }
                }
            }

            a.recycle()

            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                //region Handle background drawable changes
                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int
                ) {
                    // Runs on every edit, including edits made by the mask watcher and by setText,
                    // so the look tracks the text.
                    updateOnTextChanged()
                }
                //endregion
            })

            // Both gaining and losing focus re-pick the look.
            editText.setOnFocusChangeListener { _, _ ->
                updateLayout()
            }
        }
    }

    private fun clearText() {
        editText.setText("")
    }

    /**
     * Uses the same text/focus matrix as updateOnTextChanged. Empty and unfocused gives the
     * default look, and non-empty and unfocused gives the filled look.
     */
    private fun updateLayout() {
        if (text.isNotEmpty()) {
            if (editText.isFocused) {
                prepareFocusedLayout(true)
            } else {
                prepareFilledLayout()
            }
        } else {
            if (editText.isFocused) {
                prepareFocusedLayout(false)
            } else {
                prepareDefaultLayout()
            }
        }
    }

    private fun updateOnTextChanged() {
        when {
            (text.isNotEmpty() && editText.isFocused) -> {
                prepareFocusedLayout(true)
            }

            (text.isNotEmpty() && !editText.isFocused) -> {
                prepareFilledLayout()
            }

            (text.isEmpty() && editText.isFocused) -> {
                prepareFocusedLayout(false)
            }

            else -> {
                prepareDefaultLayout()
            }
        }
    }

    /**
     * Focus is cleared first so the field never keeps the focused look. Unlike the text property,
     * the emptiness check here reads the raw edit text.
     */
    fun enabled(enabled: Boolean) {
        editText.isEnabled = enabled
        editText.clearFocus()

        if (enabled) {
            if (editText.text.toString().isNotEmpty()) {
                prepareFilledLayout()
            } else {
                prepareDefaultLayout()
            }
        } else {
            prepareDisabledLayout()
        }
    }

    /**
     * Each call replaces the formatter, so text is formatted with the latest mask.
     */
    fun setMask(mask: String) {
        mMaskedFormatter = MaskFormatter(mask)

        // Removing the previous watcher keeps repeated calls from stacking several mask watchers
        // on the edit text.
        if (mMaskedWatcher != null) {
            editText.removeTextChangedListener(mMaskedWatcher)
        }

        mMaskedFormatter?.let {
            mMaskedWatcher = MaskedWatcher(it, editText)
        }

        // The mask watcher is added after the layout listener from init, so it sits later in the
        // edit text's list of listeners.
        editText.addTextChangedListener(
            mMaskedWatcher
        )
    }
}
