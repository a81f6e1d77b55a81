/*
 * Builds a text input without a label on top of InputLayoutBinding, whose background and start
 * icon tint follow whether the field is empty, focused or filled. Only when attrs is given, init
 * reads the inputAttrs styled attributes for the hint, icons, input type, IME options, text
 * appearance and an end button type. It then runs updateLayout once, and again on every text
 * change and focus change. endButtonType links the attribute reading to updateLayout, which
 * decides whether the end icon shows, and focusChangedListener lets callers observe focus after
 * the layout is updated.
 */
package com.aldatix.libraries.ui.components.inputs

import android.content.Context
import android.content.res.TypedArray
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import databinding.InputLayoutBinding
import extensions.tint
import kotlin.jvm.JvmOverloads
import kotlin.properties.Delegates
import com.aldatix.R.attr as AttrRes
import com.aldatix.R.color as ColorRes
import com.aldatix.R.drawable as DrawableRes
import com.aldatix.R.style as StyleRes
import com.aldatix.R.styleable as StyleableRes

class EdfInputWithoutLabel @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var binding: InputLayoutBinding
    private var defaultColorPrimary by Delegates.notNull<Int>()
    /**
     * Read from inputEndButtonType, with 0 as the default. updateLayout treats -1 specially, while
     * 1 and 2 also choose a click action for the end icon.
     */
    private var endButtonType = 0
    /**
     * Called after updateLayout on each focus change. Only one can be set, so a later assignment
     * or setFocusChangeListener replaces it. It never runs when attrs was null, because no focus
     * listener is attached then.
     */
    var focusChangedListener: ((Boolean) -> Unit)? = null

    val editText: AppCompatEditText
        get() = binding.editText
    private val backgroundLayout: RelativeLayout
        get() = binding.backgroundLayout

    val endIcon: AppCompatImageView
        get() = binding.imgEndIcon

    val startIcon: AppCompatImageView
        get() = binding.imgStartIcon
    /**
     * JvmName moves the property accessors to textOf and textTo, because the default getText and
     * setText JVM names would clash with the explicit functions below.
     */
    @get:JvmName("textOf") @set:JvmName("textTo")
    var text: String
        set(value) = editText.setText(value)
        get() = editText.text.toString()
    fun getText(): String = text
    fun setText(value: String) {
        text = value
    }
    var hint: CharSequence?
        set(value) {
            editText.hint = value
        }
        get() = editText.hint

    init {

        binding = InputLayoutBinding.inflate(LayoutInflater.from(context), this, true)
        context.theme.obtainStyledAttributes(attrs, StyleableRes.inputAttrs, 0, 0).apply {
            attrs?.let {
                val a: TypedArray =
                    context.theme.obtainStyledAttributes(attrs, StyleableRes.inputAttrs, 0, 0)

                backgroundLayout.background =
                    ContextCompat.getDrawable(context, DrawableRes.noLabelDefault)

                startIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))

                val colorPrimary = TypedValue()
                context.theme.resolveAttribute(AttrRes.colorPrimary, colorPrimary, true)
                defaultColorPrimary = ContextCompat.getColor(context, colorPrimary.resourceId)

                ////////// HINT
                editText.setHint(a.getString(StyleableRes.inputAttrs_inputHint))

                ////////// START ICON
                a.getDrawable(StyleableRes.inputAttrs_inputStartIcon)?.let {
                    // Without a start icon drawable the icon is GONE, which frees its space.
                    startIcon.visibility = View.VISIBLE
                    startIcon.setImageDrawable(it)
                } ?: let {
                    startIcon.visibility = View.GONE
                }

                ////////// END ICON
                a.getDrawable(StyleableRes.inputAttrs_inputEndIcon)?.let {
                    endIcon.setImageDrawable(it)
                }

                ////////// INPUT TYPE
                editText.inputType = a.getInt(StyleableRes.inputAttrs_inputType, InputType.TYPE_CLASS_TEXT)
                editText.imeOptions = a.getInt(StyleableRes.inputAttrs_imeOptions, EditorInfo.IME_ACTION_NEXT)


                // The default text appearance goes on first; the attribute style below, if given,
                // is applied over it, so its values override.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    @Suppress("deprecation") editText.setTextAppearance(
                        context, StyleRes.textAppearance
                    )
                } else {
                    editText.setTextAppearance(StyleRes.textAppearance)
                }
                // -1 marks the attribute as absent, and only another value is applied.
                val appearanceStyle = a.getResourceId(StyleableRes.inputAttrs_textAppearance, -1)
                if (appearanceStyle != -1) {
                    @Suppress("deprecation") editText.setTextAppearance(context, appearanceStyle)
                }
                ////////// bTN TYPE
                endButtonType = a.getInt(StyleableRes.inputAttrs_inputEndButtonType, 0)

                // Type 1 toggles password masking and type 2 clears the text. Other values attach
                // no click listener.
                when (a.getInt(StyleableRes.inputAttrs_inputEndButtonType, 0)) {
                    1 -> {
                        endIcon.setOnClickListener {
                            // The else branch stores TYPE_CLASS_TEXT or
                            // TYPE_TEXT_VARIATION_PASSWORD, which is 1 or 128 = 129, so clicks
                            // alternate between masked and plain text. Any other starting type
                            // becomes masked on the first click.
                            if (editText.inputType == 129) {
                                editText.inputType = InputType.TYPE_CLASS_TEXT
                            } else {
                                editText.inputType =
                                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                            }
                        }
                    }

                    2 -> {
                        endIcon.setOnClickListener {
                            clearText()
                            requestFocus()
                        }
                    }

                    else -> {}
                }

                a.recycle()
                // Runs once after the attributes are read, so the starting end icon and background
                // match the initial text before any listener exists.
                updateLayout()
                editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(
                        text: CharSequence?, start: Int, count: Int, after: Int
                    ) {
                    }

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                        updateLayout()
                    }
                })

                editText.setOnFocusChangeListener { _, hasFocus ->
                    updateLayout()
                    focusChangedListener?.let { it(hasFocus) }
                }
            }
            recycle()
        }
    }

    /**
     * Does nothing on a disabled field. setText("") fires the watcher, which hides the end icon
     * unless endButtonType is -1.
     */
    private fun clearText() {
        if (editText.isEnabled) {
            editText.setText("")
        }
    }

    private fun prepareDefaultLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.noLabelDefault)

        startIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))
    }

    private fun prepareFilledLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.noLabelFilled)

        startIcon.tint(ContextCompat.getColor(context, ColorRes.primary))
    }

    /**
     * Uses the same background as the filled state, so only the neutral start icon tint tells
     * focused apart from filled.
     */
    private fun prepareFocusedLayout() {
        backgroundLayout.background =
            ContextCompat.getDrawable(context, DrawableRes.noLabelFilled)

        startIcon.tint(ContextCompat.getColor(context, ColorRes.neutral))
    }

    /**
     * Example: empty text with endButtonType 2 hides the end icon, while -1 shows it if a drawable
     * is set. Any text shows the end icon exactly when it has a drawable and sets the filled look
     * whatever the focus.
     */
    private fun updateLayout() {
        if (text.isNullOrEmpty()) {
            if (endButtonType != -1) {
                endIcon.visibility = View.GONE
            } else {
                if (endIcon.drawable != null) {
                    endIcon.visibility = View.VISIBLE
                }
            }
            if (editText.isFocused) {
                prepareFocusedLayout()
            } else {
                prepareDefaultLayout()
            }
        } else {
            prepareFilledLayout()
            if (endIcon.drawable != null) {
                endIcon.visibility = View.VISIBLE
            } else {
                endIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Same as assigning focusChangedListener directly.
     */
    fun setFocusChangeListener(func: (Boolean) -> Unit) {
        focusChangedListener = func
    }
}
