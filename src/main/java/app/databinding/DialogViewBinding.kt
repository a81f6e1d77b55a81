/*
 * Finds each view of the dialog_view layout once, when the binding is built. Every field has a
 * non-null type, so an id missing from the layout makes construction fail. Build it through
 * inflate, which inflates the layout and can attach it to a parent. The fields then give direct
 * access to the header, the buttons, three text inputs and their messages, and the custom content
 * container.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.inputs.EdfTextArea

/** View binding of layout dialog_view, the content of app.ui.DialogView. */
class DialogViewBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Each lookup runs at construction, in field order, against the inflated root.
     */
    val headerLayout: View = rootView.findViewById(R.id.headerLayout)
    val buttonsLayout: View = rootView.findViewById(R.id.buttonsLayout)
    val viewBlank: View = rootView.findViewById(R.id.viewBlank)
    val customViewBlank: View = rootView.findViewById(R.id.customViewBlank)
    val customLayout: View = rootView.findViewById(R.id.customLayout)
    /**
     * The scroll view and customContainer are separate fields, so content added to the container
     * does not replace the scroll view.
     */
    val scroll: ScrollView = rootView.findViewById(R.id.scroll)
    val customContainer: ViewGroup = rootView.findViewById(R.id.customContainer)
    val negativeButton: AppCompatImageView = rootView.findViewById(R.id.negativeButton)
    val positiveButton: Button = rootView.findViewById(R.id.positiveButton)
    val cancelButton: Button = rootView.findViewById(R.id.cancelButton)
    val editText: EdfTextArea = rootView.findViewById(R.id.editText)
    val editText1: EdfTextArea = rootView.findViewById(R.id.editText1)
    val editText2: EdfTextArea = rootView.findViewById(R.id.editText2)
    val tvMessage: AppCompatTextView = rootView.findViewById(R.id.tvMessage)
    val tvMessage1: AppCompatTextView = rootView.findViewById(R.id.tvMessage1)
    val tvMessage2: AppCompatTextView = rootView.findViewById(R.id.tvMessage2)
    val titleTextView: AppCompatTextView = rootView.findViewById(R.id.titleTextView)

    /**
     * The top view of the inflated layout, the one that gets attached to a parent.
     */
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogViewBinding {
            // The layout is inflated against the parent so it gets layout params, but is never
            // attached by the inflater itself.
            val root = inflater.inflate(R.layout.dialog_view, parent, false)
            // Attaches the root only when asked. With a null parent nothing is added, even when
            // attachToParent is true.
            if (attachToParent) parent?.addView(root)
            return DialogViewBinding(root)
        }
    }
}
