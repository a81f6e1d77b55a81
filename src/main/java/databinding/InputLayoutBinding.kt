/*
 * Wraps a view inflated from input_layout and exposes its edit text, its background container, its
 * start and end icons, its label and its error text as properties found once at construction. The
 * inflate factory is the only way to build one. It inflates against the parent so that the root's
 * layout attributes are read, then adds the view to the parent only if attachToParent is set.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout input_layout. */
class InputLayoutBinding private constructor(private val rootView: View) : ViewBinding {
    val editText: AppCompatEditText = rootView.findViewById(R.id.editText)
    val backgroundLayout: RelativeLayout = rootView.findViewById(R.id.backgroundLayout)
    val imgEndIcon: AppCompatImageView = rootView.findViewById(R.id.imgEndIcon)
    val imgStartIcon: AppCompatImageView = rootView.findViewById(R.id.imgStartIcon)
    val label: AppCompatTextView = rootView.findViewById(R.id.label)
    val tvError: TextView = rootView.findViewById(R.id.tvError)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): InputLayoutBinding {
            // The parent is passed only for layout params; inflate does not attach because the
            // view is added by hand on the next line.
            val root = inflater.inflate(R.layout.input_layout, parent, false)
            if (attachToParent) parent?.addView(root)
            return InputLayoutBinding(root)
        }
    }
}
