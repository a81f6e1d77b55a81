/*
 * A LinearLayout that inflates a dialog layout into itself and reconfigures it for one of five
 * modes: a plain message, a single-line input, a ten-line input, two labelled inputs, or a
 * caller-supplied view. Each show method sets the title and decides, from the same flags, whether
 * the close icon, header, button row and spacer are visible. The show methods set only the views
 * they touch and reset nothing, so calling two of them on one instance keeps state from the first,
 * such as the input left visible after showInput. The getters hand the inflated children to
 * callers for reading input and attaching listeners.
 */
package app.ui

import app.databinding.DialogViewBinding

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.aldatix.libraries.ui.components.inputs.EdfTextArea

class DialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Inflating with attachToRoot true adds the layout's children to this view, so every binding
     * view is a live child from construction on.
     */
    private val binding = DialogViewBinding.inflate(LayoutInflater.from(getContext()), this, true)

    private var visible = true
    private var interactive = true

    /**
     * The header is hidden only when the dialog is both not cancelable and untitled: isCancelable
     * false with title "" hides it, while title "Info" keeps it. Without buttons, the spacer above
     * the button row is hidden along with the row.
     */
    fun showMessage(
        title: String,
        isCancelable: Boolean,
        addButtons: Boolean,
        message: String
    ) {
        tvTitle.text = title
        tvMessage.text = message
        if (!isCancelable) {
            btnCancel.visibility = GONE
        } else {
            btnCancel.visibility = VISIBLE
        }

        // The cancel Button is separate from the close icon btnCancel; only showMultilineInput can
        // make it visible.
        cancelButton.visibility = GONE

        if (!isCancelable && title.isEmpty()) {
            binding.headerLayout.visibility = GONE
        } else {
            binding.headerLayout.visibility = VISIBLE
        }

        if (!addButtons) {
            binding.buttonsLayout.visibility = GONE
            binding.viewBlank.visibility = GONE
        } else {
            binding.buttonsLayout.visibility = VISIBLE
            binding.viewBlank.visibility = VISIBLE
        }
    }

    /**
     * Same header and button rules as showMessage, with the single input shown and the message
     * left-aligned above it.
     */
    fun showInput(
        title: String,
        isCancelable: Boolean,
        addButtons: Boolean,
        message: String,
        inputHint: String,
        inputText: String
    ) {
        tvTitle.text = title
        tvMessage.text = message
        editText.visibility = VISIBLE
        tvMessage.gravity = Gravity.START

        if (!isCancelable) {
            btnCancel.visibility = GONE
        } else {
            btnCancel.visibility = VISIBLE
        }

        cancelButton.visibility = GONE

        if (!isCancelable && title.isEmpty()) {
            binding.headerLayout.visibility = GONE
        } else {
            binding.headerLayout.visibility = VISIBLE
        }

        if (!addButtons) {
            binding.buttonsLayout.visibility = GONE
            binding.viewBlank.visibility = GONE
        } else {
            binding.buttonsLayout.visibility = VISIBLE
            binding.viewBlank.visibility = VISIBLE
        }

        // Non-empty text takes precedence over the hint: text "5" with hint "Qty" shows 5 and
        // leaves the hint untouched; with both empty, neither is set, so values from an earlier
        // call remain.
        if (inputText.isNotEmpty()) editText.setText(inputText)
        else if (inputHint.isNotEmpty()) editText.hint = inputHint
    }

    /**
     * The message label is hidden and the single input becomes a fixed ten-line area;
     * isEnabledBtnCancel controls the cancel Button independently of the close icon.
     */
    fun showMultilineInput(
        title: String,
        isCancelable: Boolean,
        isEnabledBtnCancel: Boolean,
        addButtons: Boolean,
        inputHint: String, inputText: String
    ) {
        tvTitle.text = title
        tvMessage.visibility = GONE
        editText.visibility = VISIBLE
        tvMessage.gravity = Gravity.START

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Drop the last typed character once the text grows beyond ten lines
            override fun afterTextChanged(s: Editable) {
                // The layout is null until the field has been laid out, so text set before the
                // first layout pass is not trimmed; the character removed is always the final one,
                // wherever the cursor is.
                if (editText.layout != null && editText.layout.lineCount > 10) {
                    val text = editText.text
                    if (text != null) {
                        editText.text?.delete(text.length - 1, text.length)
                    }
                }
            }
        })

        // Lines, min and max are all ten, so the field keeps a ten-line height regardless of
        // content, matching the limit the watcher enforces.
        editText.setLines(10)
        editText.minLines = 10
        editText.maxLines = 10
        editText.isVerticalScrollBarEnabled = true
        // The multi-line flag with single-line off lets text wrap across lines while imeOptions
        // gives the keyboard a Done action.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
        editText.isSingleLine = false
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.background = null
        // LayoutParams here is the nested class of LinearLayout; the cast throws
        // ClassCastException if the field's parent supplies another params type. With the message
        // label hidden, zeroing the top margin puts the field directly under the header.
        val newLayoutParams = editText.layoutParams as LayoutParams
        newLayoutParams.topMargin = 0
        editText.layoutParams = newLayoutParams

        if (!isCancelable) {
            btnCancel.visibility = GONE
        } else {
            btnCancel.visibility = VISIBLE
        }

        if (!isEnabledBtnCancel) {
            cancelButton.visibility = GONE
        } else {
            cancelButton.visibility = VISIBLE
        }

        if (!isCancelable && title.isEmpty()) {
            binding.headerLayout.visibility = GONE
        } else {
            binding.headerLayout.visibility = VISIBLE
        }

        if (!addButtons) {
            binding.buttonsLayout.visibility = GONE
            binding.viewBlank.visibility = GONE
        } else {
            binding.buttonsLayout.visibility = VISIBLE
            binding.viewBlank.visibility = VISIBLE
        }

        if (inputText.isNotEmpty()) editText.setText(inputText)
        else if (inputHint.isNotEmpty()) editText.hint = inputHint
    }

    /**
     * Unlike the other modes, the spacer is hidden here whatever addButtons says, and only the
     * button row follows that flag.
     */
    fun showTwoInputs(
        title: String,
        isCancelable: Boolean,
        addButtons: Boolean,
        message1: String,
        message2: String,
        input1Hint: String,
        input2Hint: String,
        input1Text: String,
        input2Text: String
    ) {
        tvMessage.visibility = GONE
        editText.visibility = GONE
        viewBlank.visibility = GONE

        tvMessage1.visibility = VISIBLE
        editText1.visibility = VISIBLE
        tvMessage2.visibility = VISIBLE
        editText2.visibility = VISIBLE

        // Focusing either field selects its prefilled text, so typing replaces it instead of
        // appending.
        editText1.setSelectAllOnFocus(true)
        editText2.setSelectAllOnFocus(true)

        tvTitle.text = title
        tvMessage1.text = message1
        tvMessage2.text = message2
        tvMessage1.gravity = Gravity.START
        tvMessage2.gravity = Gravity.START

        if (!isCancelable) {
            btnCancel.visibility = GONE
        } else {
            btnCancel.visibility = VISIBLE
        }

        cancelButton.visibility = GONE

        if (!isCancelable && title.isEmpty()) {
            binding.headerLayout.visibility = GONE
        } else {
            binding.headerLayout.visibility = VISIBLE
        }

        if (!addButtons) {
            binding.buttonsLayout.visibility = GONE
        } else {
            binding.buttonsLayout.visibility = VISIBLE
        }

        // The text-over-hint rule is applied to each field independently, so one can show text
        // while the other shows its hint.
        if (input1Text.isNotEmpty()) editText1.setText(input1Text)
        else if (input1Hint.isNotEmpty()) editText1.hint = input1Hint

        if (input2Text.isNotEmpty()) editText2.setText(input2Text)
        else if (input2Hint.isNotEmpty()) editText2.hint = input2Hint
    }

    /**
     * The scroll area holding the message and inputs is hidden and the custom layout shown
     * instead, using its own spacer in place of viewBlank.
     */
    fun showCustomView(
        title: String,
        isCancelable: Boolean,
        view: View,
        addButtons: Boolean,
        okText: String?
    ) {
        tvTitle.text = title

        binding.buttonsLayout.visibility = GONE
        binding.scroll.visibility = GONE
        binding.customLayout.visibility = VISIBLE

        if (!isCancelable) {
            btnCancel.visibility = GONE
        } else {
            btnCancel.visibility = VISIBLE
        }

        cancelButton.visibility = GONE

        if (!addButtons) {
            binding.buttonsLayout.visibility = GONE
            binding.customViewBlank.visibility = GONE
        } else {
            binding.buttonsLayout.visibility = VISIBLE
            binding.customViewBlank.visibility = VISIBLE
        }

        // The OK label is set only in this mode; the other modes leave it as the layout or caller
        // last set it.
        btnOk.text = okText

        if (!isCancelable && title.isEmpty()) {
            binding.headerLayout.visibility = GONE
        } else {
            binding.headerLayout.visibility = VISIBLE
        }

        // addView appends without clearing customContainer, so a second call shows both views; a
        // view that already has a parent makes addView throw IllegalStateException.
        binding.customContainer.addView(view)
    }

     /**
      * These getters read the binding on each access and return the same inflated children the
      * show methods change.
      */
     val btnCancel: AppCompatImageView
        get() = binding.negativeButton

     val btnOk: Button
         get() = binding.positiveButton

     val cancelButton: Button
        get() = binding.cancelButton

     val editText: EdfTextArea
         get() = binding.editText

     val editText1: EdfTextArea
         get() = binding.editText1

     val editText2: EdfTextArea
         get() = binding.editText2

     val scroll: ScrollView
         get() = binding.scroll

     val tvMessage: AppCompatTextView
        get() = binding.tvMessage

     val tvMessage1: AppCompatTextView
        get() = binding.tvMessage1

     val tvMessage2: AppCompatTextView
        get() = binding.tvMessage2

     val tvTitle: AppCompatTextView
        get() = binding.titleTextView

     val viewBlank: View
        get() = binding.viewBlank
}
