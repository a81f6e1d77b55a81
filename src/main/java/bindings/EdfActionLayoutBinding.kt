/*
 * Finds the three action buttons and the left and right title and description texts of
 * edf_action_layout once, when the binding is built. The non-null field types make a missing id
 * fail at construction. The inflate factory is the only way to build it.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout edf_action_layout. */
class EdfActionLayoutBinding private constructor(private val rootView: View) : ViewBinding {
    val btnPrimary: Button = rootView.findViewById(R.id.btnPrimary)
    val btnPrimaryAction: Button = rootView.findViewById(R.id.btnPrimaryAction)
    val btnPrimaryVariant: Button = rootView.findViewById(R.id.btnPrimaryVariant)
    val tvLeftTitle: AppCompatTextView = rootView.findViewById(R.id.tvLeftTitle)
    val tvLeftDescription: AppCompatTextView = rootView.findViewById(R.id.tvLeftDescription)
    val tvRightTitle: AppCompatTextView = rootView.findViewById(R.id.tvRightTitle)
    val tvRightDescription: AppCompatTextView = rootView.findViewById(R.id.tvRightDescription)

    /**
     * The inflated top view.
     */
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): EdfActionLayoutBinding {
            // Inflates against the parent to get layout params, without letting the inflater
            // attach the view.
            val root = inflater.inflate(R.layout.edf_action_layout, parent, false)
            // Attaches the root only when asked and only when there is a parent.
            if (attachToParent) parent?.addView(root)
            return EdfActionLayoutBinding(root)
        }
    }
}
