/*
 * Finds the icon and the text of the empty-result layout once, when the binding is built, and
 * fails at construction if either id is missing. The inflate factory is the only way to create it.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout edf_component_content_no_result. */
class EdfComponentContentNoResultBinding private constructor(private val rootView: View) : ViewBinding {
    val imgIcon: ImageView = rootView.findViewById(R.id.imgIcon)
    val tvText: AppCompatTextView = rootView.findViewById(R.id.tvText)

    /**
     * The inflated top view, the one that gets attached to a parent.
     */
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(
            inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean
        ): EdfComponentContentNoResultBinding {
            // The parent supplies layout params only; the inflater does not attach the view.
            val root = inflater.inflate(R.layout.edf_component_content_no_result, parent, false)
            // A null parent means nothing is attached, whatever attachToParent says.
            if (attachToParent) parent?.addView(root)
            return EdfComponentContentNoResultBinding(root)
        }
    }
}
