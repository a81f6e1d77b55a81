/*
 * Wraps one inflated property_selection_item row whose root is a LinearLayout. It exposes the
 * title, the left and right images and two dividers. Unlike the other bindings here, the root is
 * kept as a public typed property, so callers can use it as a LinearLayout directly.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout property_selection_item. */
class PropertySelectionItemBinding private constructor(val layout: LinearLayout) : ViewBinding {
    /**
     * Each child is looked up inside the row's own root, so several inflated rows never share
     * views.
     */
    val titleText: TextView = layout.findViewById(R.id.titleText)
    val imgLeft: ImageView = layout.findViewById(R.id.imgLeft)
    val imgRight: ImageView = layout.findViewById(R.id.imgRight)
    val divider: View = layout.findViewById(R.id.divider)
    val dividerBottom: View = layout.findViewById(R.id.dividerBottom)

    override fun getRoot(): View = layout

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): PropertySelectionItemBinding {
            val root = inflater.inflate(R.layout.property_selection_item, parent, false)
            if (attachToParent) parent?.addView(root)
            // The cast throws ClassCastException if the layout's root is not a LinearLayout.
            return PropertySelectionItemBinding(root as LinearLayout)
        }
    }
}
