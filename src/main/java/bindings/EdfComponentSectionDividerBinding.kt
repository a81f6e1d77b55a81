/*
 * Finds the icon, title and description of the section divider layout once, when the binding is
 * built. A missing id makes construction fail because the fields are non-null. The inflate factory
 * is the only way to create it.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout edf_component_section_divider. */
class EdfComponentSectionDividerBinding private constructor(private val rootView: View) : ViewBinding {
    val imgIcon: ImageView = rootView.findViewById(R.id.imgIcon)
    val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)
    val tvDescription: TextView = rootView.findViewById(R.id.tvDescription)

    /**
     * Returns the top view of the inflated layout.
     */
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(
            inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean
        ): EdfComponentSectionDividerBinding {
            // Inflates without attaching, so the view gets the parent's layout params and
            // attaching is decided just below.
            val root = inflater.inflate(R.layout.edf_component_section_divider, parent, false)
            // Attaches only when asked and only when there is a parent.
            if (attachToParent) parent?.addView(root)
            return EdfComponentSectionDividerBinding(root)
        }
    }
}
