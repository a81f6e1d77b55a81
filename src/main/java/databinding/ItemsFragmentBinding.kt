/*
 * Binds an already inflated items_fragment view: a list of items, a progress bar, an empty-result
 * view and a horizontally scrolling row of category filters. Two of its children are included
 * layouts, and each is wrapped in its own binding. Nothing is inflated here, so the given view
 * must already contain every id.
 */
package databinding

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.aldatix.R
import com.aldatix.libraries.ui.components.symbols.EdfComponentContentNoResult

/** View binding of layout items_fragment. */
class ItemsFragmentBinding private constructor(private val rootView: View) : ViewBinding {
    val rvItems: RecyclerView = rootView.findViewById(R.id.rvItems)
    /**
     * The ids of included layouts resolve to those layouts' roots, and each root is handed to the
     * matching binding's bind.
     */
    val filterButton: FilterButtonBinding = FilterButtonBinding.bind(rootView.findViewById(R.id.filterButton))
    val topDivider: ViewDividerBinding = ViewDividerBinding.bind(rootView.findViewById(R.id.topDivider))
    val emptyView: EdfComponentContentNoResult = rootView.findViewById(R.id.emptyView)
    val progressBar: ProgressBar = rootView.findViewById(R.id.progressBar)
    val layoutCategoryFilter: LinearLayout = rootView.findViewById(R.id.layoutCategoryFilter)
    val scrollCategoryFilter: HorizontalScrollView = rootView.findViewById(R.id.scrollCategoryFilter)

    override fun getRoot(): View = rootView

    companion object {
        /**
         * Wraps the given view as is; callers pass a view that is already inflated, such as a
         * fragment's own view.
         */
        fun bind(view: View): ItemsFragmentBinding = ItemsFragmentBinding(view)
    }
}
