/*
 * Wraps an inflated sort_filter_main panel. It has a horizontally scrolling row of sort chips,
 * then three filter sections (property, brand and category) and the apply and remove-all buttons.
 * Each section exposes the same four views: an outer container, a list of the chosen values, a
 * title and a button that opens the selection. Callers can therefore show, hide and fill the three
 * sections the same way. Only inflate creates an instance.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.aldatix.R

/** View binding of layout sort_filter_main. */
class SortFilterMainBinding private constructor(private val rootView: View) : ViewBinding {
    val chipSort: LinearLayout = rootView.findViewById(R.id.chipSort)
    val sortScrollView: HorizontalScrollView = rootView.findViewById(R.id.sortScrollView)
    /**
     * Property section: the outer container to show or hide, the list that holds entries, its
     * title and the button that opens selection.
     */
    val propertyLayout: View = rootView.findViewById(R.id.propertyLayout)
    val propertyList: LinearLayout = rootView.findViewById(R.id.propertyList)
    val propertyTitle: TextView = rootView.findViewById(R.id.propertyTitle)
    val propertySelectionButton: View = rootView.findViewById(R.id.propertySelectionButton)
    /**
     * Brand section, with the same four-part shape as the property section.
     */
    val brandLayout: View = rootView.findViewById(R.id.brandLayout)
    val brandList: LinearLayout = rootView.findViewById(R.id.brandList)
    val brandTitle: TextView = rootView.findViewById(R.id.brandTitle)
    val brandSelectionButton: View = rootView.findViewById(R.id.brandSelectionButton)
    /**
     * Category section, with the same four-part shape.
     */
    val categoryLayout: View = rootView.findViewById(R.id.categoryLayout)
    val categoryList: LinearLayout = rootView.findViewById(R.id.categoryList)
    val categoryTitle: TextView = rootView.findViewById(R.id.categoryTitle)
    val categorySelectionButton: View = rootView.findViewById(R.id.categorySelectionButton)
    val applyButton: Button = rootView.findViewById(R.id.applyButton)
    val removeAllButton: Button = rootView.findViewById(R.id.removeAllButton)

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SortFilterMainBinding {
            val root = inflater.inflate(R.layout.sort_filter_main, parent, false)
            // The view is added after inflating, and only on request, so the returned binding
            // always wraps the layout's root and never the parent.
            if (attachToParent) parent?.addView(root)
            return SortFilterMainBinding(root)
        }
    }
}
