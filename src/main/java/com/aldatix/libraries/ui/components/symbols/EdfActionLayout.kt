/*
 * Builds a compound layout from an inflated binding that holds two title and description text
 * pairs and three buttons. Each text property writes straight to its view and reads back from that
 * view, so its getter returns what the view shows. The constructor reads XML attributes to fill
 * the texts and to set each button VISIBLE or GONE. After that, setTexts can change the texts and
 * setHandlers sends the clicks of all three buttons to one ActionHandlers object.
 */
package com.aldatix.libraries.ui.components.symbols

import com.aldatix.R.styleable as StyleableRes
import bindings.EdfActionLayoutBinding

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

class EdfActionLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToRoot true, so the layout's views become children of this
     * RelativeLayout. It must be declared before the init block, because declaration order sets
     * initialization order and init reaches the views through the getters below.
     */
    private val binding: EdfActionLayoutBinding =
        EdfActionLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * These private getters read the binding on each access and keep no reference of their own.
     */
    private val btnPrimary: Button
        get() = binding.btnPrimary

    private val btnPrimaryAction: Button
        get() = binding.btnPrimaryAction

    private val btnPrimaryVariant: Button
        get() = binding.btnPrimaryVariant

    private val tvLeftDescription: AppCompatTextView
        get() = binding.tvLeftDescription

    private val tvLeftTitle: AppCompatTextView
        get() = binding.tvLeftTitle

    private val tvRightDescription: AppCompatTextView
        get() = binding.tvRightDescription

    private val tvRightTitle: AppCompatTextView
        get() = binding.tvRightTitle

    /**
     * The getter returns the view's current text, so text set on the view directly is what callers
     * see; the backing field only mirrors the last value assigned here.
     */
    var leftTitle: String = ""
        get() = tvLeftTitle.text.toString()
        set(value) {
            tvLeftTitle.text = value
            field = value
        }

    var rightTitle: String = ""
        get() = tvRightTitle.text.toString()
        set(value) {
            tvRightTitle.text = value
            field = value
        }

    /**
     * Renames the generated JVM setter to leftDescriptionTo, because the explicit
     * setLeftDescription below would otherwise have the same JVM signature and the declarations
     * would clash.
     */
    @set:JvmName("leftDescriptionTo")
    var leftDescription: String = ""
        get() = tvLeftDescription.text.toString()
        set(value) {
            tvLeftDescription.text = value
            field = value
        }

    /**
     * Gives callers a setLeftDescription method that goes through the property setter, so the view
     * is updated in the same way.
     */
    fun setLeftDescription(value: String) {
        leftDescription = value
    }

    var rightDescription: String = ""
        get() = tvRightDescription.text.toString()
        set(value) {
            tvRightDescription.text = value
            field = value
        }

    var primaryButtonText: String = ""
        get() = btnPrimary.text.toString()
        set(value) {
            btnPrimary.text = value
            field = value
        }

    var primaryActionButtonText: String = ""
        get() = btnPrimaryAction.text.toString()
        set(value) {
            btnPrimaryAction.text = value
            field = value
        }

    var primaryVariantButtonText: String = ""
        get() = btnPrimaryVariant.text.toString()
        set(value) {
            btnPrimaryVariant.text = value
            field = value
        }

    /**
     * XML attributes override the empty defaults. A text attribute missing from XML leaves its
     * view as inflated, while a missing show flag defaults to false and hides its button.
     */
    init {
        context.theme.obtainStyledAttributes(attrs, StyleableRes.EdfActionLayout, 0, 0)
            .apply {
                if (attrs != null) {
                    context.theme.obtainStyledAttributes(
                        attrs,
                        StyleableRes.EdfActionLayout,
                        0,
                        0
                    )
                        .apply {
                            // getString returns null for an absent attribute, and ?.apply then
                            // skips the assignment.
                            getString(StyleableRes.EdfActionLayout_leftTitle)?.apply {
                                leftTitle = this
                            }
                            getString(StyleableRes.EdfActionLayout_rightTitle)?.apply {
                                rightTitle = this
                            }
                            getString(StyleableRes.EdfActionLayout_leftDescription)?.apply {
                                leftDescription = this
                            }
                            getString(StyleableRes.EdfActionLayout_rightDescription)?.apply {
                                rightDescription = this
                            }
                            // For example, showPrimaryButton="true" makes btnPrimary VISIBLE,
                            // while leaving it out makes it GONE, which also frees its space in
                            // the layout.
                            if (getBoolean(StyleableRes.EdfActionLayout_showPrimaryButton, false)) {
                                btnPrimary.visibility = VISIBLE
                            } else {
                                btnPrimary.visibility = GONE
                            }
                            if (getBoolean(StyleableRes.EdfActionLayout_showPrimaryActionButton, false)) {
                                btnPrimaryAction.visibility = VISIBLE
                            } else {
                                btnPrimaryAction.visibility = GONE
                            }
                            if (getBoolean(StyleableRes.EdfActionLayout_showPrimaryVariantButton, false)) {
                                btnPrimaryVariant.visibility = VISIBLE
                            } else {
                                btnPrimaryVariant.visibility = GONE
                            }

                            recycle()
                        }
                }
                recycle()
            }
    }

    /**
     * Replaces any earlier click listeners on all three buttons. ActionHandlers has empty default
     * methods, so an implementation that overrides only some of them leaves the other buttons
     * doing nothing on click.
     */
    fun setHandlers(handlers: ActionHandlers) {
        btnPrimary.setOnClickListener { handlers.primaryButtonHandler() }
        btnPrimaryVariant.setOnClickListener { handlers.primaryVariantButtonHandler() }
        btnPrimaryAction.setOnClickListener { handlers.primaryActionButtonHandler() }
    }

    /**
     * A null argument leaves that text unchanged and an empty string clears it. Each non-null
     * value goes through its property setter, so it is shown at once.
     */
    fun setTexts(
        leftTitle: String?,
        rightTitle: String?,
        leftDescription: String?,
        rightDescription: String?,
        primaryButtonText: String?,
        primaryActionButtonText: String?,
        primaryVariantButtonText: String?
    ) {
        // this@EdfActionLayout is required here because each parameter shadows the property of the
        // same name.
        leftTitle?.apply {
            this@EdfActionLayout.leftTitle = leftTitle
        }
        rightTitle?.apply {
            this@EdfActionLayout.rightTitle = rightTitle
        }
        leftDescription?.apply {
            this@EdfActionLayout.leftDescription = leftDescription
        }
        rightDescription?.apply {
            this@EdfActionLayout.rightDescription = rightDescription
        }
        primaryButtonText?.apply {
            this@EdfActionLayout.primaryButtonText = primaryButtonText
        }
        primaryActionButtonText?.apply {
            this@EdfActionLayout.primaryActionButtonText = primaryActionButtonText
        }
        primaryVariantButtonText?.apply {
            this@EdfActionLayout.primaryVariantButtonText = primaryVariantButtonText
        }
    }

    /**
     * Every method has an empty body, so an implementer overrides only the buttons it handles.
     */
    interface ActionHandlers {
        fun primaryButtonHandler() {}
        fun primaryActionButtonHandler() {}
        fun primaryVariantButtonHandler() {}
    }
}
