/*
 * Finds the icon, right-hand text, action button, number input and single-line layout of
 * edf_input_action_layout once, when the binding is built. The root itself must be a LinearLayout.
 * The inflate factory is the only way to create it, and it casts the inflated root to that type.
 */
package bindings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.inputs.EdfInputWithoutLabel
import com.aldatix.libraries.ui.components.listItems.EdfSingleLineLayout

/** View binding of layout edf_input_action_layout. */
class EdfInputActionLayoutBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    val imgIcon: AppCompatImageView = rootView.findViewById(R.id.imgIcon)
    val tvRightText: AppCompatTextView = rootView.findViewById(R.id.tvRightText)
    val btnAction: Button = rootView.findViewById(R.id.btnAction)
    val edtNumberInput: EdfInputWithoutLabel = rootView.findViewById(R.id.edtNumberInput)
    /**
     * The same object as the root, exposed under a second name.
     */
    val linearLayout: LinearLayout = rootView
    val singleLineLayout: EdfSingleLineLayout = rootView.findViewById(R.id.singleLineLayout)

    /**
     * Returns the LinearLayout type rather than View, so callers need no cast.
     */
    override fun getRoot(): LinearLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): EdfInputActionLayoutBinding {
            // Inflates against the parent for layout params only, without attaching.
            val root = inflater.inflate(R.layout.edf_input_action_layout, parent, false)
            if (attachToParent) parent?.addView(root)
            // Fails here if the layout's top element is not a LinearLayout.
            return EdfInputActionLayoutBinding(root as LinearLayout)
        }
    }
}
