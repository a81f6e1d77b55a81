/*
 * Wraps a view inflated from input_in_label and looks up its text input layout, its edit text and
 * its end icon once, at construction, so callers reach them as typed properties. Only the
 * companion's inflate builds an instance. It inflates detached and adds the view to the parent
 * only when asked.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** View binding of layout input_in_label. */
class InputInLabelBinding private constructor(private val rootView: View) : ViewBinding {
    val layout: TextInputLayout = rootView.findViewById(R.id.layout)
    val input: TextInputEditText = rootView.findViewById(R.id.input)
    val imgEndIcon: AppCompatImageView = rootView.findViewById(R.id.imgEndIcon)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): InputInLabelBinding {
            // Passing false for attachToRoot makes inflate return the layout's own root rather
            // than the parent, and that root is what the binding must hold.
            val root = inflater.inflate(R.layout.input_in_label, parent, false)
            if (attachToParent) parent?.addView(root)
            return InputInLabelBinding(root)
        }
    }
}
